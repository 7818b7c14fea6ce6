/*
 * Holds the query and JSON parameters of the legacy related-tests endpoint: an end commit, an
 * optional baseline commit, an optional issue id and an ensure-processed flag. The end commit is
 * exposed through getEndCommit for the processing check. toRelatedTestsRequestOptions resolves the
 * baseline commit to a timestamp and packs these values into the current
 * RelatedTestsRequestOptions.
 */
package com.melnevo.service.testimpact.information_retrieval;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.resource.BaselinedServiceQueryOptions;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

public class LegacyRelatedTestsRequestOptions extends RelatedTestsRequestOptionsBase {

	private static final long serialVersionUID = 1L;

	/**
	 * End of the delta, inclusive, passed on unresolved to BaselinedServiceQueryOptions and
	 * returned by getEndCommit for the processed check.
	 */
	@JsonProperty("end")
	@QueryParam("end")
	@Parameter(description = "The end commit (inclusive).")
	UnresolvedCommitDescriptor endCommit;

	/** The baseline commit. */
	@JsonProperty("baseline")
	@QueryParam("baseline")
	@Parameter(description = "The baseline commit (exclusive).")
	@Nullable
	UnresolvedCommitDescriptor baselineCommit;

	/** An issue id used do determine the changed code. */
	@JsonProperty("issueId")
	@QueryParam("issue-id")
	@Parameter(description = "An issue id used do determine the changed code, that is, all commits and the code linked to the issue."
			+ "Format: &lt;issue connector id&gt;|&lt;issue id&gt; (that is, separated with a pipe symbol).")
	@Nullable
	MelnevoIssueId issueId;

	/**
	 * Defaults to false, so the 412 check is opt-in per request.
	 */
	@JsonProperty("ensureProcessed")
	@QueryParam("ensure-processed")
	@Parameter(description = "If set to true the request will fail with '412 PRECONDITION FAILED' if the exact "
			+ "given end commit has not been processed yet and therefore data may not be up-to-date.")
	boolean ensureProcessed = false;

	/**
	 * Fields are filled afterwards, either by Jackson through the JsonProperty names or by JAX-RS
	 * through the QueryParam names.
	 */
	@JsonCreator
	public LegacyRelatedTestsRequestOptions() {
		// Required by Jackson
	}

	@Override
	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	/**
	 * Converts this to the new request options layout.
	 */
	public RelatedTestsRequestOptions toRelatedTestsRequestOptions(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		// Stays null when no baseline is given, so the new options carry no baseline timestamp and
		// only the issue id can define the delta.
		Long baselineTimestamp = null;
		if (baselineCommit != null) {
			baselineTimestamp = UnresolvedCommitDescriptorUtils.resolveBaselineTimestamp(baselineCommit, projectStorageSystem);
		}

		// Passes this object itself as the first argument, alongside the end commit, the resolved
		// baseline timestamp, the issue id and the ensure-processed flag.
		return new RelatedTestsRequestOptions(this, new BaselinedServiceQueryOptions(endCommit, baselineTimestamp), issueId,
				ensureProcessed);
	}

}
