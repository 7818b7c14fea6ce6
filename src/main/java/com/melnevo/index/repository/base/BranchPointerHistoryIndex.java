package com.melnevo.index.repository.base;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Records for each branch of a repository the revisions its head pointed to over time (for debugging). A deleted
 * branch is recorded with a null revision. There is one index per connector.
 */
@Index(name = BranchPointerHistoryIndex.PLACEHOLDER, options = EStorageOption.NO_ROLLBACK,
		valueClasses = TreeMap.class)
public class BranchPointerHistoryIndex extends ProjectIndexWithDynamicNameBase {

	/** Placeholder name that is replaced by the name for the connector. */
	public static final String PLACEHOLDER = "branch-pointer-history-placeholder";

	/** Constructor. */
	public BranchPointerHistoryIndex(IStore store) {
		super(store);
	}

	/** Returns the name of the index of the given connector. */
	public static String getIndexName(String connectorIdentifier) {
		return IProjectIndexWithDynamicName.createIndexName(connectorIdentifier, PLACEHOLDER);
	}

	/** Records that the branch points to the given revision, unless this is already its latest recorded revision. */
	public void recordBranchRevision(String branch, String revision, Instant time) throws StorageException {
		record(branch, revision, time);
	}

	/** Records that the branch was deleted, unless it is already recorded as deleted. */
	public void recordBranchDeletion(String branch, Instant time) throws StorageException {
		record(branch, null, time);
	}

	private void record(String branch, @Nullable String revision, Instant time) throws StorageException {
		store.performWithLock(() -> {
			TreeMap<Instant, String> history = getHistory(branch);
			if (!history.isEmpty() && Objects.equals(history.lastEntry().getValue(), revision)) {
				return;
			}
			history.put(time, revision);
			store.putWithString(branch, StorageUtils.serialize(history));
		});
	}

	/** Returns the branches whose latest recorded state is not deleted. */
	public Set<String> getActiveBranches() throws StorageException {
		Set<String> activeBranches = new TreeSet<>();
		getBranchPointerHistory().forEach((branch, history) -> {
			if (!history.isEmpty() && history.lastEntry().getValue() != null) {
				activeBranches.add(branch);
			}
		});
		return activeBranches;
	}

	/** Returns the history of all branches. */
	public Map<String, NavigableMap<Instant, String>> getBranchPointerHistory() throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		List<byte[]> values = new ArrayList<>();
		store.scan(new byte[0], (key, value) -> {
			keys.add(key);
			values.add(value);
		});
		Map<String, NavigableMap<Instant, String>> result = new HashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			result.put(new String(keys.get(i), StandardCharsets.UTF_8), StorageUtils.deserialize(values.get(i)));
		}
		return result;
	}

	/** Returns the history of the branch (empty if nothing is recorded). */
	public NavigableMap<Instant, String> getBranchPointerHistory(String branch) throws StorageException {
		return getHistory(branch);
	}

	/** Removes the entries recorded before the given time from the histories of all branches. */
	public void truncateHistory(Instant timestamp) throws StorageException {
		for (String branch : getBranchPointerHistory().keySet()) {
			truncateBranchHistory(branch, timestamp);
		}
	}

	/** Removes the entries recorded before the given time from the history of the branch. */
	public void truncateBranchHistory(String branch, Instant timestamp) throws StorageException {
		store.performWithLock(() -> {
			TreeMap<Instant, String> history = getHistory(branch);
			history.headMap(timestamp).clear();
			if (history.isEmpty()) {
				store.removeWithString(branch);
			} else {
				store.putWithString(branch, StorageUtils.serialize(history));
			}
		});
	}

	/** Removes the histories of all branches. */
	public void clear() throws StorageException {
		StorageUtils.clearStore(store);
	}

	/** Removes the history of the branch. */
	public void clearBranchHistory(String branch) throws StorageException {
		store.removeWithString(branch);
	}

	private TreeMap<Instant, String> getHistory(String branch) throws StorageException {
		TreeMap<Instant, String> history = StorageUtils.deserialize(store.getWithString(branch));
		if (history == null) {
			return new TreeMap<>();
		}
		return history;
	}
}
