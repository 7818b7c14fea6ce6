/*
 * Immutable result record of an embedding-clustering job: how many tests were ranked and matched,
 * which model, algorithm and distance metric produced the ranking, embedding cache and failure
 * counts, runtime, and how many ranked tests have coverage. Its canonical constructor validates
 * two fields before assigning any, and any other constructor of a record must delegate to it, so
 * no instance can hold a negative runtime or a coverage count outside the ranked-test range.
 */
package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testimpact.suggestion.embedding_clustering.EEmbeddingDistanceMetric;
import com.melnevo.index.testimpact.suggestion.embedding_clustering.EEmbeddingTestSelectionAlgorithm;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Summary of the result metrics of an embedding-clustering (change-independent) job.
 */
@IndexValueClass
public record EmbeddingClusteringJobResultSummary(@JsonProperty int testCount,
												  @JsonProperty int matchedTestCount,
												  @JsonProperty String embeddingModelName,
												  @JsonProperty EEmbeddingTestSelectionAlgorithm algorithm,
												  @JsonProperty EEmbeddingDistanceMetric distanceMetric,
												  @JsonProperty int cacheHits,
												  @JsonProperty int cacheMisses,
												  @JsonProperty int failedEmbeddings,
												  @JsonProperty long runtimeMillis,
												  @JsonProperty int testsWithCoverageCount)
		implements ITestSuggestionJobResultSummary {

	public EmbeddingClusteringJobResultSummary(@JsonProperty int testCount,
											   @JsonProperty int matchedTestCount,
											   @JsonProperty String embeddingModelName,
											   @JsonProperty EEmbeddingTestSelectionAlgorithm algorithm,
											   @JsonProperty EEmbeddingDistanceMetric distanceMetric,
											   @JsonProperty int cacheHits,
											   @JsonProperty int cacheMisses,
											   @JsonProperty int failedEmbeddings,
											   @JsonProperty long runtimeMillis,
											   @JsonProperty int testsWithCoverageCount) {
		// Zero runtime is accepted; only values below zero are rejected.
		if (runtimeMillis < 0) {
			throw new IllegalArgumentException("Runtime must not be negative!");
		}
		// Both bounds are inclusive: with testCount 10, values 0 through 10 pass and 12 throws
		// with a message ending in 12 of 10; a negative testCount rejects every value, since no
		// count can be both at least 0 and at most that testCount.
		if (testsWithCoverageCount < 0 || testsWithCoverageCount > testCount) {
			throw new IllegalArgumentException(
					"Tests with coverage must be between 0 and the number of ranked tests, but was "
							+ testsWithCoverageCount + " of " + testCount + "!");
		}
		// The remaining counts, including cache hits, misses and failed embeddings, are stored
		// without checks.
		this.testCount = testCount;
		this.matchedTestCount = matchedTestCount;
		this.embeddingModelName = embeddingModelName;
		this.algorithm = algorithm;
		this.distanceMetric = distanceMetric;
		this.cacheHits = cacheHits;
		this.cacheMisses = cacheMisses;
		this.failedEmbeddings = failedEmbeddings;
		this.runtimeMillis = runtimeMillis;
		this.testsWithCoverageCount = testsWithCoverageCount;
	}

	@JsonProperty
	public int testCount() {
		return testCount;
	}

	@JsonProperty
	public int matchedTestCount() {
		return matchedTestCount;
	}

	@JsonProperty
	public String embeddingModelName() {
		return embeddingModelName;
	}

	@JsonProperty
	public EEmbeddingTestSelectionAlgorithm algorithm() {
		return algorithm;
	}

	@JsonProperty
	public EEmbeddingDistanceMetric distanceMetric() {
		return distanceMetric;
	}

	@JsonProperty
	public int cacheHits() {
		return cacheHits;
	}

	@JsonProperty
	public int cacheMisses() {
		return cacheMisses;
	}

	@JsonProperty
	public int failedEmbeddings() {
		return failedEmbeddings;
	}

	@JsonProperty
	public long runtimeMillis() {
		return runtimeMillis;
	}

	@JsonProperty
	public int testsWithCoverageCount() {
		return testsWithCoverageCount;
	}
}
