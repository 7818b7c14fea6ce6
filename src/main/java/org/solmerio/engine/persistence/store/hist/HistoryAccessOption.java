package org.solmerio.engine.persistence.store.hist;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Describes at which point of its history a branched store is accessed: reading the head of a branch or the state at a
 * timestamp, optionally writing at a timestamp (write mode reads the head). The unbranched history uses the empty
 * branch name; it is the root below all branches.
 */
public final class HistoryAccessOption implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Branch name of the unbranched history. */
	public static final String UNBRANCHED = "";

	/** The branch. */
	private final String branchName;

	/** The timestamp read at, or written at in write mode; {@link Long#MAX_VALUE} for reading the head. */
	private final long timestamp;

	/** Whether the head of the branch is read. */
	private final boolean readHead;

	/** Whether writes happen at {@link #timestamp}. */
	private final boolean writeMode;

	/** The parent commit (branch and timestamp) of the written commit, if given explicitly. */
	private @Nullable Pair<String, Long> explicitParentCommit;

	private HistoryAccessOption(String branchName, long timestamp, boolean readHead, boolean writeMode) {
		this.branchName = Objects.requireNonNull(branchName);
		this.timestamp = timestamp;
		this.readHead = readHead;
		this.writeMode = writeMode;
	}

	/** Reads the head of the branch. */
	public static HistoryAccessOption readHead(String branchName) {
		return new HistoryAccessOption(branchName, Long.MAX_VALUE, true, false);
	}

	/** Reads the head of the unbranched history. */
	public static HistoryAccessOption readHeadUnbranched() {
		return readHead(UNBRANCHED);
	}

	/** Reads the state of the branch at the timestamp. */
	public static HistoryAccessOption readTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, timestamp, false, false);
	}

	/** Reads the state of the unbranched history at the timestamp. */
	public static HistoryAccessOption readTimestampUnbranched(long timestamp) {
		return readTimestamp(UNBRANCHED, timestamp);
	}

	/** Reads the state at the commit; a head commit reads the head of its branch. */
	public static HistoryAccessOption readCommit(CommitDescriptor commit) {
		if (commit.isHeadCommit()) {
			return readHead(commit.getBranchName());
		}
		return readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/** Reads the head of the branch and writes at the timestamp. */
	public static HistoryAccessOption readHeadWriteTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, timestamp, true, true);
	}

	/** Reads the head of the unbranched history and writes at the timestamp. */
	public static HistoryAccessOption readHeadWriteTimestampUnbranched(long timestamp) {
		return readHeadWriteTimestamp(UNBRANCHED, timestamp);
	}

	/** Returns an option of the same kind for the unbranched history. */
	public HistoryAccessOption cloneToUnbranchedAccessOption() {
		HistoryAccessOption clone = new HistoryAccessOption(UNBRANCHED, timestamp, readHead, writeMode);
		clone.explicitParentCommit = explicitParentCommit;
		return clone;
	}

	/** Returns an option of the same kind for the given branch and timestamp. */
	public HistoryAccessOption cloneWithNewTimestamp(String newBranchName, long newTimestamp) {
		HistoryAccessOption clone = new HistoryAccessOption(newBranchName, newTimestamp, readHead, writeMode);
		clone.explicitParentCommit = explicitParentCommit;
		return clone;
	}

	/**
	 * Returns the view of the store described by this option: the store itself if its entry is not branched, else
	 * the view of its branching layer.
	 */
	public IStore createStore(IStore rawStore, SchemaEntry schemaEntry) throws StorageException {
		if (!schemaEntry.isHistorized()) {
			return rawStore;
		}
		return IBranchingLayer.create(rawStore, schemaEntry).openStore(this);
	}

	/** Sets the parent of the commit written in write mode, e.g. a commit on another branch. */
	public void setExplicitParentCommit(String parentBranchName, long parentTimestamp) {
		explicitParentCommit = new Pair<>(parentBranchName, parentTimestamp);
	}

	/** Returns the explicitly set parent commit (branch and timestamp), or {@code null}. */
	public @Nullable Pair<String, Long> getExplicitParentCommit() {
		return explicitParentCommit;
	}

	/** Returns the branch name ({@link #UNBRANCHED} for the unbranched history). */
	public String getBranchName() {
		return branchName;
	}

	/**
	 * Returns the timestamp read at, or written at in write mode; {@link Long#MAX_VALUE} when reading the head without
	 * writing.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the timestamp read at; {@link Long#MAX_VALUE} when reading the head. */
	public long getTimestampOrMax() {
		if (readHead) {
			return Long.MAX_VALUE;
		}
		return timestamp;
	}

	/** Returns the timestamp read at; the current time when reading the head. */
	public long getTimestampOrNow() {
		if (readHead) {
			return System.currentTimeMillis();
		}
		return timestamp;
	}

	/** Whether the head of the branch is read. */
	public boolean isReadHead() {
		return readHead;
	}

	/** Whether writes happen at the timestamp. */
	public boolean isWriteMode() {
		return writeMode;
	}

	/** Whether this accesses the unbranched history. */
	public boolean isUnbranched() {
		return UNBRANCHED.equals(branchName);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof HistoryAccessOption option && option.branchName.equals(branchName)
				&& option.timestamp == timestamp && option.readHead == readHead && option.writeMode == writeMode
				&& Objects.equals(option.explicitParentCommit, explicitParentCommit);
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp, readHead, writeMode, explicitParentCommit);
	}

	@Override
	public String toString() {
		String read = readHead ? "head" : String.valueOf(timestamp);
		String write = writeMode ? ", write at " + timestamp : "";
		return "[" + branchName + ": read " + read + write + "]";
	}
}
