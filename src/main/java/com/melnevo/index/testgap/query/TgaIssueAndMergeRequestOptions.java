package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.merge_request.MergeRequestIdentifier;

import org.jspecify.annotations.Nullable;

import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/**
 * Query parameters restricting a test gap request to the changes of an issue or of a merge request (the changes on
 * the branch of the end commit since its branch point).
 */
public class TgaIssueAndMergeRequestOptions {

	/** The id of the issue whose changes are considered. */
	@JsonProperty("issueId")
	@QueryParam("issue-id")
	@Parameter(description = TgaServiceDoc.ISSUE_ID_PARAMETER_DOC)
	private @Nullable String issueId;

	/** Whether the changes of the merge request of the end commit's branch are considered. */
	@JsonProperty("mergeRequest")
	@QueryParam("merge-request")
	@DefaultValue("false")
	@Parameter(description = "If true, only the changes on the branch of the end commit since its branch point are considered.")
	private boolean mergeRequest;

	/** The key of a precomputed merge base. */
	@JsonProperty("mergeBaseCacheKey")
	@QueryParam("merge-base-cache-key")
	@Parameter(description = "Key of a precomputed merge-base info object.")
	private @Nullable String mergeBaseCacheKey;

	/** The merge request whose changes are considered. */
	@JsonProperty("mergeRequestId")
	@QueryParam("merge-request-id")
	@Parameter(description = "The ID of the merge request. The format is \"<repository-name>/<merge-request-id>\"")
	private @Nullable MergeRequestIdentifier mergeRequestId;

	/** Constructor for JAX-RS and Jackson. */
	@JsonCreator
	public TgaIssueAndMergeRequestOptions() {
		// filled by JAX-RS or Jackson
	}

	/** Constructor. */
	public TgaIssueAndMergeRequestOptions(@Nullable String issueId, boolean mergeRequest,
			@Nullable String mergeBaseCacheKey, @Nullable MergeRequestIdentifier mergeRequestId) {
		this.issueId = issueId;
		this.mergeRequest = mergeRequest;
		this.mergeBaseCacheKey = mergeBaseCacheKey;
		this.mergeRequestId = mergeRequestId;
	}

	/** Returns the id of the issue whose changes are considered. */
	public @Nullable String getIssueId() {
		return issueId;
	}

	/** Sets the id of the issue whose changes are considered. */
	public void setIssueId(@Nullable String issueId) {
		this.issueId = issueId;
	}

	/** Returns whether the changes of a merge request are considered. */
	public boolean isMergeRequest() {
		return mergeRequest;
	}

	/** Returns the key of a precomputed merge base. */
	public @Nullable String getMergeBaseCacheKey() {
		return mergeBaseCacheKey;
	}

	/** Returns the merge request whose changes are considered. */
	public @Nullable MergeRequestIdentifier getMergeRequestId() {
		return mergeRequestId;
	}
}
