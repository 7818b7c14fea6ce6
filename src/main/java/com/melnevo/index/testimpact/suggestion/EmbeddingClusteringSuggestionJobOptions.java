/*
 * Options for an embedding-clustering suggestion job, bound from query parameters or JSON. Besides
 * the test query and coverage flag they choose the ranking algorithm, distance metric, optional
 * execution-time normalization, the hierarchical cluster target and a random seed, and they decide
 * which upload partitions contribute test durations. Fields with a query default also get a
 * matching initializer, so an instance created for JSON without those properties behaves like a
 * query request without those parameters. resolvePartitionFilter folds allPartitions and
 * partitions into a single filter value.
 */
package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testimpact.suggestion.embedding_clustering.EEmbeddingDistanceMetric;
import com.melnevo.index.testimpact.suggestion.embedding_clustering.EEmbeddingTestSelectionAlgorithm;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@IndexValueClass
public final class EmbeddingClusteringSuggestionJobOptions extends TestSuggestionJobBase {

	private static final long serialVersionUID = 1;

	@QueryParam("test-query")
	@JsonProperty
	@Parameter(description = "Test-implementation query defining the eligible test set. Empty = all tests.",
			required = true, allowEmptyValue = true)
	private String testQuery;

	@QueryParam("only-with-coverage")
	@JsonProperty
	@Parameter(description = "If true, only consider tests for which testwise coverage exists.")
	private boolean onlyWithCoverage;

	/**
	 * Only consulted when allPartitions is false; it may hold duplicates, which
	 * resolvePartitionFilter drops.
	 */
	@QueryParam("partitions")
	@JsonProperty
	@Parameter(description = "Upload partitions whose execution data contributes test durations. Ignored when " +
			"all-partitions is true. When all-partitions is false and no partition is given, no durations are considered " +
			"and every test duration is treated as 0.")
	private @Nullable List<String> partitions;

	/**
	 * The initializer mirrors the query default, so JSON without an allPartitions property still
	 * means every partition, and any listed partitions are then ignored.
	 */
	@QueryParam("all-partitions")
	@DefaultValue("true")
	@JsonProperty
	@Parameter(description = "If true (default), all partitions' execution data contributes test durations. If " +
			"false, only the explicitly listed partitions are considered.")
	private boolean allPartitions = true;

	/**
	 * Like allPartitions, the initializer matches the query default, so JSON without this property
	 * also uses GREEDY_DIVERSE. The same holds for distanceMetric.
	 */
	@QueryParam("algorithm")
	@DefaultValue("GREEDY_DIVERSE")
	@JsonProperty
	@Parameter(description = "Ranking algorithm.")
	private EEmbeddingTestSelectionAlgorithm algorithm = EEmbeddingTestSelectionAlgorithm.GREEDY_DIVERSE;

	@QueryParam("distance-metric")
	@DefaultValue("COSINE")
	@JsonProperty
	@Parameter(description = "Distance metric between embedding vectors.")
	private EEmbeddingDistanceMetric distanceMetric = EEmbeddingDistanceMetric.COSINE;

	/**
	 * If true, each test's diversity score is divided by {@code (executionTime + 1)}, so faster tests rank higher.
	 */
	@QueryParam("use-execution-time-normalization")
	@DefaultValue("false")
	@JsonProperty
	@Parameter(description = "If true, divide the diversity score by (executionTime + 1).")
	private boolean useExecutionTimeNormalization = false;

	/**
	 * -1 is both the query default and the initializer, so requests of either kind without this
	 * value get the auto setting described for the parameter.
	 */
	@QueryParam("hac-target-cluster-count")
	@DefaultValue("-1")
	@JsonProperty
	@Parameter(description = "Target cluster count for the hierarchical algorithm. -1 = auto.")
	private int hacTargetClusterCount = -1;

	/**
	 * Boxed and without a default, so it stays null unless given, which the description ties to a
	 * non-deterministic RANDOM_BASELINE ordering.
	 */
	@QueryParam("random-seed")
	@JsonProperty
	@Parameter(description = "Seed for the experimental RANDOM_BASELINE algorithm. If omitted, no seed is set and the "
			+ "ordering is non-deterministic (runs may differ). Set it to make a run reproducible or to average over "
			+ "multiple fixed draws. Ignored by other algorithms.")
	private @Nullable Long randomSeed;

	public String getTestQuery() {
		return testQuery;
	}

	public void setTestQuery(String testQuery) {
		this.testQuery = testQuery;
	}

	public boolean isOnlyWithCoverage() {
		return onlyWithCoverage;
	}

	/** The explicitly listed partitions, or {@code null} if none were given. */
	public @Nullable List<String> getPartitions() {
		return partitions;
	}

	public void setPartitions(@Nullable List<String> partitions) {
		this.partitions = partitions;
	}

	public boolean isAllPartitions() {
		return allPartitions;
	}

	public void setAllPartitions(boolean allPartitions) {
		this.allPartitions = allPartitions;
	}

	/**
	 * Resolves the partition filter: {@code null} means "every partition" (all-partitions=true); otherwise the
	 * explicitly given partitions, or an empty set if none were given.
	 */
	public @Nullable Set<String> resolvePartitionFilter() {
		// all-partitions overrides the list: with allPartitions true and partitions [a], the
		// result is still null.
		if (allPartitions) {
			return null;
		}
		// With partitions null the result is the immutable empty Set.of(), so durations come from
		// no partition; otherwise a new HashSet removes duplicates, turning [a, a, b] into {a, b}.
		return partitions == null ? Set.of() : new HashSet<>(partitions);
	}

	public EEmbeddingTestSelectionAlgorithm getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(EEmbeddingTestSelectionAlgorithm algorithm) {
		this.algorithm = algorithm;
	}

	public EEmbeddingDistanceMetric getDistanceMetric() {
		return distanceMetric;
	}

	/**
	 * Following the divisor in the field's description, a diversity score of 6 with execution time
	 * 2 becomes 6 / 3 = 2, and a time of 0 leaves the score unchanged because the divisor is then
	 * 1.
	 */
	public boolean isUseExecutionTimeNormalization() {
		return useExecutionTimeNormalization;
	}

	public int getHacTargetClusterCount() {
		return hacTargetClusterCount;
	}

	public @Nullable Long getRandomSeed() {
		return randomSeed;
	}

}
