package com.melnevo.service.testimpact.information_retrieval;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.index.resource.BaselinedServiceQueryOptions;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.jspecify.annotations.Nullable;

/**
 * Request to find the tests related to an issue in Melnevo or to the changes since a baseline.
 */
public class RelatedTestsRequestOptions extends RelatedTestsRequestOptionsBase {

	/** Necessary for JavaBean Serialization */
	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;

	/**
	 * The baseline and the end commit that define the repository state for which tests are searched. Tests related to
	 * this repository state are computed with respect to the changes relative to the baseline commit.
	 */
	@JsonUnwrapped
	@BeanParam
	BaselinedServiceQueryOptions baselinedQueryOptions;

	/**
	 * The id of an issue in Melnevo used to derive extra weighted terms, that should point towards the semantic
	 * aspects of the code changes. These terms include the content of the issue mentioned in the text fields as well as
	 * those words which occur in source code documents associated with the issue.
	 */
	@JsonProperty
	@QueryParam("issue-id")
	@Parameter(description = "An issue id used do determine the changed code, that is, all commits and the code linked"
			+ " to the issue." + "Format: &lt;issue connector id&gt;|&lt;issue id&gt; "
			+ "(that is, separated with a pipe symbol).")
	@Nullable
	MelnevoIssueId issueId;

	/** If true, request will fail if the commit has not yet been processed. */
	@JsonProperty
	@QueryParam("ensure-processed")
	@Parameter(description = "If set to true the request will fail with '412 PRECONDITION FAILED' "
			+ "if the exact given end commit has not been processed yet and therefore data may not be up-to-date.")
	boolean ensureProcessed = false;

	/** Indicates whether the tests the given change added or modified will be prioritized. */
	@JsonProperty
	@QueryParam("added-or-changed-tests-first")
	@DefaultValue("false")
	@Parameter(description = "If set to true, the tests that the change added or modified are returned first, "
			+ "regardless of their score, and they count towards the given limit. "
			+ "Such a test can have a score of 0 and no match explanation. "
			+ "It is returned even if the given test query does not select it, "
			+ "because a query written before the change cannot select a test the change just added. "
			+ "Only with this option is the reported change status of a test meaningful.")
	boolean addedOrChangedTestsFirst;

	/**
	 * Kept for JSON deserialization and bean-parameter injection, which fill the fields directly.
	 */
	@SuppressWarnings("unused")
	@JsonCreator
	public RelatedTestsRequestOptions() {
		// serialization constructor
	}


	/**
	 * Copies the shared base options and sets the change-specific ones; addedOrChangedTestsFirst
	 * keeps its default of false.
	 */
	RelatedTestsRequestOptions(RelatedTestsRequestOptionsBase source, BaselinedServiceQueryOptions baselinedQueryOptions,
			@Nullable MelnevoIssueId issueId, boolean ensureProcessed) {
		this.query = source.query;
		this.scoringOperator = source.scoringOperator;
		this.provideTopContributingTerms = source.provideTopContributingTerms;
		this.limit = source.limit;
		this.baselinedQueryOptions = baselinedQueryOptions;
		this.issueId = issueId;
		this.ensureProcessed = ensureProcessed;
	}

	@Override
	public UnresolvedCommitDescriptor getEndCommit() {
		// The end commit comes from the baselined options, so baselinedQueryOptions must be set
		// before this is called.
		return baselinedQueryOptions.getEndCommit();
	}
}
