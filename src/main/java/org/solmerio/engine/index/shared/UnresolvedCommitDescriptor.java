package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Identifies a commit on a branch in a repository in a specific commit. The commit identified by this might be
 * resolved on-the-fly, depending on configuration (see parameters). The ambiguity this introduces is resolved by
 * resolving this to a {@link CommitDescriptor} that represents a much more specific commit.
 * 
 */
@IndexValueClass
public final class UnresolvedCommitDescriptor implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1;

	/** Pattern for a string representation of the commit descriptor. */

	public static final Pattern COMMIT_DESCRIPTOR_STRING_PATTERN = Pattern
			.compile("^(?:(.+):)?(HEAD|\\d+)(?:p(\\d+))?(e)?$");

	/** The default instance that identifies HEAD with no branch specification. */
	public static final UnresolvedCommitDescriptor DEFAULT_HEAD = new UnresolvedCommitDescriptor(null, Long.MAX_VALUE);

	/** A header to be used in documentation string when using the descriptor as parameter */
	public static final String UNRESOLVE_COMMIT_PARAMETER_DESCRIPTOR = " This parameter can be used to pass a timestamp giving "
			+ "the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. "
			+ "This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the default branch). "
			+ "You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would "
			+ "resolve to the parent of the immediate parent and so on. In merge commits, the parent resolution considers only the first parent. You can append \"e\" to include the potential external report uploads "
			+ "of the commit. A parameter value that uses all features would be \"master:1601637680000p1e\"";

	/**
	 * A branch name (or null for the default branch).
	 */
	private final String branchName;

	/**
	 * The timestamp of the commit (system wide really) we should resolve to.
	 */
	private final long timestamp;

	/**
	 * Index of the parent to resolve to: 0 is the commit itself, 1 its immediate (first) parent, and so on.
	 */
	private final int parentIndex;

	/**
	 * Indicates whether external uploads of the commit should be included
	 */
	private final boolean includeExternalUploads;

	/** Creates a commit descriptor identifying the given commit. */
	public UnresolvedCommitDescriptor(CommitDescriptor commitDescriptor) {
		this(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp(), 0);
	}

	/** Creates a commit descriptor identifying the given timestamp. */
	public UnresolvedCommitDescriptor(String branchName, long timestamp) {
		this(branchName, timestamp, 0);
	}

	/** Creates a commit descriptor identifying the given timestamp. */
	public UnresolvedCommitDescriptor(String branchName, long timestamp, int parentIndex) {
		this(branchName, timestamp, parentIndex, false);
	}

	/** Creates a commit descriptor identifying the given timestamp. */
	public UnresolvedCommitDescriptor(String branchName, long timestamp, int parentIndex,
			boolean includeExternalUploads) {
		// Zero is allowed here and means the commit itself.
		Preconditions.checkArgument(parentIndex >= 0, "Parent index %d must be positive!", parentIndex);
		this.branchName = branchName;
		this.timestamp = timestamp;
		this.parentIndex = parentIndex;
		this.includeExternalUploads = includeExternalUploads;
	}

	/**
	 * Get the branch name. May be null for the default branch.
	 */
	public @Nullable String getBranchName() {
		return branchName;
	}

	/**
	 * Get the timestamp we should be using.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Get the index of the parent to resolve to. If it is 0, the commit itself is meant; if it is n > 0, the n-th
	 * parent following first parents only.
	 */
	public int getParentIndex() {
		return parentIndex;
	}

	/**
	 * Whether this is on the default branch at HEAD. True if {@link #branchName} is null and {@link #timestamp} is
	 * Long.MAX_VALUE .
	 */
	public boolean isDefaultAtHead() {
		// Only the combination of no branch and HEAD counts; an explicit branch at HEAD does not.
		return branchName == null && timestamp == Long.MAX_VALUE;
	}

	/** Whether this identifies the HEAD (most recent commit) of its branch. */
	public boolean isHead() {
		return timestamp == Long.MAX_VALUE;
	}

	/** Returns a descriptor identifying the same point in time on the given branch. */
	public UnresolvedCommitDescriptor withBranch(String branchName) {
		return new UnresolvedCommitDescriptor(branchName, timestamp, parentIndex, includeExternalUploads);
	}

	/**
	 * Whether external uploads of the commit should be included
	 */
	public boolean isIncludeExternalUploads() {
		return includeExternalUploads;
	}

	/** {@inheritDoc} */
	@JsonValue
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		if (branchName != null) {
			result.append(branchName);
			result.append(":");
		}
		// Long.MAX_VALUE is written as "HEAD" so getInstance reads back the same value.
		if (timestamp == Long.MAX_VALUE) {
			result.append("HEAD");
		} else {
			result.append(timestamp);
		}

		// Index 0 and a false flag are left out, so the output parses back to an equal descriptor.
		if (parentIndex > 0) {
			result.append("p").append(parentIndex);
		}

		if (includeExternalUploads) {
			result.append("e");
		}

		return result.toString();
	}

	/**
	 * Parses a commit descriptor from the given string. If the string is null (meaning it was not set), this will be
	 * interpreted as the default HEAD value, i.e. this will return {@link #DEFAULT_HEAD}.
	 * 
	 * @throws IllegalArgumentException
	 *             if the string cannot be parsed.
	 */
	@JsonCreator
	public static @Nullable UnresolvedCommitDescriptor getInstance(String descriptorString) {
		// A missing value means the default branch at HEAD, never null.
		if (descriptorString == null) {
			return DEFAULT_HEAD;
		}

		// Optional branch prefix, timestamp or HEAD, optional parent index and optional external uploads flag
		Matcher matcher = COMMIT_DESCRIPTOR_STRING_PATTERN.matcher(descriptorString);
		if (!matcher.matches()) {
			throw new IllegalArgumentException(
					String.format("The given string '%s' is not a valid commit descriptor", descriptorString));
		}

		String branchName = matcher.group(1);
		String timestampString = matcher.group(2);
		String parentString = matcher.group(3);
		String externalIncludedString = matcher.group(4);

		// HEAD is stored as Long.MAX_VALUE, which toString and isDefaultAtHead map back to "HEAD".
		long timestamp = parseTimestamp(timestampString, descriptorString);
		// A missing 'p' part means the commit itself, index 0; a digit run too large for an int
		// throws NumberFormatException.
		int parentIndex = Optional.ofNullable(parentString).map(Integer::parseInt).orElse(0);
		boolean includeExternalUploads = externalIncludedString != null;

		return new UnresolvedCommitDescriptor(branchName, timestamp, parentIndex, includeExternalUploads);
	}

	/** Parses and validates the timestamp. Either the special HEAD value, or a positive timestamp. */
	private static long parseTimestamp(String timestampString, String descriptorString) {
		if ("HEAD".equals(timestampString)) {
			return Long.MAX_VALUE;
		}

		// Digits beyond the long range throw NumberFormatException; zero is rejected below, so
		// only positive times or HEAD pass.
		long timestamp = Long.parseLong(timestampString);
		if (timestamp <= 0) {
			throw new IllegalArgumentException("Timestamp must be positive: " + descriptorString);
		}

		return timestamp;
	}

	/**
	 * Create a descriptor for the given branch pointing to the HEAD.
	 */
	public static UnresolvedCommitDescriptor latestOnBranch(String branchName) {
		// Long.MAX_VALUE marks HEAD, the latest commit on the branch.
		return new UnresolvedCommitDescriptor(branchName, Long.MAX_VALUE);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		UnresolvedCommitDescriptor that = (UnresolvedCommitDescriptor) o;
		// Branch names compare case-sensitively here, unlike repository names in
		// MergeRequestIdentifier.
		return timestamp == that.timestamp && parentIndex == that.parentIndex
				&& Objects.equals(branchName, that.branchName)
				&& includeExternalUploads == that.includeExternalUploads;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp, parentIndex, includeExternalUploads);
	}
}
