package com.melnevo.service.testimpact.test_suggestion.job_processing;

/** SKELETON */
public interface ITestSuggestionJobProcessor {
}
