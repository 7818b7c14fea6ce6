package com.melnevo.service.testimpact.prioritization;

/** SKELETON */
public interface IPrioritizableTests {
}
