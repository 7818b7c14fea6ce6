package com.melnevo.service.testimpact.test_suggestion.embedding_clustering;

/** SKELETON */
public class RandomBaselineTestRanker {
}
