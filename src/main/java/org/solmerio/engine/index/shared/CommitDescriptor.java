package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Identifies a commit by the branch it lies on and its timestamp. Descriptors are ordered by timestamp first and
 * branch name second.
 */
@IndexValueClass(containedInBackup = true)
public class CommitDescriptor implements Serializable, Comparable<CommitDescriptor> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Name of the pseudo branch of descriptors that do not belong to any branch. */
	private static final String UNBRANCHED_BRANCH_NAME = "";

	/** Separator between branch name and timestamp in the string representation. */
	private static final char SEPARATOR = ':';

	/** The string that stands for the latest commit instead of a timestamp. */
	private static final String HEAD = "HEAD";

	/** Orders descriptors by their timestamp only. */
	public static final Comparator<CommitDescriptor> BY_TIMESTAMP_COMPARATOR = Comparator
			.comparingLong(CommitDescriptor::getTimestamp);

	/** The name of the branch. */
	@JsonProperty("branchName")
	private final String branchName;

	/** The timestamp of the commit; {@link Long#MAX_VALUE} for the head of the branch. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public CommitDescriptor(@JsonProperty("branchName") String branchName, @JsonProperty("timestamp") long timestamp) {
		this.branchName = Objects.requireNonNull(branchName, "branch name");
		this.timestamp = timestamp;
	}

	/** Copy constructor: takes over only branch name and timestamp of the given descriptor. */
	public CommitDescriptor(CommitDescriptor other) {
		this(other.branchName, other.timestamp);
	}

	/** Returns the name of the branch. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns a descriptor for the head (latest commit) of the given branch. */
	public static CommitDescriptor latestOnBranch(String branchName) {
		return new CommitDescriptor(branchName, Long.MAX_VALUE);
	}

	/** Returns the descriptor before all commits of the given branch. */
	public static CommitDescriptor branchRoot(String branchName) {
		return new CommitDescriptor(branchName, 0);
	}

	/** Returns a descriptor for the given timestamp that belongs to no branch. */
	public static CommitDescriptor createUnbranchedDescriptor(long timestamp) {
		return new CommitDescriptor(UNBRANCHED_BRANCH_NAME, timestamp);
	}

	/** Returns the later of both descriptors (by {@link #compareTo(CommitDescriptor)}). */
	public static CommitDescriptor max(CommitDescriptor first, CommitDescriptor second) {
		if (first.compareTo(second) >= 0) {
			return first;
		}
		return second;
	}

	/** Whether this descriptor belongs to no branch. */
	@JsonIgnore
	public boolean isUnbranched() {
		return UNBRANCHED_BRANCH_NAME.equals(branchName);
	}

	/** Whether this descriptor denotes the head of its branch. */
	@JsonIgnore
	public boolean isHead() {
		return timestamp == Long.MAX_VALUE;
	}

	/** Whether this descriptor denotes the head of its branch. */
	@JsonIgnore
	public boolean isHeadCommit() {
		return isHead();
	}

	/** Whether this commit lies on one of the given branches. */
	public boolean isOnAnyBranch(Set<String> branchNames) {
		return branchNames.contains(branchName);
	}

	/** Returns an unresolved descriptor that identifies exactly this commit. */
	public UnresolvedCommitDescriptor toUnresolvedCommitDescriptor() {
		return new UnresolvedCommitDescriptor(this);
	}

	/** Whether this commit lies on the given branch. */
	public boolean isOnBranch(String branchName) {
		return this.branchName.equals(branchName);
	}

	/** Whether this commit lies on the same branch as the given one. */
	public boolean isOnSameBranchAs(CommitDescriptor other) {
		return branchName.equals(other.branchName);
	}

	/** Whether this commit is strictly older than the given one (timestamps only). */
	public boolean isBefore(CommitDescriptor other) {
		return timestamp < other.timestamp;
	}

	/** Whether this commit is strictly newer than the given one (timestamps only). */
	public boolean isAfter(CommitDescriptor other) {
		return timestamp > other.timestamp;
	}

	/** Returns a descriptor on the same branch with the given timestamp. */
	public CommitDescriptor withTimestamp(long timestamp) {
		return new CommitDescriptor(branchName, timestamp);
	}

	/** Returns a descriptor on the same branch with the given timestamp. */
	public CommitDescriptor cloneWithTimestamp(long timestamp) {
		return withTimestamp(timestamp);
	}

	/** Returns a descriptor on the same branch, one millisecond earlier. */
	public CommitDescriptor cloneWithDecrementedTimestamp() {
		return withTimestamp(timestamp - 1);
	}

	/** Returns a descriptor on the same branch, one millisecond later. */
	public CommitDescriptor cloneWithIncrementedTimestamp() {
		return withTimestamp(timestamp + 1);
	}

	/** Returns the key that orders by branch first: the branch name's UTF-8 bytes followed by 8 timestamp bytes. */
	public byte[] toBranchTimestampKey() {
		byte[] branch = branchName.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(branch.length + Long.BYTES).put(branch).putLong(timestamp).array();
	}

	/** Returns the key that orders by time first: 8 timestamp bytes followed by the branch name's UTF-8 bytes. */
	public byte[] toTimestampBranchKey() {
		byte[] branch = branchName.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(Long.BYTES + branch.length).putLong(timestamp).put(branch).array();
	}

	/** Reads a key written by {@link #toBranchTimestampKey()}. */
	public static CommitDescriptor fromBranchTimestampKey(byte[] key) {
		int branchLength = key.length - Long.BYTES;
		String branch = new String(key, 0, branchLength, StandardCharsets.UTF_8);
		return new CommitDescriptor(branch, ByteBuffer.wrap(key, branchLength, Long.BYTES).getLong());
	}

	/** Reads a key written by {@link #toTimestampBranchKey()}. */
	public static CommitDescriptor fromTimestampBranchKey(byte[] key) {
		long timestamp = ByteBuffer.wrap(key, 0, Long.BYTES).getLong();
		return new CommitDescriptor(new String(Arrays.copyOfRange(key, Long.BYTES, key.length), StandardCharsets.UTF_8),
				timestamp);
	}

	/** Returns the form services take as commit parameter: {@code branch:timestamp} or {@code branch:HEAD}. */
	public String toServiceCallFormat() {
		return branchName + SEPARATOR + (isHead() ? HEAD : String.valueOf(timestamp));
	}

	/**
	 * Parses the form written by {@link #toServiceCallFormat()}. The branch name may itself contain colons; the part
	 * after the last colon is the timestamp.
	 *
	 * @throws IllegalArgumentException
	 *             if the string has no branch part or no valid timestamp.
	 */
	public static CommitDescriptor fromStringRepresentation(String representation) {
		int index = representation.lastIndexOf(SEPARATOR);
		if (index < 0) {
			throw new IllegalArgumentException(
					"The given string '" + representation + "' is not of the form branch:timestamp");
		}
		String timestampString = representation.substring(index + 1);
		if (HEAD.equals(timestampString)) {
			return latestOnBranch(representation.substring(0, index));
		}
		try {
			return new CommitDescriptor(representation.substring(0, index), Long.parseLong(timestampString));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid timestamp in commit '" + representation + "'", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(CommitDescriptor other) {
		int result = Long.compare(timestamp, other.timestamp);
		if (result != 0) {
			return result;
		}
		return branchName.compareTo(other.branchName);
	}

	/** Equal are descriptors with the same branch and timestamp, whatever their subclass. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof CommitDescriptor other && timestamp == other.timestamp
				&& branchName.equals(other.branchName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return 31 * branchName.hashCode() + Long.hashCode(timestamp);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return toServiceCallFormat();
	}
}
