package com.melnevo.service.testimpact.prioritization.strategies;

/** SKELETON */
public interface ITestPrioritizationStrategyType {
}
