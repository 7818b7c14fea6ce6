package com.melnevo.index.testgap.query;

import java.util.Optional;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.merge_request.MergeRequestIdentifier;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/**
 * Query parameters selecting what a test gap request looks at: a path, the changes of an issue or merge request, or
 * the methods executed by the tests of a test query or a single test.
 */
public class TgaRequestQueryOptions {

	/** The issue and merge request options. */
	@BeanParam
	@JsonProperty("issueAndMergeRequest")
	private TgaIssueAndMergeRequestOptions issueAndMergeRequestOptions = new TgaIssueAndMergeRequestOptions();

	/** Whether only executed methods are shown (for test queries). */
	@JsonProperty("showExecutedMethodsOnly")
	@QueryParam("show-executed-methods-only")
	@DefaultValue("false")
	@Parameter(description = "If true, only the methods executed by the selected tests are considered.")
	private boolean showExecutedMethodsOnly;

	/** The path (file or directory) whose methods are considered. */
	@JsonProperty("uniformPath")
	@QueryParam("uniform-path")
	@Parameter(description = "The file or directory whose methods are considered.")
	private @Nullable UniformPath uniformPath;

	/** A query selecting tests whose executed methods are considered. */
	@JsonProperty("testQuery")
	@QueryParam("test-query")
	@Parameter(description = "A test query; the methods executed by the matching tests are considered.")
	private @Nullable String testQuery;

	/** A single test whose executed methods are considered. */
	@JsonProperty("testUniformPath")
	@QueryParam("test-uniform-path")
	@Parameter(description = "A test; the methods it executed are considered.")
	private @Nullable UniformPath testUniformPath;

	/** Constructor for JAX-RS and Jackson. */
	@JsonCreator
	public TgaRequestQueryOptions() {
		// filled by JAX-RS or Jackson
	}

	/** Constructor. */
	public TgaRequestQueryOptions(boolean showExecutedMethodsOnly, @Nullable String issueId, boolean mergeRequest,
			@Nullable UniformPath uniformPath, @Nullable String mergeBaseCacheKey) {
		this(showExecutedMethodsOnly, issueId, mergeRequest, uniformPath, mergeBaseCacheKey, null);
	}

	/** Constructor. */
	public TgaRequestQueryOptions(boolean showExecutedMethodsOnly, @Nullable String issueId, boolean mergeRequest,
			@Nullable UniformPath uniformPath, @Nullable String mergeBaseCacheKey,
			@Nullable MergeRequestIdentifier mergeRequestId) {
		this.showExecutedMethodsOnly = showExecutedMethodsOnly;
		this.uniformPath = uniformPath;
		this.issueAndMergeRequestOptions = new TgaIssueAndMergeRequestOptions(issueId, mergeRequest,
				mergeBaseCacheKey, mergeRequestId);
	}

	/** Constructor for the methods of a path restricted by issue or merge request options. */
	public TgaRequestQueryOptions(UniformPath uniformPath, TgaIssueAndMergeRequestOptions issueAndMergeRequestOptions) {
		this.uniformPath = uniformPath;
		this.issueAndMergeRequestOptions = issueAndMergeRequestOptions;
	}

	/** Returns the path whose methods are considered, if given. */
	public Optional<UniformPath> getUniformPath() {
		return Optional.ofNullable(uniformPath);
	}

	/** Returns the id of the issue whose changes are considered. */
	public @Nullable String getIssueId() {
		return issueAndMergeRequestOptions.getIssueId();
	}

	/** Sets the id of the issue whose changes are considered. */
	public void setIssueId(@Nullable String issueId) {
		issueAndMergeRequestOptions.setIssueId(issueId);
	}

	/** Returns whether the changes of a merge request are considered. */
	public boolean isMergeRequest() {
		return issueAndMergeRequestOptions.isMergeRequest();
	}

	/** Returns the key of a precomputed merge base. */
	public @Nullable String getMergeBaseCacheKey() {
		return issueAndMergeRequestOptions.getMergeBaseCacheKey();
	}

	/** Returns the merge request whose changes are considered. */
	public @Nullable MergeRequestIdentifier getMergeRequestId() {
		return issueAndMergeRequestOptions.getMergeRequestId();
	}

	/** Returns the test query whose tests' executed methods are considered. */
	public @Nullable String getTestQuery() {
		return testQuery;
	}

	/** Returns the test whose executed methods are considered. */
	public @Nullable UniformPath getTestUniformPath() {
		return testUniformPath;
	}

	/** Returns whether only executed methods are shown. */
	public boolean isShowExecutedMethodsOnly() {
		return showExecutedMethodsOnly;
	}
}
