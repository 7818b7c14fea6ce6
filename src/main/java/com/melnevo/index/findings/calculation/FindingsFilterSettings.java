package com.melnevo.index.findings.calculation;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

import com.melnevo.index.code_change.UnresolvedBaseline;

import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.QueryParam;

/**
 * Finding filter settings of services that filter the findings at a commit: the basic settings plus the commit, a
 * baseline (only findings introduced after it are kept) and a query restricting spec item findings.
 */
public class FindingsFilterSettings extends BasicFindingsFilterSettings {

	private static final long serialVersionUID = 1L;

	@QueryParam("t")
	@Parameter(description = "The timestamp (optionally prefixed by the branch name and a colon) of the commit whose findings are returned. Defaults to the head of the default branch.")
	private @Nullable UnresolvedCommitDescriptor commit;

	@QueryParam("baseline")
	@Parameter(description = "If given, only findings introduced after this baseline (a timestamp or baseline name) are returned.")
	private @Nullable UnresolvedBaseline baseline;

	@QueryParam(SPEC_ITEM_QUERY_PARAMETER_NAME)
	@Parameter(description = "If given, only findings of spec items matching this spec item query are returned.")
	private @Nullable String specItemQuery;

	/** Returns the commit whose findings are filtered; the head of the default branch if none was given. */
	public UnresolvedCommitDescriptor getCommit() {
		if (commit == null) {
			return UnresolvedCommitDescriptor.DEFAULT_HEAD;
		}
		return commit;
	}

	/** Sets the commit whose findings are filtered. */
	public void setCommit(@Nullable UnresolvedCommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns the baseline, if one was given. */
	public @Nullable UnresolvedBaseline getBaseline() {
		return baseline;
	}

	/** Sets the baseline. */
	public void setBaseline(@Nullable UnresolvedBaseline baseline) {
		this.baseline = baseline;
	}

	/** Returns the spec item query (empty if there is none). */
	public String getSpecItemQuery() {
		if (specItemQuery == null) {
			return "";
		}
		return specItemQuery;
	}

	/** Sets the spec item query. */
	public void setSpecItemQuery(@Nullable String specItemQuery) {
		this.specItemQuery = specItemQuery;
	}
}
