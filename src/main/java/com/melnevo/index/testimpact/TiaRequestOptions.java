/*
 * Carries the options of a test impact request, bound either from query parameters by JAX-RS
 * (including the two nested @BeanParam groups for partitions and test filters) or from JSON by
 * Jackson. The commit, revision and repository fields have no getters of their own; they are
 * combined into CommitAndRevision descriptors on demand, so callers see one baseline and one end
 * value. Because @DefaultValue is a JAX-RS annotation, its defaults apply only to query binding,
 * while JSON input leaves absent fields at their Java defaults.
 */
package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class TiaRequestOptions {

	/**
	 * Public so other code can build or parse the same query names; the baseline and end commit
	 * names serve as both the query and the JSON property name, whereas the revision and
	 * ensure-processed fields appear in JSON under their Java field names.
	 */
	public static final String BASELINE_COMMIT_PARAMETER_NAME = "baseline";
	public static final String END_COMMIT_PARAMETER_NAME = "end";
	public static final String BASELINE_REVISION_PARAMETER_NAME = "baseline-revision";
	public static final String END_REVISION_PARAMETER_NAME = "end-revision";
	public static final String REPOSITORY_PARAMETER_NAME = "repository";
	public static final String ENSURE_PROCESSED_PARAMETER_NAME = "ensure-processed";

	private static final String PRIORITIZATION_STRATEGY = "prioritization-strategy";
	public static final String PRIORITIZATION_STRATEGY_PARAMETER_DESC = "Test prioritization strategy to be used. Available strategies:\n" +
			"- RANDOM: Orders the tests randomly.\n" +
			"- ADDITIONAL_CHANGE_COVERAGE_PER_TIME: Maximizes the additionally covered changed methods per time. Only works for change based approaches.\n" +
			"- ADDITIONAL_COVERAGE: Maximizes the additional coverage, without considering the test runtime.\n" +
			"- ADDITIONAL_COVERAGE_PER_TIME: Maximizes the additional coverage per test duration.\n" +
			"- ADDITIONAL_COVERAGE_PER_SQRT_TIME: Maximizes the additional coverage per square root of the test duration. The square root dampens the influence of the duration, so coverage plays a bigger role.";

	/**
	 * The default string is converted to a descriptor only when the query parameter is missing; a
	 * JSON body without this property leaves the field null.
	 */
	@JsonProperty(BASELINE_COMMIT_PARAMETER_NAME)
	@QueryParam(BASELINE_COMMIT_PARAMETER_NAME)
	@Parameter(description = "The baseline commit (exclusive).")
	@DefaultValue("1")
	private UnresolvedCommitDescriptor baselineCommit;

	@JsonProperty(END_COMMIT_PARAMETER_NAME)
	@QueryParam(END_COMMIT_PARAMETER_NAME)
	@Parameter(description = "The end commit (inclusive).")
	private UnresolvedCommitDescriptor endCommit;

	@JsonProperty
	@QueryParam(BASELINE_REVISION_PARAMETER_NAME)
	@Parameter(description = "The baseline revision (exclusive). If both revision and commit are given, the revision will be preferred.")
	private String baselineRevision;

	@JsonProperty
	@QueryParam(END_REVISION_PARAMETER_NAME)
	@Parameter(description = "The end revision (inclusive). If both revision and commit are given, the revision will be preferred.")
	private String endRevision;

	/**
	 * One repository value is passed to both getBaselineDescriptor and getEndDescriptor, so
	 * baseline and end cannot name different repositories.
	 */
	@JsonProperty
	@QueryParam(REPOSITORY_PARAMETER_NAME)
	@Parameter(description = "When using the revision parameter, this parameter allows to pass a " +
			"connector identifier which is used to identify the correct commit in situations where the same revision " +
			"exists in multiple repositories.")
	private String repository;

	@BeanParam
	private TiaPartitionsQueryParams partitionInfo;

	/**
	 * Query binding without the parameter yields ADDITIONAL_CHANGE_COVERAGE_PER_TIME, but JSON
	 * without it yields null because the field has no initializer.
	 */
	@JsonProperty
	@QueryParam(PRIORITIZATION_STRATEGY)
	@Parameter(description = PRIORITIZATION_STRATEGY_PARAMETER_DESC)
	@DefaultValue (value = "ADDITIONAL_CHANGE_COVERAGE_PER_TIME")
	private ETestPrioritizationStrategy prioritizationStrategy;

	/**
	 * Primitive, so an absent query parameter or JSON property yields false.
	 */
	@JsonProperty
	@QueryParam(ENSURE_PROCESSED_PARAMETER_NAME)
	@Parameter(description = "If set to true the request will fail with '412 PRECONDITION FAILED' if the exact given " +
			"end commit has not been processed yet and therefore data may not be up-to-date.")
	private boolean ensureProcessed;

	@BeanParam
	private TiaTestFilterQueryParams testFilterOptions;

	/**
	 * Named max-exec-time in queries and maxExecTime in JSON; it is a boxed Long, so it stays null
	 * when neither source supplies it.
	 */
	@QueryParam("max-exec-time")
	@JsonProperty("maxExecTime")
	@Parameter(description = "The upper bound for the predicted test execution duration in milliseconds that the " +
			"resulting test list should exhibit. All impacted tests that do not fit into this budget will be " +
			"cut off.")
	private Long maxTestSuiteRuntime;

	@QueryParam("covering-path")
	@JsonProperty
	@Parameter(description = "Consider coverage within this given uniform path only.")
	private UniformPath coveringPath;

	public TiaRequestOptions() {
	}

	/**
	 * Sets every option except the revisions and the repository, which stay null, so descriptors
	 * built from an instance made here carry only commits.
	 */
	public TiaRequestOptions(UnresolvedCommitDescriptor baselineCommit,
							 UnresolvedCommitDescriptor endCommit,
							 TiaPartitionsQueryParams partitionInfo,
							 ETestPrioritizationStrategy prioritizationStrategy,
							 boolean ensureProcessed,
							 TiaTestFilterQueryParams testFilterOptions,
							 Long maxTestSuiteRuntime,
							 UniformPath coveringPath) {
		this.baselineCommit = baselineCommit;
		this.endCommit = endCommit;
		this.partitionInfo = partitionInfo;
		this.prioritizationStrategy = prioritizationStrategy;
		this.ensureProcessed = ensureProcessed;
		this.testFilterOptions = testFilterOptions;
		this.maxTestSuiteRuntime = maxTestSuiteRuntime;
		this.coveringPath = coveringPath;
	}

	/** Return the baseline descriptor. */
	public CommitAndRevision getBaselineDescriptor() {
		// Builds a new descriptor on each call from the current fields, pairing the baseline
		// commit and revision with the shared repository.
		return new CommitAndRevision(baselineCommit, baselineRevision, repository);
	}

	/** Return the end descriptor. */
	public CommitAndRevision getEndDescriptor() {
		return new CommitAndRevision(endCommit, endRevision, repository);
	}

	public TiaPartitionsQueryParams getPartitionInfo() {
		return partitionInfo;
	}

	public ETestPrioritizationStrategy getPrioritizationStrategy() {
		return prioritizationStrategy;
	}

	public boolean isEnsureProcessed() {
		return ensureProcessed;
	}

	public TiaTestFilterQueryParams getTestFilterOptions() {
		return testFilterOptions;
	}

	public Long getMaxTestSuiteRuntime() {
		return maxTestSuiteRuntime;
	}

	public UniformPath getCoveringPath() {
		return coveringPath;
	}
}
