package com.melnevo.service.testimpact.legacy;

/** SKELETON */
public class LegacyImpactedTestsService {
}
