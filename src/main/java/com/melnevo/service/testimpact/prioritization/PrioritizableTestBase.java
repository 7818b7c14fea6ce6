package com.melnevo.service.testimpact.prioritization;

/** SKELETON */
public class PrioritizableTestBase {
}
