package com.melnevo.index.testcoverage;

/** SKELETON */
public class BranchCoverageToCoverableLinesAdjuster {
}
