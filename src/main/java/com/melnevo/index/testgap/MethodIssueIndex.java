package com.melnevo.index.testgap;

import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores which methods were changed in the context of which issue, with the timestamp of the last change of the
 * method within the issue. Changes made in commits without an issue are stored for {@link #NO_ISSUE}. The mapping is
 * kept in both directions: per issue (key prefix {@value #ISSUE_PREFIX} and the internal issue id) the changed
 * methods by method key, per method (key prefix {@value #METHOD_PREFIX} and the method key) the changing issues.
 */
@Index(name = MethodIssueIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodIssueIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "method-issues";

	/** The pseudo issue of changes made in commits that are not linked to an issue. */
	public static final MelnevoIssueId NO_ISSUE = new MelnevoIssueId("[no-issue]", "[no-issue]");

	private static final String ISSUE_PREFIX = "i:";

	private static final String METHOD_PREFIX = "m:";

	/** Constructor. */
	public MethodIssueIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the methods changed in the context of the issue (given by its internal id) with the timestamp of their
	 * last change within the issue, or {@code null} if the issue changed no method.
	 */
	public @Nullable Map<MethodLocation, Long> getMappingForIssueId(String internalIssueId) throws StorageException {
		HashMap<String, Long> changes = load(ISSUE_PREFIX + internalIssueId);
		if (changes == null) {
			return null;
		}
		Map<MethodLocation, Long> result = new HashMap<>();
		changes.forEach((methodKey, timestamp) -> result.put(MethodLocation.fromIndexKey(methodKey), timestamp));
		return result;
	}

	/** Returns the methods changed in the context of each issue with the timestamps of their last change there. */
	public Map<MelnevoIssueId, Map<MethodLocation, Long>> getMappingsForIssueIds(Collection<MelnevoIssueId> issueIds)
			throws StorageException {
		Map<MelnevoIssueId, Map<MethodLocation, Long>> result = new LinkedHashMap<>();
		for (MelnevoIssueId issueId : issueIds) {
			Map<MethodLocation, Long> mapping = getMappingForIssueId(issueId.getInternalId());
			if (mapping != null) {
				result.put(issueId, mapping);
			}
		}
		return result;
	}

	/**
	 * Returns for each of the methods the issues in which it was changed after the given timestamp, with the
	 * timestamp of the last change in that issue. Methods without such changes are missing from the result.
	 */
	public Map<MethodLocation, Map<MelnevoIssueId, Long>> getLatestIssueChangesAfter(List<MethodLocation> methods,
			long timestamp) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (MethodLocation method : methods) {
			keys.add(METHOD_PREFIX + method.toIndexKey());
		}
		List<@Nullable HashMap<String, Long>> values = StorageUtils.deserializeValues(store.getWithStrings(keys));
		Map<MethodLocation, Map<MelnevoIssueId, Long>> result = new LinkedHashMap<>();
		for (int i = 0; i < methods.size(); i++) {
			HashMap<String, Long> changes = values.get(i);
			if (changes == null) {
				continue;
			}
			Map<MelnevoIssueId, Long> laterChanges = new HashMap<>();
			changes.forEach((issueId, changeTimestamp) -> {
				if (changeTimestamp > timestamp) {
					laterChanges.put(MelnevoIssueId.fromInternalId(issueId), changeTimestamp);
				}
			});
			if (!laterChanges.isEmpty()) {
				result.put(methods.get(i), laterChanges);
			}
		}
		return result;
	}

	/**
	 * Records that the methods were changed in the context of the issues at the given timestamps; later changes
	 * replace earlier ones.
	 */
	public void addChanges(Map<MelnevoIssueId, Map<MethodLocation, Long>> changesByIssue) throws StorageException {
		runLocked(INDEX_NAME, () -> {
			Map<String, HashMap<String, Long>> updates = new LinkedHashMap<>();
			changesByIssue.forEach((issueId, changes) -> changes.forEach((method, timestamp) -> {
				String methodKey = method.toIndexKey();
				merge(updates, ISSUE_PREFIX + issueId.getInternalId(), methodKey, timestamp);
				merge(updates, METHOD_PREFIX + methodKey, issueId.getInternalId(), timestamp);
			}));
			PairList<String, byte[]> toStore = new PairList<>();
			for (Map.Entry<String, HashMap<String, Long>> update : updates.entrySet()) {
				HashMap<String, Long> loaded = load(update.getKey());
				HashMap<String, Long> value = Objects.requireNonNullElseGet(loaded, HashMap::new);
				update.getValue().forEach((key, timestamp) -> value.merge(key, timestamp, Math::max));
				toStore.add(update.getKey(), StorageUtils.serialize(value));
			}
			store.putWithStrings(toStore);
		});
	}

	/**
	 * Moves the changes recorded for the methods with the given keys (see {@link MethodLocation#toIndexKey()}) to the
	 * keys of their successors; the changes of methods without successor are removed.
	 */
	public void moveMethods(Collection<String> methodKeys, Map<String, String> successors) throws StorageException {
		Map<MelnevoIssueId, Map<MethodLocation, Long>> moved = new HashMap<>();
		runLocked(INDEX_NAME, () -> {
			Map<String, HashMap<String, Long>> issueChanges = new HashMap<>();
			for (String methodKey : methodKeys) {
				HashMap<String, Long> changes = load(METHOD_PREFIX + methodKey);
				String successor = successors.get(methodKey);
				if (changes == null || methodKey.equals(successor)) {
					continue;
				}
				store.removeWithString(METHOD_PREFIX + methodKey);
				for (Map.Entry<String, Long> change : changes.entrySet()) {
					String issueKey = ISSUE_PREFIX + change.getKey();
					if (!issueChanges.containsKey(issueKey)) {
						issueChanges.put(issueKey, Objects.requireNonNullElseGet(load(issueKey), HashMap::new));
					}
					issueChanges.get(issueKey).remove(methodKey);
					if (successor != null) {
						moved.computeIfAbsent(MelnevoIssueId.fromInternalId(change.getKey()), id -> new HashMap<>())
								.put(MethodLocation.fromIndexKey(successor), change.getValue());
					}
				}
			}
			PairList<String, byte[]> toStore = new PairList<>();
			issueChanges.forEach((issueKey, changes) -> toStore.add(issueKey, StorageUtils.serialize(changes)));
			store.putWithStrings(toStore);
		});
		addChanges(moved);
	}

	private static void merge(Map<String, HashMap<String, Long>> updates, String storeKey, String entryKey,
			long timestamp) {
		updates.computeIfAbsent(storeKey, key -> new HashMap<>()).merge(entryKey, timestamp, Math::max);
	}

	private @Nullable HashMap<String, Long> load(String key) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(key));
	}
}
