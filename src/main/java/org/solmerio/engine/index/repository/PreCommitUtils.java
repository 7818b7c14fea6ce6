package org.solmerio.engine.index.repository;

import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;

/** Utility methods for pre-commit jobs. */
public class PreCommitUtils {

	/** Branch prefix that indicates that a commit is a pre-commit state. */
	public static final String PRECOMMIT_BRANCH_PREFIX = "__precommit__";

	/** Alias that is used for the precommit branch. */
	public static final String PRECOMMIT_BRANCH_ALIAS = "My precommit branch";

	/**
	 * Repository identifier for the repository a precommit belongs to.
	 */
	public static final String PRECOMMIT_REPOSITORY_IDENTIFIER = PRECOMMIT_BRANCH_PREFIX;

	/** Name of the trigger used for change retrieval from precommit data. */
	public static final String PRE_COMMIT_UPLOAD_CHANGE_RETRIEVER_TRIGGER_NAME = "PreCommitUploadChangeRetriever";

	/**
	 * Checks if branch name is a pre-commit branch.
	 */
	public static boolean isPrecommitBranch(String branch) {
		// This is a plain prefix test. Any branch starting with "__precommit__" counts, including
		// the bare prefix. A null branch throws a NullPointerException.
		return branch.startsWith(PRECOMMIT_BRANCH_PREFIX);
	}

	/** Checks if the branch of {@link CommitDescriptor} indicates a pre-commit. */
	public static boolean isPrecommitCommit(CommitDescriptor commit) {
		return isPrecommitBranch(commit.getBranchName());
	}

	/** Checks if the scheduling commit of {@link  JobDescriptor} indicates a pre-commit. */
	public static boolean isPrecommitJob(JobDescriptor job) {
		// The decision rests solely on the branch of the job's scheduling commit.
		return isPrecommitCommit(job.getSchedulingCommit());
	}

	/** Creates the branch name for a user-specific pre-commit branch. */
	public static String createPrecommitBranchName(String username) {
		// The username is appended unchanged, so the result always passes isPrecommitBranch. For
		// example, "user1" becomes "__precommit__user1".
		return PRECOMMIT_BRANCH_PREFIX + username;
	}

	/** Same as {@link #isPrecommitBranch(String)}. */
	public static boolean isPreCommitBranch(String branch) {
		return isPrecommitBranch(branch);
	}

	/** Same as {@link #isPrecommitBranch(String)}. */
	public static boolean isPrecommitBranchName(String branch) {
		return isPrecommitBranch(branch);
	}

	/** Same as {@link #isPrecommitCommit(CommitDescriptor)}. */
	public static boolean isPreCommitBranch(CommitDescriptor commit) {
		return isPrecommitCommit(commit);
	}

	/** Returns the name of the user owning the given pre-commit branch (see {@link #createPrecommitBranchName}). */
	public static String extractPrecommitUserName(String branch) {
		return StringUtils.stripPrefix(branch, PRECOMMIT_BRANCH_PREFIX);
	}

	/** Same as {@link #extractPrecommitUserName(String)}. */
	public static String extractPreCommitUserName(String branch) {
		return extractPrecommitUserName(branch);
	}

	/** Returns the name of the user owning the pre-commit branch of the given commit. */
	public static String extractUserName(CommitDescriptor commit) {
		return extractPrecommitUserName(commit.getBranchName());
	}

	/** Checks if the name of the change retriever indicates a pre-commit. */
	public static boolean isPrecommitChangeRetriever(String triggerName) {
		// This is an exact, case-sensitive match. Calling equals on the constant makes a null
		// trigger name return false.
		return PRE_COMMIT_UPLOAD_CHANGE_RETRIEVER_TRIGGER_NAME.equals(triggerName);
	}

}
