package com.melnevo.index.testimpact.suggestion.embedding_clustering;

/** SKELETON */
public enum EEmbeddingTestSelectionAlgorithm {
}
