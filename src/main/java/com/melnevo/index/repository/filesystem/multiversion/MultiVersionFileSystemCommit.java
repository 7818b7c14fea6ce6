package com.melnevo.index.repository.filesystem.multiversion;

import org.solmerio.engine.index.shared.RepositoryException;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/** A commit in a {@link MultiVersionFileSystemRepositoryConnector} */
public class MultiVersionFileSystemCommit implements Comparable<MultiVersionFileSystemCommit> {

	/**
	 * Captures the branch name (group(1), optional) and timestamp (group(2)) of a single revision. The structure is
	 * "[<branch>{@code .|_|:}]<timestamp>". The remainder of the string is matched with {@link Matcher#find()}. The
	 * first match should be the revision passed into the constructor.
	 */
	private static final Pattern SINGLE_REVISION_PATTERN = Pattern.compile("(?:([-a-zA-Z0-9#]+)[_:.])?(\\d+)");

	/**
	 * Captures a set of revisions. The format is one or more times the single revision format with underscores (_) as
	 * separators. The first revision will be interpreted as the primary revision (of the current commit), while other
	 * revisions will be interpreted as merge parents.
	 */
	private static final Pattern REVISION_DIRECTORY_PATTERN =
			Pattern.compile(SINGLE_REVISION_PATTERN + "(_" + SINGLE_REVISION_PATTERN + ")*");

	/** The name of the directory containing this commit. */
	private final String directoryName;

	/** The branch name of this commit. */
	private final String branchName;

	/** The commit timestamp */
	private final long timestamp;

	/** The custom commit message, or NULL */
	private final String customCommitMessage;

	/**
	 * The commits that were merged into this one. A commit directory can have multiple revisions in its name
	 * separated by underscores. These are additional, merged in revisions.
	 */
	private final PairList<String, Long> additionalParentCommits = new PairList<>();

	/**
	 * See {@link #MultiVersionFileSystemCommit(String, String, String)}, sets a null custom commit message.
	 */
	public MultiVersionFileSystemCommit(String directoryName, String defaultBranchName)
			throws RepositoryException {
		// A null message makes getCommitMessage return just the revision.
		this(directoryName, defaultBranchName, null);
	}

	/**
	 * Parses a directory name. Revision directory names consist of one or more revisions, separated by underscores.
	 * Each revision is formatted in one of the following ways:
	 * <ul>
	 * <li>a pure timestamp, e.g., <code>1800</code></li>.
	 * <li>with branch, e.g., <code>master:1800</code>. Supported separators are <code>.</code>, <code>_</code> and
	 * <code>:</code>.</li>
	 * <li>multiple revisions with branches,<code>master:1800_feature:1700_feature2:1900</code></li>
	 * </ul>
	 *
	 * @param customCommitMessage
	 *            a custom commit message to attach to the commit.
	 */
	public MultiVersionFileSystemCommit(String directoryName, String defaultBranchName,
			String customCommitMessage) throws RepositoryException {
		this.directoryName = directoryName;
		this.customCommitMessage = customCommitMessage;

		// Full-string validation comes first; the find() loop below would otherwise skip over
		// invalid characters without noticing.
		if (!REVISION_DIRECTORY_PATTERN.matcher(directoryName).matches()) {
			throw new RepositoryException(
					"Invalid revision directory: " + directoryName + "! Must match " + REVISION_DIRECTORY_PATTERN.pattern());
		}

		// find() scans left to right, so the first match is the primary revision and every later
		// match is a merge parent.
		Matcher matcher = SINGLE_REVISION_PATTERN.matcher(directoryName);
		// Cannot fail after the matches() check above, so group(1) and group(2) are set.
		matcher.find();
		branchName = extractBranchName(matcher, defaultBranchName);
		timestamp = extractTimestamp(matcher);

		// For "master:1800_feature:1700" the second find yields parent ("feature", 1700).
		while (matcher.find()) {
			additionalParentCommits.add(extractBranchName(matcher, defaultBranchName), extractTimestamp(matcher));
		}
	}

	/** Returns the branch name from the given match. */
	private static String extractBranchName(Matcher matcher, String defaultBranchName) {
		String branchPart = matcher.group(1);
		// A pure timestamp such as "1800" has no group(1), so it takes the default branch.
		if (branchPart == null) {
			return defaultBranchName;
		}
		return branchPart;
	}

	/** Returns the timestamp from the given match. */
	private static Long extractTimestamp(Matcher matcher) {
		// The pattern guarantees digits only, but a digit run beyond the long range, e.g. 20
		// digits, throws NumberFormatException.
		return Long.parseLong(matcher.group(2));
	}

	/** Returns the name of the directory containing this commit. */
	public String getDirectoryName() {
		return directoryName;
	}

	/**
	 * Returns the name of the branch. The default branch name if not overwritten.
	 */
	public String getBranchName() {
		return branchName;
	}

	/** Returns timestamp of this commit. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns further commits merged into this one. */
	public PairList<String, Long> getAdditionalParentCommits() {
		return additionalParentCommits;
	}

	@Override
	public int compareTo(MultiVersionFileSystemCommit other) {
		// Only the timestamp is compared, so commits on different branches with equal timestamps
		// compare as 0 even though equals is false.
		return Long.compare(getTimestamp(), other.getTimestamp());
	}

	/**
	 * Returns <code>$branch:$timestamp</code> and the custom commit message (if set).
	 */
	public String getCommitMessage() {
		String commitMessage = getRevision();
		if (customCommitMessage != null) {
			commitMessage += " " + customCommitMessage;
		}
		return commitMessage;
	}

	/**
	 * Returns <code>$branch:$timestamp</code>
	 */
	public String getRevision() {
		return branchName + ":" + timestamp;
	}

	@Override
	public String toString() {
		// Appends the parent list, e.g. "master:1800" followed by the PairList's text.
		return getCommitMessage() + additionalParentCommits;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MultiVersionFileSystemCommit)) {
			return false;
		}
		MultiVersionFileSystemCommit other = (MultiVersionFileSystemCommit) obj;
		// directoryName, message and parents are ignored, so "1800" and "default:1800" are equal
		// when the default branch is "default".
		return branchName.equals(other.branchName) && timestamp == other.timestamp;
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	/** Returns the commit descriptor for the branch and timestamp of this commit. */
	public CommitDescriptor toCommitDescriptor() {
		return new CommitDescriptor(branchName, timestamp);
	}

}
