package com.melnevo.core.runtime.api.rollback;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A request to roll the data of a project back. The rollback commits are normalized to exclusive form: data of a
 * rollback commit's branch newer than the commit's timestamp is removed, the commit itself is kept.
 *
 * @param schedulingCommit the commit the rollback job is scheduled for: the rollback commit if there is exactly one,
 *                         else {@link #ROLLBACK_REQUESTED_COMMIT}
 * @param rollbackCommits  the (exclusive) rollback commits
 * @param reason           why the rollback is needed
 * @param id               the id of the rollback, shared by all requests caused by the same problem
 * @param neverPostpone    whether the rollback is always executed instead of waiting for manual inspection
 */
public record RollbackRequest(@JsonProperty CommitDescriptor schedulingCommit,
		@JsonProperty Set<CommitDescriptor> rollbackCommits, @JsonProperty String reason, @JsonProperty UUID id,
		@JsonProperty boolean neverPostpone) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The scheduling commit of requests with several rollback commits. */
	public static final CommitDescriptor ROLLBACK_REQUESTED_COMMIT = new CommitDescriptor("##rollback-requested##", 0);

	/** Whether the data of a rollback commit itself is removed. */
	public enum ERollbackInclusiveness {

		/** The commit is removed as well. */
		INCLUSIVE,

		/** The commit is kept; only newer data is removed. */
		EXCLUSIVE
	}

	/** Returns a builder of a request. */
	public static Builder builder() {
		return new Builder();
	}

	/** Builds a {@link RollbackRequest}. */
	public static final class Builder {

		private final Set<CommitDescriptor> rollbackCommits = new LinkedHashSet<>();

		private String reason = "";

		private UUID id;

		private boolean neverPostpone;

		private Builder() {
			// use builder()
		}

		/** Adds a rollback commit. */
		public Builder withRollbackCommit(CommitDescriptor commit, ERollbackInclusiveness inclusiveness) {
			if (inclusiveness == ERollbackInclusiveness.INCLUSIVE) {
				commit = new CommitDescriptor(commit.getBranchName(), commit.getTimestamp() - 1);
			}
			rollbackCommits.add(commit);
			return this;
		}

		/** Adds rollback commits. */
		public Builder withRollbackCommits(Collection<CommitDescriptor> commits, ERollbackInclusiveness inclusiveness) {
			commits.forEach(commit -> withRollbackCommit(commit, inclusiveness));
			return this;
		}

		/** Sets the reason. */
		public Builder withReason(String reason) {
			this.reason = reason;
			return this;
		}

		/** Sets the id (a random one is used otherwise). */
		public Builder withId(UUID id) {
			this.id = id;
			return this;
		}

		/** Makes the rollback be executed even if one for the same reason waits for manual inspection. */
		public Builder neverPostpone() {
			this.neverPostpone = true;
			return this;
		}

		/** Builds the request. */
		public RollbackRequest build() {
			CommitDescriptor schedulingCommit = ROLLBACK_REQUESTED_COMMIT;
			if (rollbackCommits.size() == 1) {
				schedulingCommit = rollbackCommits.iterator().next();
			}
			UUID requestId = id;
			if (requestId == null) {
				requestId = UUID.randomUUID();
			}
			return new RollbackRequest(schedulingCommit, Set.copyOf(rollbackCommits), reason, requestId, neverPostpone);
		}
	}
}
