package com.melnevo.index.repository.git.gerrit;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;

import com.melnevo.index.merge_request.voting.VotingException;

/**
 * Gerrit-specific reasons to skip a vote.
 */
public class GerritVotingSkippedException extends VotingException.Skipped {

	private static final long serialVersionUID = 1L;

	private GerritVotingSkippedException(String comment, Reason reason, @Nullable CommitDescriptor commit) {
		super(comment, reason, commit);
	}

	/** The commit is not on the branch of a Gerrit patch set. */
	public static GerritVotingSkippedException notAGerritBranch(CommitDescriptor commit) {
		return new GerritVotingSkippedException(
				"Branch '" + commit.getBranchName() + "' does not belong to a Gerrit patch set.",
				Reason.GERRIT_SPECIFIC_NOT_A_GERRIT_BRANCH, commit);
	}

	/** The change is merged or abandoned. */
	public static GerritVotingSkippedException mergedOrAbandoned(CommitDescriptor commit, GerritPatchSetInfo patchSet,
			String status) {
		return new GerritVotingSkippedException("Gerrit " + patchSet + " is " + status.toLowerCase() + ".",
				Reason.GERRIT_SPECIFIC_MERGED_OR_ABANDONED, commit);
	}

	/** The patch set changed no code and there is nothing to comment. */
	public static GerritVotingSkippedException emptyCommitAndNoComments(CommitDescriptor commit) {
		return new GerritVotingSkippedException("The patch set changes no analyzed code and there are no comments.",
				Reason.GERRIT_SPECIFIC_EMPTY_COMMIT_AND_NO_COMMENTS, commit);
	}

	/** The patch set changes no file that is included for voting. */
	public static GerritVotingSkippedException changeDoesNotAffectIncludedFiles(CommitDescriptor commit) {
		return new GerritVotingSkippedException("The patch set changes no file that is included for voting.",
				Reason.GERRIT_SPECIFIC_CHANGE_DOES_NOT_AFFECT_INCLUDED_FILES, commit);
	}
}
