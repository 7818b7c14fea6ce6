/*
 * Holds the end commit that a test suggestion job runs for, both as requested and, once resolved,
 * as a concrete commit. The requested endCommit comes in through the query parameter or JSON.
 * setResolvedEndCommit may be called at most once, and getResolvedEndCommit returns null until
 * then.
 */
package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Base class for test suggestion job options. This core class keeps track of the requested commit, for which to run a
 * job.
 */
@IndexValueClass
public abstract sealed class TestSuggestionJobBase implements ITestSuggestionJobOptions
		permits ChangeBasedSuggestionJobOptions, ChangeIndependentSuggestionJobOptions,
		EmbeddingClusteringSuggestionJobOptions {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the end query parameter or JSON fills this field; no code here assigns it.
	 */
	@JsonProperty
	@QueryParam("end")
	@Parameter(description = "The end commit (inclusive).", required = true)
	private @Nullable UnresolvedCommitDescriptor endCommit;
	// Set at most once via setResolvedEndCommit
	@JsonProperty
	private @Nullable CommitDescriptor resolvedEndCommit;

	@Override
	public @Nullable UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	@Override
	public @Nullable CommitDescriptor getResolvedEndCommit() {
		return resolvedEndCommit;
	}

	@Override
	public void setResolvedEndCommit(CommitDescriptor resolvedEndCommit) {
		// A second call fails this assertion instead of overwriting, so a resolved job stays tied
		// to its first commit.
		CCSMAssert.isTrue(this.resolvedEndCommit == null,
				"The end commit of a job is resolved once. A second one would move a finished job's results to another commit.");

		this.resolvedEndCommit = resolvedEndCommit;
	}

}
