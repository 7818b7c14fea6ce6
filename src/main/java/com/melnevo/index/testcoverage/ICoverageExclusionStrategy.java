package com.melnevo.index.testcoverage;

/** SKELETON */
public interface ICoverageExclusionStrategy {
}
