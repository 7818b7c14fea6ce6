package com.melnevo.core.runtime.impl.rollback;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Indexes the postponed rollback.
 * 
 */
@Index(name = PostponedRollbackIndex.INDEX_NAME,

		options = EStorageOption.COMPRESSED,

		valueClasses = { PostponedRollbackIndex.PostponedRollback.class })
public class PostponedRollbackIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** Name of the directory with actual data. */
	public static final String INDEX_NAME = "postponed-rollbacks";

	/** The key for the count of currently stored entries. */
	private static final String COUNT_KEY = "##count##";

	/** Creates a new index based on the given store. */
	public PostponedRollbackIndex(IStore store) {
		super(store);
	}

	/** Returns the number of entries in this index. */
	public int getEntryCount() throws StorageException {
		// A missing count key means nothing has been inserted yet. The count is stored as an int
		// byte array.
		byte[] value = store.getWithString(COUNT_KEY);
		if (value == null) {
			return 0;
		}
		return ByteArrayUtils.byteArrayToInt(value);
	}

	/** Persists the given postponed rollback. */
	public void insertPostponedRollback(String reason, List<CommitDescriptor> rollbackCommits) throws StorageException {
		// Sorting by timestamp first lets the duplicate check compare lists by equality,
		// regardless of the order the caller passed in.
		rollbackCommits = CollectionUtils.sort(rollbackCommits, CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		// Re-inserting the same reason with the same commits is a no-op, so the count is not
		// raised twice.
		if (isAlreadyContained(reason, rollbackCommits)) {
			return;
		}
		String id = UUID.randomUUID().toString();
		// The entry is written before the count under the lock, so while the lock is not held the
		// count can briefly trail the stored entries.
		store.putWithString(id,
				StorageUtils.serialize(new PostponedRollback(id, DateTimeUtils.millisNow(), reason, rollbackCommits)));

		// This has to be concurrency-proof, so we lock while retrieving the latest
		// count
		store.performWithLock(() -> {
			store.putWithString(COUNT_KEY, ByteArrayUtils.intToByteArray(1 + getEntryCount()));
		});
	}

	/** Returns true iff a postponed rollback with the given reason and commits already exist. */
	private boolean isAlreadyContained(String reason, List<CommitDescriptor> rollbackCommits) throws StorageException {
		for (PostponedRollback postponedRollback : getAllPostponedRollbacks()) {
			if (reason.equals(postponedRollback.reason) && rollbackCommits.equals(postponedRollback.rollbackCommits)) {
				return true;
			}
		}
		return false;
	}

	/** Returns true iff there is any entry with the given reason. */
	public boolean hasEntryWithSameReason(String reason) throws StorageException {
		for (PostponedRollback postponedRollback : getAllPostponedRollbacks()) {
			if (reason.equals(postponedRollback.reason)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the postponed rollback with the given unique id. Optional is empty if
	 * the postponed rollback information was already removed again.
	 */
	public Optional<PostponedRollback> getPostponedRollbackById(String id) throws StorageException {
		byte[] value = store.getWithString(id);
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of((PostponedRollback) StorageUtils.deserialize(value));
	}

	/** Returns all stored postponed rollbacks with no specific order. */
	public List<PostponedRollback> getAllPostponedRollbacks() throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		// An empty prefix scans the whole store, including the count key, which is skipped below.
		store.scan(new byte[0], new KeyValueCollectingCallback(entries));
		List<PostponedRollback> result = new ArrayList<>();

		for (int i = 0; i < entries.size(); i++) {
			// the count is currently the only key that does not represent a postponed rollback.
			if (!COUNT_KEY.equals(StringUtils.bytesToString(entries.getFirst(i)))) {
				result.add((PostponedRollback) StorageUtils.deserialize(entries.getSecond(i)));
			}
		}
		return result;
	}

	/** Rolls back with a fresh rollback id (see {@link #performRollback(Map, UUID)}). */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		performRollback(timestampByBranch, UUID.randomUUID());
	}

	/**
	 * Removes the commits of the rolled-back revisions from the postponed rollbacks; postponed rollbacks without
	 * remaining commits are resolved and deleted.
	 */
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<String> toDelete = new ArrayList<>();
		PairList<String, byte[]> toUpdate = new PairList<>();
		int newCount = 0;

		for (PostponedRollback postponedRollback : getAllPostponedRollbacks()) {

			// Get rid of all commits in rolled-back revisions. After removal, 'rollbackCommits' only contains
			// commits that are STILL AN ISSUE, i.e., in case all previously interesting commits were in the rolled-back
			// revisions, rollbackCommits will be empty.

			boolean hadRemovals = postponedRollback.rollbackCommits.removeIf(commit -> timestampByBranch.containsKey(commit.getBranchName())
					&& commit.getTimestamp() >= timestampByBranch.get(commit.getBranchName()));

			if (postponedRollback.rollbackCommits.isEmpty()) {
				// all commits were inside the rolled-back revisions, hence we need to remove this rollback request as it
				// has been resolved.
				toDelete.add(postponedRollback.id);
				continue;
			}

			if (hadRemovals) {
				// In case the rollback requests were modified, we need to update their entry as well.
				toUpdate.add(postponedRollback.id, StorageUtils.serialize(postponedRollback));
				newCount++;
				continue;
			}

			// in all other cases we just count the entries for which no modification was performed.
			newCount++;
		}

		// and finally delete & modify entries as necessary followed by an update of the count
		if (!toDelete.isEmpty()) {
			store.removeWithStrings(toDelete);
		}
		// The count is recomputed from the entries that survive, not decremented, which
		// resynchronises it with the stored entries. It is written in the same batch as the
		// updated entries.
		toUpdate.add(COUNT_KEY, ByteArrayUtils.intToByteArray(newCount));
		store.putWithStrings(toUpdate);
	}

	/** Removes the postponed rollback with the given ID. Does nothing if ID does not exist (anymore). */
	public void removePostponedRollback(String id) throws StorageException {
		byte[] value = store.getWithString(id);
		if (value == null) {
			// if the ID does not exist, we don't modify anything
			return;
		}

		store.removeWithString(id);

		// This has to be concurrency-proof, so we lock while retrieving the latest count
		store.performWithLock(() -> {
			// The count is clamped at 0, so a count that was already out of sync never goes
			// negative.
			store.putWithString(COUNT_KEY, ByteArrayUtils.intToByteArray(Math.max(0, getEntryCount() - 1)));
		});
	}

	/** Stored data for a postponed rollback. */
	@IndexValueClass
	public static class PostponedRollback implements Serializable {

		/**
		 * PostponedRollback is persisted through Java serialization, so changing its fields
		 * affects entries that are already stored.
		 */
		private static final long serialVersionUID = 1L;

		@JsonProperty("id")
		public final String id;

		@JsonProperty("timestamp")
		public final long timestamp;

		@JsonProperty("reason")
		public final String reason;

		@JsonProperty("rollbackCommits")
		public final List<CommitDescriptor> rollbackCommits;

		/** Constructor. */
		public PostponedRollback(String id, long timestamp, String reason, List<CommitDescriptor> rollbackCommits) {
			this.id = id;
			this.timestamp = timestamp;
			this.reason = reason;
			this.rollbackCommits = rollbackCommits;
		}
	}

}
