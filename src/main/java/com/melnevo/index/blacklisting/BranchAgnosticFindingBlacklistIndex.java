package com.melnevo.index.blacklisting;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.index.IMountableStorageIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.Nullable;

/**
 * Branch-agnostic blacklist index that stores only blacklist infos (no events).
 */
@Index(
		name = BranchAgnosticFindingBlacklistIndex.INDEX_NAME,
		options = {
			EStorageOption.NO_ROLLBACK,
			EStorageOption.COMPRESSED,
			EStorageOption.BACKUP,
			EStorageOption.CROSS_PROJECT_MOUNTABLE
		},
		valueClasses = FindingBlacklistInfo.class)
public class BranchAgnosticFindingBlacklistIndex extends IndexBase implements IProjectIndex, IMountableStorageIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "x-finding-blacklist";

	// Suffix of the store lock taken by both update methods, so a read-compare-write cycle for one
	// store never interleaves with another.
	private static final String LOCK_SUFFIX = "update";

	/**
	 * Creates a {@link BranchAgnosticFindingBlacklistIndex} on top of the given store.
	 */
	public BranchAgnosticFindingBlacklistIndex(IStore store) {
		super(store);
	}

	/**
	 * Sets blacklist infos for findings that are new or supersede the existing blacklist info.
	 */
	public void setIfNewer(PairList<String, FindingBlacklistInfo> infos) throws StorageException {
		// The read and the conditional write must happen under the same lock; otherwise a
		// concurrent writer could slip in between and an older info could overwrite a newer one.
		runLocked(LOCK_SUFFIX, () -> {
			UnmodifiableList<String> findingIds = infos.getFirstList();
			// The result is index-aligned with findingIds and holds null where no info is stored
			// yet.
			List<FindingBlacklistInfo> existingInfos = getExistingBlacklistInfos(findingIds);

			PairList<String, byte[]> values = new PairList<>();
			for (int i = 0; i < findingIds.size(); ++i) {
				FindingBlacklistInfo existingInfo = existingInfos.get(i);

				FindingBlacklistInfo blacklistInfo = infos.getSecond(i);
				// An existing entry is kept unless the new info supersedes it, so replaying an
				// older analysis cannot downgrade an entry written by a newer one.
				if (existingInfo == null || blacklistInfo.supersedes(existingInfo)) {
					// The key is the info's own finding ID rather than the pair's first element,
					// so both are expected to match.
					values.add(blacklistInfo.getFindingId(), StorageUtils.serialize(blacklistInfo));
				}
			}

			store.putWithStrings(values);
		});
	}

	/**
	 * Removes blacklist infos for the given findings if the existing blacklist info is older or missing.
	 */
	public void removeIfNewer(PairList<String, Long> infos) throws StorageException {
		// Shares the lock with setIfNewer, so a removal never races with a write for the same
		// finding.
		runLocked(LOCK_SUFFIX, () -> {
			List<FindingBlacklistInfo> existingInfos = getExistingBlacklistInfos(infos.getFirstList());
			List<String> keysToDelete = new ArrayList<>();
			for (int i = 0; i < existingInfos.size(); ++i) {
				FindingBlacklistInfo existingInfo = existingInfos.get(i);
				Long blacklistInfoTimestamp = infos.getSecond(i);
				// A missing entry counts as removable; an existing entry is only deleted when it
				// is strictly older than the given timestamp. With equal timestamps the entry
				// stays.
				if (existingInfo == null || existingInfo.getTimestamp() < blacklistInfoTimestamp) {
					keysToDelete.add(infos.getFirst(i));
				}
			}

			store.removeWithStrings(keysToDelete);
		});
	}

	/**
	 * Returns the stored blacklist infos for the given finding IDs, with {@code null} for missing entries.
	 */
	public List<@Nullable FindingBlacklistInfo> getExistingBlacklistInfos(List<String> findingIds)
			throws StorageException {
		// The returned list lines up with findingIds position by position, with null for absent
		// keys.
		return StorageUtils.deserializeValues(store.getWithStrings(findingIds));
	}

	/**
	 * Returns all blacklist infos in this index.
	 */
	public List<FindingBlacklistInfo> getAllExistingBlacklistInfos() throws StorageException {
		// The empty prefix matches every key, so this loads the whole index into memory.
		return StorageUtils.deserializeValues(store.getEntriesStartingWith("").getSecondList());
	}

	/**
	 * Obtains the lock on the underlying store with the given suffix.
	 */
	public Lock obtainStoreLock(String suffix) {
		return store.obtainLock(suffix);
	}
}
