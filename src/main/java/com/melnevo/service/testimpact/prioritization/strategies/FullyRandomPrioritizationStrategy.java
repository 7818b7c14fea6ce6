package com.melnevo.service.testimpact.prioritization.strategies;

/** SKELETON */
public class FullyRandomPrioritizationStrategy {
}
