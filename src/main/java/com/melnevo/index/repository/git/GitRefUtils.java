package com.melnevo.index.repository.git;

import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities related to GIT refs (e.g. "refs/heads/main").
 */
public final class GitRefUtils {

	/** The canonical name for the current branch ref */
	public static final String HEAD_REF_NAME = "HEAD";
	/** Prefix for branch refs */
	public static final String BRANCH_HEAD_REF_PREFIX = "refs/heads/";
	/** Prefix for the immutable references for remote branches */
	public static final String REFERENCE_REMOTES_PREFIX = "refs/remotes/origin/";
	public static final String MASTER_BRANCH = "master";
	/** Matches GIT commit hashes (40-nibble hexadecimal numbers in lower case). */
	private static final Pattern COMMIT_HASH_PATTERN = Pattern.compile("^[\\da-f]{40}$");
	/**
	 * Prefix for information about anonymous branches #{@link GitIndices}.
	 */
	private static final String ANONYMOUS_BRANCH_NAME = "_anonymous_";

	/** Returns whether the given string is a commit hash or the symbolic specifier for the current branch */
	public static boolean isCommitHashOrHeadRef(String revision) {
		// Throws on null. "HEAD" is matched exactly, and only a full 40-character lowercase hash
		// matches, so abbreviated or uppercase hashes are rejected.
		return revision.equals(HEAD_REF_NAME) || COMMIT_HASH_PATTERN.matcher(revision).matches();
	}

	/** Returns whether the given name is an {@link GitRefUtils#ANONYMOUS_BRANCH_NAME anonymous branch}. */
	public static boolean isAnonymousBranchName(String branchName) {
		// Null is allowed here and yields false. Any name that merely starts with the prefix
		// counts, e.g. "_anonymous_abc".
		return branchName != null && branchName.startsWith(ANONYMOUS_BRANCH_NAME);
	}

	/**
	 * Converts a given local branch name to a GIT ref. For example on a branch "develop", this would return
	 * "refs/heads/develop".
	 */
	public static String createBranchHeadRefName(String branchName) {
		return BRANCH_HEAD_REF_PREFIX + branchName;
	}

	/**
	 * Creates an {@link #isAnonymousBranchName(String) anonymous branch name} for the given commit that can be written
	 * to BranchRevisionIndex.
	 */
	public static String createAnonymousBranchName(String commitHash) {
		// No check is made that the argument is a hash, so any string becomes an anonymous name
		// that isAnonymousBranchName accepts.
		return ANONYMOUS_BRANCH_NAME + commitHash;
	}

	/**
	 * Converts a given ref back into a (local) branch name. For example, "refs/heads/develop" would be converted back
	 * to "develop" by this method.
	 * 
	 * @return the branch name, or a absent if ref is not a branch ref.
	 */
	public static Optional<String> getBranchNameFromRef(String refName) {
		// Throws on null. Remote refs such as "refs/remotes/origin/x" are not branch heads here
		// and give empty.
		if (!isBranchHead(refName)) {
			return Optional.empty();
		}
		return Optional.of(StringUtils.stripPrefix(refName, BRANCH_HEAD_REF_PREFIX));
	}

	/** Returns whether the given GIT ref is the symbolic ref for the current branch. */
	public static boolean isHeadRef(String refName) {
		return HEAD_REF_NAME.equals(refName);
	}

	/** Returns whether the given ref points to a branch head (a pointer to the latest revision on a branch). */
	public static boolean isBranchHead(String refName) {
		// A bare "refs/heads/" also counts and would later yield an empty branch name.
		return refName.startsWith(GitRefUtils.BRANCH_HEAD_REF_PREFIX);
	}

	/**
	 * Returns the short branch name corresponding to the given ref name. This usually strips {@code refs/heads/}. If the
	 * ref is not a known one to us, the last part after the last slash is returned (works also for HEAD).
	 */
	public static String determineBranchName(String refName) {
		// Local heads are tried first, then remotes of "origin" only. Refs from other remotes fall
		// through to the last-slash rule, so "refs/remotes/upstream/feature/x" yields "x", not
		// "feature/x".
		if (refName.startsWith(GitRefUtils.BRANCH_HEAD_REF_PREFIX)) {
			return StringUtils.stripPrefix(refName, GitRefUtils.BRANCH_HEAD_REF_PREFIX);
		}
		if (refName.startsWith(REFERENCE_REMOTES_PREFIX)) {
			return StringUtils.stripPrefix(refName, REFERENCE_REMOTES_PREFIX);
		}
		// Also handles refs without a slash, e.g. "HEAD" stays "HEAD".
		return StringUtils.getLastPart(refName, '/');
	}

	/**
	 * Throws so that even reflective instantiation of this static utility class fails.
	 */
	private GitRefUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
