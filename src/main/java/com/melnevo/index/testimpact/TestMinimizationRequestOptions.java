package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/** The {@link TestMinimizationRequestOptions} object is present in JSON format in the request body. */
public class TestMinimizationRequestOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	@QueryParam("end")
	@Parameter(description = "The end commit (inclusive).", required = true)
	private UnresolvedCommitDescriptor endCommit;

	@JsonProperty
	@QueryParam("partitions")
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to "
			+ "consider.")
	private Set<String> partitions;

	/** If set to true the request will fail with '412 PRECONDITION FAILED' if the exact given end commit has not been
	 * processed yet and therefore data may not be up-to-date. */
	@JsonProperty
	@QueryParam("ensure-processed")
	@Parameter(description = "If set to true the request will fail with '412 PRECONDITION FAILED' if the exact given "
			+ "end commit has not been processed yet and therefore data may not be up-to-date.")
	private boolean ensureProcessed;

	@QueryParam("query")
	@JsonProperty
	@Parameter(description = "Do the minimization only for the tests specified by the query.", allowEmptyValue = true)
	private String query;

	@QueryParam("max-exec-time")
	@JsonProperty("maxExecTime")
	@Parameter(description = "The maximum duration of the minimized test suite in milliseconds (only relevant for "
			+ "test suite minimization).")
	private Long maxTestSuiteRuntime;

	/**
	 * Returns a regex that is used to determine the clustering of tests. The first capture group of the regex should
	 * match the subset of the test uniform path that represents the cluster ID. Tests with the same cluster ID are
	 * grouped and prioritized together. If left empty, each cluster contains exactly one test.
	 */
	@QueryParam("clustering-regex")
	@JsonProperty
	@Parameter(description = "The regex that is used to determine the clustering of tests. The first capture group of "
			+ "the regex should match the subset of the test uniform path that represents the cluster ID. Tests with "
			+ "the same cluster ID are grouped and prioritized together. If left empty, each cluster contains exactly "
			+ "one test.")
	@DefaultValue("(.*)")
	private Pattern clusteringRegex;

	/** The tests that are to be prioritized. */
	@JsonProperty
	private @Nullable Set<PartitionAndPath> tests;

	/** Consider coverage within this given uniform path only. */
	@QueryParam("covering-path")
	@JsonProperty
	@Parameter(description = "Consider coverage within this given uniform path only.")
	private UniformPath coveringPath;

	/**
	 * If true, the minimization stops adding tests once every relevant method has been covered at least once.
	 */
	@QueryParam("stop-at-full-coverage")
	@JsonProperty("stopAtFullCoverage")
	@Parameter(description = "If true, the minimization stops adding tests once every relevant method has been covered "
			+ "at least once.")
	@DefaultValue("false")
	private boolean stopAtFullCoverage;

	/** The strategy to be used for test prioritization. */
	@QueryParam("prioritization-strategy")
	@JsonProperty("prioritizationStrategy")
	@Parameter(description = "Test prioritization strategy to be used. Available strategies:\n"
			+ "- RANDOM: Orders the tests randomly.\n"
			+ "- ADDITIONAL_CHANGE_COVERAGE_PER_TIME: Maximizes the additionally covered changed methods per time. "
			+ "Only works for change based approaches.\n"
			+ "- ADDITIONAL_COVERAGE: Maximizes the additional coverage, without considering the test runtime.\n"
			+ "- ADDITIONAL_COVERAGE_PER_TIME: Maximizes the additional coverage per test duration.\n"
			+ "- ADDITIONAL_COVERAGE_PER_SQRT_TIME: Maximizes the additional coverage per square root of the test "
			+ "duration. The square root dampens the influence of the duration, so coverage plays a bigger role.")
	@DefaultValue("ADDITIONAL_COVERAGE_PER_TIME")
	private ETestPrioritizationStrategy prioritizationStrategy;

	/** An empty default constructor is needed for deserialization with Jackson. */
	public TestMinimizationRequestOptions() {
		// Needed for deserialization
	}

	/**
	 * Constructor that does not stop at full coverage and uses
	 * {@link ETestPrioritizationStrategy#ADDITIONAL_COVERAGE_PER_SQRT_TIME}.
	 */
	public TestMinimizationRequestOptions(UnresolvedCommitDescriptor endCommit, Set<String> partitions,
			boolean ensureProcessed, String query, long maxTestSuiteRuntime, Pattern clusteringRegex,
			UniformPath coveringPath) {
		// The primitive runtime is boxed here. With this constructor, maxTestSuiteRuntime is never
		// null.
		this(endCommit, partitions, ensureProcessed, query, Long.valueOf(maxTestSuiteRuntime), clusteringRegex,
				coveringPath, /* stopAtFullCoverage */ false, ETestPrioritizationStrategy.ADDITIONAL_COVERAGE_PER_SQRT_TIME);
	}

	/** Public constructor exposing all parameters. */
	public TestMinimizationRequestOptions(UnresolvedCommitDescriptor endCommit, Set<String> partitions,
			boolean ensureProcessed, String query, @Nullable Long maxTestSuiteRuntime, Pattern clusteringRegex,
			UniformPath coveringPath, boolean stopAtFullCoverage, ETestPrioritizationStrategy prioritizationStrategy) {
		this.endCommit = endCommit;
		this.partitions = partitions;
		this.ensureProcessed = ensureProcessed;
		this.query = query;
		this.maxTestSuiteRuntime = maxTestSuiteRuntime;
		this.clusteringRegex = clusteringRegex;
		this.coveringPath = coveringPath;
		this.stopAtFullCoverage = stopAtFullCoverage;
		this.prioritizationStrategy = prioritizationStrategy;
	}

	/** @see #endCommit */
	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	/** @see #maxTestSuiteRuntime */
	public Long getMaxTestSuiteRuntime() {
		return maxTestSuiteRuntime;
	}

	/** @see #clusteringRegex */
	public Pattern getClusteringRegex() {
		return clusteringRegex;
	}

	/** @see #query */
	public String getQuery() {
		return query;
	}

	/** @see #tests */
	public @Nullable Set<PartitionAndPath> getTests() {
		return tests;
	}

	/** @see #tests */
	public void setTests(@Nullable Set<PartitionAndPath> tests) {
		this.tests = tests;
	}

	/** @see #coveringPath */
	public UniformPath getCoveringPath() {
		return coveringPath;
	}

	/**
	 * @see #stopAtFullCoverage
	 */
	public boolean isStopAtFullCoverage() {
		return stopAtFullCoverage;
	}

	public TiaRequestOptions toTiaRequestOptions() {
		// An explicit test set overrides the requested partitions. Only the partitions of those
		// tests are used.
		Set<String> partitions = this.partitions;
		if (tests != null) {
			partitions = tests.stream().map(PartitionAndPath::getPartition).collect(Collectors.toSet());
		}
		// The start commit is built with a null branch and timestamp 0. If no partitions remain,
		// allPartitions is set to true, so an empty set means every partition. A null partitions
		// field with null tests would throw here.
		return new TiaRequestOptions(new UnresolvedCommitDescriptor(null, 0L), endCommit,
				new TiaPartitionsQueryParams(partitions, partitions.isEmpty()), prioritizationStrategy, ensureProcessed,
				new TiaTestFilterQueryParams(false, false, false), maxTestSuiteRuntime, coveringPath);
	}
}
