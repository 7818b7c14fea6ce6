package com.melnevo.index.merge_request.voting;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.util.EnumSet;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Exception thrown when an error occurs during voting (e.g. Melnevo internal error) or when voting was
 * skipped according to the {@link Skipped.Reason}. Use the respective subclass to indicate why voting did not happen.
 */
public abstract class VotingException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Contains the result of the triggered vote. */
	private final VotingRecord record;

	/**
	 * Constructors are private, so only the nested Error and Skipped subclasses can be created,
	 * and every instance carries a VotingRecord.
	 */
	private VotingException(VotingRecord record) {
		this(record, null);
	}

	private VotingException(VotingRecord record, Throwable e) {
		// The exception message is the record's comment, so whatever comment a factory builds is
		// also what appears in logs and stack traces.
		super(record.getComment(), e);
		this.record = record;
	}

	/** Returns the {@link #record}. */
	public VotingRecord getRecord() {
		return record;
	}

	/**
	 * Indicates a Melnevo internal error that prevented voting.
	 */
	public static class Error extends VotingException {

		private static final long serialVersionUID = 1L;

		/** Creates a new exception. */
		public Error(CommitDescriptor commit, String comment) {
			// Error always produces an error record, while Skipped produces a skipped record, and
			// callers can tell the two apart from the record alone.
			super(VotingRecord.error(commit, comment));
		}

		/** Creates a new exception. */
		public Error(CommitDescriptor commit, String comment, Throwable e) {
			super(VotingRecord.error(commit, comment), e);
		}

		/** Creates a new exception. */
		public Error(CommitDescriptor commit, Throwable e) {
			// If the cause has no message, the record comment is null.
			super(VotingRecord.error(commit, e.getMessage()), e);
		}
	}

	/**
	 * Indicates that voting was skipped.
	 */
	public static class Skipped extends VotingException {

		/**
		 * Changing this class's fields requires bumping this value so serialized instances from
		 * the old form are rejected.
		 */
		private static final long serialVersionUID = 2L;

		/** The reason why voting was skipped. */
		private final Reason reason;

		/** The various reasons why voting was skipped. */
		public enum Reason {
			/** The merge request does no longer exist. */
			NO_LONGER_EXISTS,
			/** The merge request is not open. */
			NOT_OPEN,
			/** The commit to be voted for is not relevant or on an ignored branch. */
			COMMIT_NOT_RELEVANT,
			/** The target branch of the merge request is excluded from voting. */
			TARGET_BRANCH_EXCLUDED_FROM_VOTING,
			/** There are more recent commits. */
			MORE_RECENT_COMMITS,
			/** No repository log entry for this commit was found. */
			REPOSITORY_LOG_ENTRY_MISSING,
			/** No merge request was found for the commit. */
			NO_MERGE_REQUEST_EXISTS,
			/** The connection is in shadow mode. */
			SHADOW_MODE_ENABLED,
			/** A vote was already cast and a re-vote was not required. */
			ALREADY_VOTED,
			/** Waiting for relevant build jobs to finish successfully. */
			WAITING_FOR_RELEVANT_BUILD_JOBS,
			/** No integration is enabled */
			INTEGRATION_DISABLED,
			/** The commit has not yet been analyzed. */
			NOT_YET_ANALYZED,
			/** The merge request was created from a different repository than the current one. */
			COMMIT_FROM_OTHER_REPOSITORY,
			/** Waiting for external uploads e.g. coverage after last code was pushed. */
			WAITING_FOR_EXTERNAL_UPLOADS,
			/** The pull request does not belong to the GERRIT group and is therefore not a gerrit change. */
			GERRIT_SPECIFIC_NOT_A_GERRIT_BRANCH,
			/** The pull request has already been merged or abandoned. */
			GERRIT_SPECIFIC_MERGED_OR_ABANDONED,
			/**
			 * The pull request contains no files that are directly modified, or only comments that are directly resolved.
			 */
			GERRIT_SPECIFIC_EMPTY_COMMIT_AND_NO_COMMENTS,
			/**
			 * The pull request that only contains commits that do not affect the voting context is excluded from voting.
			 */
			GERRIT_SPECIFIC_CHANGE_DOES_NOT_AFFECT_INCLUDED_FILES,
			/**
			 * Voting was excluded for a certain pull request by an administrator via the Melnevo configuration.
			 */
			EXCLUDED_VIA_JVM_FLAG;

			/**
			 * Reasons for which a skipped vote should be recorded.
			 */
			@VisibleForTesting
			static final EnumSet<Reason> REASONS_TO_REPORT = EnumSet.of(
					NO_LONGER_EXISTS,
					NOT_OPEN,
					COMMIT_NOT_RELEVANT,
					MORE_RECENT_COMMITS,
					REPOSITORY_LOG_ENTRY_MISSING,
					NO_MERGE_REQUEST_EXISTS,
					GERRIT_SPECIFIC_CHANGE_DOES_NOT_AFFECT_INCLUDED_FILES,
					GERRIT_SPECIFIC_NOT_A_GERRIT_BRANCH,
					GERRIT_SPECIFIC_MERGED_OR_ABANDONED,
					GERRIT_SPECIFIC_EMPTY_COMMIT_AND_NO_COMMENTS,
					SHADOW_MODE_ENABLED,
					INTEGRATION_DISABLED
			);

			/**
			 * Reasons outside REASONS_TO_REPORT describe transient states, such as waiting for
			 * builds, uploads or analysis, or an already cast vote, that would otherwise be
			 * recorded on every retry. A new enum constant is not recorded until it is added to
			 * that set.
			 */
			public boolean shouldBeRecorded() {
				return REASONS_TO_REPORT.contains(this);
			}
		}

		/** Creates a new exception. */
		public Skipped(String comment, Reason reason, @Nullable CommitDescriptor commit) {
			// The commit may be null, for example when no merge request could be resolved; the
			// record is then created without a commit.
			super(VotingRecord.skipped(commit, comment));
			this.reason = reason;
		}

		/** Returns {@link #reason}. */
		public Reason getReason() {
			return reason;
		}

		/** Returns an instance indicating that the merge request for {@code commit} no longer exists. */
		public static VotingException.Skipped noLongerExists(
				@NonNull MergeRequestIdentifier mergeRequestIdentifier, @Nullable CommitDescriptor commit) {
			// Only this message quotes the identifier; notOpen inserts it without quotes.
			return new VotingException.Skipped("Merge request '" + mergeRequestIdentifier + "' no longer exists.",
					Reason.NO_LONGER_EXISTS, commit);
		}

		/** Returns an instance indicating that the merge request for {@code commit} is not open. */
		public static VotingException.Skipped notOpen(
				@NonNull MergeRequestIdentifier mergeRequestIdentifier, @Nullable CommitDescriptor commit) {
			return new VotingException.Skipped("Merge request " + mergeRequestIdentifier + " is no longer open.",
					Reason.NOT_OPEN, commit);
		}

		/** Returns an instance indicating that {@code commit} is not relevant. */
		public static VotingException.Skipped irrelevantCommit(@NonNull CommitDescriptor commit) {
			return new VotingException.Skipped("Commit '" + commit + "' is not relevant or on an ignored branch.",
					Reason.COMMIT_NOT_RELEVANT, commit);
		}

		/** Returns an instance indicating that a commit targeting a branch excluded from voting should not be voted on. */
		public static VotingException targetBranchIsExcludedFromVoting(
				@NonNull MergeRequestIdentifier mergeRequestIdentifier, @Nullable CommitDescriptor commit) {
			return new VotingException.Skipped(
					"Target branch for merge request " + mergeRequestIdentifier + " is vote excluded.",
					Reason.TARGET_BRANCH_EXCLUDED_FROM_VOTING, commit);
		}

		/** Returns an instance indicating that voting should be skipped because there are more recent commits. */
		public static VotingException.Skipped moreRecentCommitsOnBranch(@NonNull CommitDescriptor commit) {
			return new VotingException.Skipped(
					"There are more recent commits on branch '" + commit.getBranchName() + "'.",
					Reason.MORE_RECENT_COMMITS, commit);
		}

		/**
		 * Returns an instance indicating that voting should be skipped because there is no repository log entry for
		 * the commit.
		 */
		public static VotingException.Skipped repositoryLogEntryMissing(@NonNull CommitDescriptor commit) {
			return new VotingException.Skipped("Repository log entry for commit '" + commit + "' was not found, " +
					"i.e., the commit was not analyzed and no analysis for this commit is currently queued or in progress.",
					Reason.REPOSITORY_LOG_ENTRY_MISSING, commit);
		}

		/**
		 * Returns an instance indicating that voting should be skipped because the commit is not the head commit of
		 * any known merge request.
		 */
		public static VotingException.Skipped noMergeRequestExists(@Nullable CommitDescriptor commit) {
			// The commit is nullable here, so the message may read "Commit 'null'".
			return new VotingException.Skipped(
					"Commit '" + commit + "' is not the head commit of any existing merge request known to Melnevo.",
					Reason.NO_MERGE_REQUEST_EXISTS, commit);
		}

		/**
		 * Returns an instance indicating that voting should be skipped because shadow mode is enabled
		 *
		 * @param commit The commit that would be voted for.
		 * @return the error
		 */
		public static VotingException.Skipped shadowModeEnabled(@Nullable CommitDescriptor commit) {
			return new VotingException.Skipped(
					"Skipping voting for commit '" + commit + "' as shadow mode is active.",
					Reason.SHADOW_MODE_ENABLED,
					commit
			);
		}

		public static VotingException.Skipped alreadyVoted(@NonNull CommitDescriptor commit) {
			return new VotingException.Skipped(
					"Skipping voting for commit '" + commit + "' as we already voted and a re-vote was not required.",
					Reason.ALREADY_VOTED,
					commit
			);
		}

		public static VotingException.Skipped waitingForRelevantBuildJobs(@NonNull CommitDescriptor commit) {
			return new VotingException.Skipped(
					"Skipping voting for commit '" + commit + "' as we are still waiting for relevant build jobs.",
					Reason.WAITING_FOR_RELEVANT_BUILD_JOBS,
					commit
			);
		}

		public static VotingException.Skipped integrationDisabled(
				@Nullable CommitDescriptor commit, ConnectorConfiguration connectorConfiguration) {
			// The message embeds the whole connector configuration as JSON to help diagnose why
			// every integration is off; anything stored in that configuration ends up in the
			// record comment.
			return new VotingException.Skipped(
					"Skipping voting for commit " + commit + " as no integration (findings, test gap, or commit alerts) is enabled!\n" +
							"Connector details: " + JsonUtils.serializeToJSON(connectorConfiguration),
					Reason.INTEGRATION_DISABLED,
					commit
			);
		}

		public static VotingException.Skipped notYetAnalyzed(@NonNull CommitDescriptor commit) {
			return new VotingException.Skipped("Skipping voting for commit " + commit +
					" as we are not in a voting relevant analysis state.", Reason.NOT_YET_ANALYZED, commit);
		}

		public static VotingException.Skipped commitIsFromOtherRepository(
				@NonNull CommitDescriptor commit, ConnectorConfiguration connectorConfiguration) {
			return new VotingException.Skipped(
					"Skipping voting for commit '" + commit + "' as the code commit is from a different repository " +
							"than '" + connectorConfiguration.getIdentifier() + "'.",
					Reason.COMMIT_FROM_OTHER_REPOSITORY, commit
			);
		}

		public static VotingException.Skipped waitingForExternalUploads(@NonNull CommitDescriptor commit) {
			return new VotingException.Skipped("Skipping voting for commit '" + commit + "' as external " +
					"uploads are still missing.", Reason.WAITING_FOR_EXTERNAL_UPLOADS, commit
			);
		}

		/**
		 * Only the pull request id appears in the message; the commit is kept on the record but
		 * not shown in the text.
		 */
		public static VotingException.Skipped excludedViaJvmFlag(long pullRequestId,
																 @NonNull CommitDescriptor commit) {
			return new VotingException.Skipped(
					"Skipping voting for pull request '" + pullRequestId + "'" +
							" as this pull request was excluded by an administrator via the Melnevo configuration.",
					Reason.EXCLUDED_VIA_JVM_FLAG,
					commit
			);
		}
	}

}
