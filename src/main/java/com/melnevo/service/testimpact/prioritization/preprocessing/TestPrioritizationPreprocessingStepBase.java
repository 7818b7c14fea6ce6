package com.melnevo.service.testimpact.prioritization.preprocessing;

/** SKELETON */
public class TestPrioritizationPreprocessingStepBase {
}
