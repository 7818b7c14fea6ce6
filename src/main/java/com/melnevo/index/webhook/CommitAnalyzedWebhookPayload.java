/*
 * Builds the JSON body for a commit-analyzed webhook. The static factory turns engine types into
 * plain serializable values: the project id becomes its string form, and the commit becomes a
 * nested branch-and-timestamp object.
 */
package com.melnevo.index.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.tracking.FindingChurnCount;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.jspecify.annotations.Nullable;

public record CommitAnalyzedWebhookPayload(
	@JsonProperty String projectId,
	@JsonProperty Commit commit,
	@JsonProperty @Nullable String revision,
	@JsonProperty FindingChurnCount changedFindings
) {

	/**
	 * Revision may be null, which the trigger passes when it finds no repository log entry.
	 */
	public static CommitAnalyzedWebhookPayload from(PublicProjectId projectId, CommitDescriptor commitDescriptor, @Nullable String revision, FindingChurnCount findingChurnCount) {
		return new CommitAnalyzedWebhookPayload(
			projectId.toString(),
			new Commit(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp()),
			revision,
			findingChurnCount
		);
	}

	public record Commit(
		@JsonProperty String branchName,
		@JsonProperty long timestamp
	) {
	}
}
