package com.melnevo.index.testimpact.suggestion;

/** SKELETON */
public interface ITestSuggestionJobResultSummary {
}
