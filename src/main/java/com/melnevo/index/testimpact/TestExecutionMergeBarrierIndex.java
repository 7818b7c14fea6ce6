package com.melnevo.index.testimpact;

/** SKELETON */
public class TestExecutionMergeBarrierIndex {
}
