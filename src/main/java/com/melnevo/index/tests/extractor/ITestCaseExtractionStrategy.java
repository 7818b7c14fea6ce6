package com.melnevo.index.tests.extractor;

/** SKELETON */
public interface ITestCaseExtractionStrategy {
}
