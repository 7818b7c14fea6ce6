package com.melnevo.index.merge_request.voting;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.merge_request.MergeRequestIdentifier;

import java.util.EnumSet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Exception thrown when voting was not possible for some reason.
 */
public abstract sealed class VotingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Each exception carries exactly one record, and its comment doubles as the exception message.
	 */
	private final VotingRecord record;

	private VotingException(VotingRecord record) {
		this(record, null);
	}

	private VotingException(VotingRecord record, Throwable e) {
		// The cause may be null when the record-only constructor is used.
		super(record.getComment(), e);
		this.record = record;
	}

	/** Returns the {@link VotingRecord} for this vote skip or error. */
	public VotingRecord getRecord() {
		return record;
	}

	/**
	 * Thrown when a vote fails.
	 */
	public static final class Error extends VotingException {

		private static final long serialVersionUID = 1L;

		public Error(CommitDescriptor commit, String comment) {
			super(VotingRecord.error(commit, comment));
		}

		public Error(CommitDescriptor commit, String comment, Throwable e) {
			super(VotingRecord.error(commit, comment), e);
		}

		public Error(CommitDescriptor commit, Throwable e) {
			// The record comment comes from the cause's message, so it is null whenever that
			// message is null.
			super(VotingRecord.error(commit, e.getMessage()), e);
		}
	}

	/**
	 * Thrown when a vote was skipped.
	 */
	public static non-sealed class Skipped extends VotingException {
		private static final long serialVersionUID = 2L;
		// The reason is kept beside the record so callers can decide what to do with a skip
		// without parsing the comment text.
		private final Reason reason;

		// Adding a constant here does not record it automatically; it must also be listed in
		// REASONS_TO_RECORD.
		public enum Reason {
			/** The merge request no longer exists. */
			NO_LONGER_EXISTS,
			/** The merge request is not open. */
			NOT_OPEN,
			/** The commit is not relevant or on an ignored branch. */
			COMMIT_NOT_RELEVANT,
			/** The target branch of the merge request is excluded from voting. */
			TARGET_BRANCH_EXCLUDED_FROM_VOTING,
			/** There were more recent commits on the assessed commit's branch. */
			MORE_RECENT_COMMITS,
			/**
			 * The repository log entry was missing, i.e., the commit was not analyzed and no analysis for it is
			 * queued or in progress.
			 */
			REPOSITORY_LOG_ENTRY_MISSING,
			/** The commit is not the head commit of any merge request known to Melnevo. */
			NO_MERGE_REQUEST_EXISTS,
			/** We are in shadow mode */
			SHADOW_MODE_ENABLED,
			/** Voting for this commit was already done. */
			ALREADY_VOTED,
			/** We are waiting for relevant build jobs that need to be finished before analysis. */
			WAITING_FOR_RELEVANT_BUILD_JOBS,
			/** No voting integration is enabled for the connector. */
			INTEGRATION_DISABLED,
			/** The source commit is not yet analyzed. */
			SOURCE_COMMIT_NOT_YET_ANALYZED,
			/** The target branch is not yet analyzed. */
			TARGET_BRANCH_NOT_YET_ANALYZED,
			/** The commit's analysis did not provide us with voting relevant information. */
			VOTING_IRRELEVANT_ANALYSIS_STATE,
			/** The commit is from a different repository than the connector's. */
			COMMIT_FROM_OTHER_REPOSITORY,
			/** External report uploads are expected but missing. */
			WAITING_FOR_EXTERNAL_UPLOADS,
			/** The merge request change is not created by a Gerrit branch. */
			GERRIT_SPECIFIC_NOT_A_GERRIT_BRANCH,
			/** The merge request change is already merged or abandoned. */
			GERRIT_SPECIFIC_MERGED_OR_ABANDONED,
			/** We cannot vote, because no findings or comments were found for an empty commit (no code change). */
			GERRIT_SPECIFIC_EMPTY_COMMIT_AND_NO_COMMENTS,
			/** The merge request change does not affect files configured for voting. */
			GERRIT_SPECIFIC_CHANGE_DOES_NOT_AFFECT_INCLUDED_FILES,
			/** Voting is excluded for this pull request via the JVM flag. */
			EXCLUDED_VIA_JVM_FLAG;

			/** The skip reasons that should be recorded. */
			@VisibleForTesting
			static final EnumSet<Reason> REASONS_TO_RECORD = EnumSet.of(
					Reason.NO_LONGER_EXISTS,
					Reason.NOT_OPEN,
					Reason.COMMIT_NOT_RELEVANT,
					Reason.MORE_RECENT_COMMITS,
					Reason.REPOSITORY_LOG_ENTRY_MISSING,
					Reason.NO_MERGE_REQUEST_EXISTS,
					Reason.SHADOW_MODE_ENABLED,
					Reason.GERRIT_SPECIFIC_CHANGE_DOES_NOT_AFFECT_INCLUDED_FILES,
					Reason.GERRIT_SPECIFIC_NOT_A_GERRIT_BRANCH,
					Reason.GERRIT_SPECIFIC_MERGED_OR_ABANDONED,
					Reason.GERRIT_SPECIFIC_EMPTY_COMMIT_AND_NO_COMMENTS,
					Reason.VOTING_IRRELEVANT_ANALYSIS_STATE,
					Reason.INTEGRATION_DISABLED,
					Reason.TARGET_BRANCH_EXCLUDED_FROM_VOTING,
					Reason.TARGET_BRANCH_NOT_YET_ANALYZED,
					Reason.EXCLUDED_VIA_JVM_FLAG);

			public boolean shouldBeRecorded() {
				return REASONS_TO_RECORD.contains(this);
			}
		}

		// The commit may be null, as in the branch-level skip where no single commit is involved.
		public Skipped(String comment, Reason reason, @Nullable CommitDescriptor commit) {
			super(VotingRecord.skipped(commit, comment));
			this.reason = reason;
		}

		public Reason getReason() {
			return reason;
		}

		public static Skipped noLongerExists(@NonNull MergeRequestIdentifier mergeRequestIdentifier,
				@Nullable CommitDescriptor commit) {
			return new Skipped(
					String.format("Merge request '%s' no longer exists.", mergeRequestIdentifier), Reason.NO_LONGER_EXISTS, commit);
		}

		public static Skipped notOpen(@NonNull MergeRequestIdentifier mergeRequestIdentifier,
				@Nullable CommitDescriptor commit) {
			return new Skipped(String.format("Merge request '%s' is no longer open.", mergeRequestIdentifier),
					Reason.NOT_OPEN, commit);
		}

		public static Skipped irrelevantCommit(@NonNull CommitDescriptor commit) {
			return new Skipped(String.format("Commit '%s' is not relevant or on an ignored branch.", commit),
					Reason.COMMIT_NOT_RELEVANT, commit);
		}

		public static Skipped targetBranchIsExcludedFromVoting(@NonNull MergeRequestIdentifier mergeRequestIdentifier,
				@Nullable CommitDescriptor commit) {
			return new Skipped(
					String.format("Target branch for merge request '%s' is vote excluded.", mergeRequestIdentifier),
					Reason.TARGET_BRANCH_EXCLUDED_FROM_VOTING, commit);
		}

		public static Skipped moreRecentCommitsOnBranch(@NonNull CommitDescriptor commit) {
			return new Skipped(String.format("There are more recent commits on branch '%s'.", commit.getBranchName()),
					Reason.MORE_RECENT_COMMITS, commit);
		}

		public static Skipped repositoryLogEntryMissing(@NonNull CommitDescriptor commit) {
			return new Skipped(String.format("Repository log entry for commit '%s' was not found, i.e., the commit was not analyzed and no analysis for this commit is currently queued or in progress.", commit),
					Reason.REPOSITORY_LOG_ENTRY_MISSING, commit);
		}

		public static Skipped noMergeRequestExists(@Nullable CommitDescriptor commit) {
			return new Skipped(String.format("Commit '%s' is not the head commit of any existing merge request known to Melnevo.", commit),
					Reason.NO_MERGE_REQUEST_EXISTS, commit);
		}

		public static Skipped shadowModeEnabled(@Nullable CommitDescriptor commit) {
			return new Skipped(String.format("Skipping voting%s as shadow mode is active.", forCommit(commit)),
					Reason.SHADOW_MODE_ENABLED, commit);
		}

		public static Skipped alreadyVoted(@NonNull CommitDescriptor commit) {
			return new Skipped(String.format(
					"Skipping voting for commit '%s' as we already voted and a re-vote was not required.", commit),
					Reason.ALREADY_VOTED, commit);
		}

		public static Skipped waitingForRelevantBuildJobs(@NonNull CommitDescriptor commit) {
			return new Skipped(String.format("Skipping voting for commit '%s' as we are still waiting for relevant build jobs.", commit),
					Reason.WAITING_FOR_RELEVANT_BUILD_JOBS, commit);
		}

		public static Skipped integrationDisabled(@Nullable CommitDescriptor commit, ConnectorConfiguration connector) {
			return new Skipped(String.format(
					"Skipping voting%s as no integration (findings, test gap, or commit alerts) is enabled for connector '%s'.",
					forCommit(commit), connector.getIdentifier()), Reason.INTEGRATION_DISABLED, commit);
		}

		public static Skipped votingIrrelevantAnalysisState(@NonNull CommitDescriptor commit) {
			return new Skipped(String.format(
					"Skipping voting for commit '%s' as we are not in a voting relevant analysis state.", commit),
					Reason.VOTING_IRRELEVANT_ANALYSIS_STATE, commit);
		}

		// This overload has no commit, so its record is created with a null commit.
		public static Skipped votingIrrelevantAnalysisState(@NonNull String branchName) {
			return new Skipped(String.format(
					"Skipping voting for branch '%s' as we are not in a voting relevant analysis state.", branchName),
					Reason.VOTING_IRRELEVANT_ANALYSIS_STATE, null);
		}

		public static Skipped sourceCommitNotYetAnalyzed(@NonNull CommitDescriptor commit) {
			return new Skipped(String.format("Skipping voting for commit '%s' as the commit is not yet analyzed.", commit),
					Reason.SOURCE_COMMIT_NOT_YET_ANALYZED, commit);
		}

		public static Skipped targetBranchNotYetAnalyzed(@NonNull CommitDescriptor sourceCommit, @NonNull String targetBranch) {
			return new Skipped(String.format("Skipping voting for commit '%s' as the target branch '%s' is not yet analyzed.",
					sourceCommit, targetBranch), Reason.TARGET_BRANCH_NOT_YET_ANALYZED, sourceCommit);
		}

		public static Skipped commitIsFromOtherRepository(@NonNull CommitDescriptor commit,
				ConnectorConfiguration connector) {
			return new Skipped(String.format(
					"Skipping voting for commit '%s' as the code commit is from a different repository than '%s'.",
					commit, connector.getIdentifier()), Reason.COMMIT_FROM_OTHER_REPOSITORY, commit);
		}

		public static Skipped waitingForExternalUploads(@NonNull CommitDescriptor commit) {
			return new Skipped(
					String.format("Skipping voting for commit '%s' as external uploads are still missing.", commit),
					Reason.WAITING_FOR_EXTERNAL_UPLOADS, commit);
		}

		// The message names only the pull request id and leaves out the commit, even when a commit
		// is given.
		public static Skipped excludedViaJvmFlag(long pullRequestId, @Nullable CommitDescriptor commit) {
			return new Skipped(String.format(
					"Skipping voting for pull request '%d' as this pull request was excluded by an administrator via the Melnevo configuration.",
					pullRequestId), Reason.EXCLUDED_VIA_JVM_FLAG, commit);
		}

		// Returns an empty suffix for a null commit, so messages read "Skipping voting as ..."
		// without a dangling commit placeholder.
		private static String forCommit(@Nullable CommitDescriptor commit) {
			if (commit == null) {
				return "";
			}

			return String.format(" for commit '%s'", commit);
		}
	}

}
