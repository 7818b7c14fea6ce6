package com.melnevo.index.repository;

import org.solmerio.engine.persistence.rollback.ICommitRollbackableIndex;
import java.util.UUID;
import java.util.SequencedSet;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * The repository log of a project: for each commit the {@link RepositoryLogEntry}s of the connectors that contributed
 * to it, aggregated as {@link RepositoryLogEntryAggregate}. Keys are the commits' timestamps (big-endian, so they are
 * ordered by time) followed by their branch names.
 */
@Index(name = RepositoryLogIndex.INDEX_NAME, options = { EStorageOption.COMMIT_ISOLATED },
		valueClasses = RepositoryLogEntryAggregate.class)
public class RepositoryLogIndex extends IndexBase implements IProjectIndex, ICommitRollbackableIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "repository-log";

	/** Constructor. */
	public RepositoryLogIndex(IStore store) {
		super(store);
	}

	/** Returns the log entries of the commit, or null if there are none. */
	public @Nullable RepositoryLogEntryAggregate getEntry(CommitDescriptor commit) throws StorageException {
		return StorageUtils.deserialize(store.get(createKey(commit)));
	}

	/** Returns the log entries of the commits, in the same order, null for commits without entries. */
	public List<@Nullable RepositoryLogEntryAggregate> getEntries(List<CommitDescriptor> commits)
			throws StorageException {
		List<byte[]> keys = new ArrayList<>(commits.size());
		for (CommitDescriptor commit : commits) {
			keys.add(createKey(commit));
		}
		return StorageUtils.deserializeValues(store.get(keys));
	}

	/** Stores the entry for its commit, replacing a former entry of the same connector. */
	public void setEntry(RepositoryLogEntry entry) throws StorageException {
		store.performWithLock(() -> {
			RepositoryLogEntryAggregate aggregate = getEntry(entry.getCommit());
			if (aggregate == null) {
				aggregate = new RepositoryLogEntryAggregate(entry.getCommit(), List.of(entry));
			} else {
				aggregate = aggregate.withEntry(entry);
			}
			store.put(createKey(entry.getCommit()), StorageUtils.serialize(aggregate));
		});
	}

	/** Returns the timestamp of the newest commit in the log, or -1 if the log is empty. */
	public long getNewestTimestamp() throws StorageException {
		long[] newest = { -1 };
		store.scanKeys(new byte[0], (key, value) -> newest[0] = Math.max(newest[0], ByteBuffer.wrap(key).getLong()));
		return newest[0];
	}

	/** Returns the timestamp of the oldest commit in the log, or -1 if the log is empty. */
	public long getOldestTimestamp() throws StorageException {
		long[] oldest = { -1 };
		store.scanKeys(new byte[0], (key, value) -> {
			long timestamp = ByteBuffer.wrap(key).getLong();
			if (oldest[0] == -1 || timestamp < oldest[0]) {
				oldest[0] = timestamp;
			}
		});
		return oldest[0];
	}

	/** Returns the log entries of the commits from the start to the end timestamp (both inclusive), oldest first. */
	public List<RepositoryLogEntryAggregate> getEntries(long startTimestamp, long endTimestamp)
			throws StorageException {
		return getEntriesInTimeRange(startTimestamp, endTimestamp);
	}

	/** Returns the log entries of the commits from the start to the end timestamp (both inclusive), oldest first. */
	public List<RepositoryLogEntryAggregate> getEntriesInTimeRange(long startTimestamp, long endTimestamp)
			throws StorageException {
		List<byte[]> values = new ArrayList<>();
		store.scan(ByteBuffer.allocate(Long.BYTES).putLong(Math.max(0, startTimestamp)).array(), null,
				(key, value) -> {
					if (ByteBuffer.wrap(key).getLong() <= endTimestamp) {
						values.add(value);
					}
				});
		return StorageUtils.deserializeValues(values);
	}

	/** Returns the key of the commit. */
	private static byte[] createKey(CommitDescriptor commit) {
		byte[] branch = commit.getBranchName().getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(Long.BYTES + branch.length).putLong(commit.getTimestamp()).put(branch)
				.array();
	}

	/** Removes the entries of the rolled back commits. */
	@Override
	public void performRollback(SequencedSet<CommitDescriptor> commits, UUID rollbackId) throws StorageException {
		for (CommitDescriptor commit : commits) {
			store.remove(createKey(commit));
		}
	}
}
