package com.melnevo.index.tests;

import com.melnevo.wia.MelnevoIssueId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Associates specification items (from requirements connectors) with the tests (test executions per partition) that
 * reference them, e.g. because the test report names the spec item as verified by the test.
 * <p>
 * The index holds two kinds of entries: per spec item the referencing tests, and per test the referenced spec items.
 * The latter allow to remove the references of a test without scanning all spec items.
 */
@Index(name = SpecItemTestReferenceIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class SpecItemTestReferenceIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "spec-item-test-references";

	/** Key prefix of the entries mapping a spec item (internal id) to the tests referencing it. */
	private static final String SPEC_ITEM_PREFIX = "s:";

	/** Key prefix of the entries mapping a test to the spec items (internal ids) it references. */
	private static final String TEST_PREFIX = "t:";

	/** Separates partition and uniform path in the key of a test. */
	private static final char PARTITION_SEPARATOR = '\u001D';

	/** The delegate storing both kinds of entries. */
	private final ValueIndex<HashSet<? extends Serializable>> delegate;

	/** Constructor. */
	public SpecItemTestReferenceIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the tests referencing the given spec item. */
	@SuppressWarnings("unchecked")
	public Set<PartitionAndPath> getTestReferences(MelnevoIssueId specItemId) throws StorageException {
		HashSet<PartitionAndPath> tests = (HashSet<PartitionAndPath>) delegate
				.getValue(specItemKey(specItemId.getInternalId()));
		if (tests == null) {
			return new HashSet<>();
		}
		return tests;
	}

	/** Returns the internal ids of the spec items referenced by the given test. */
	@SuppressWarnings("unchecked")
	public Set<String> getReferencedSpecItemIds(PartitionAndPath test) throws StorageException {
		HashSet<String> specItems = (HashSet<String>) delegate.getValue(testKey(test));
		if (specItems == null) {
			return new HashSet<>();
		}
		return specItems;
	}

	/**
	 * Stores the given references. For each test occurring in the given map, the spec items it references are
	 * replaced by the ones given here, i.e. references of such a test to other spec items are removed. Returns the
	 * number of referencing tests of each spec item whose references changed (by internal ID).
	 */
	public PairList<String, String> setTestReferences(Map<MelnevoIssueId, Set<PartitionAndPath>> testsBySpecItem)
			throws StorageException {
		Map<PartitionAndPath, Set<String>> newSpecItemsByTest = new HashMap<>();
		testsBySpecItem.forEach((specItem, tests) -> {
			for (PartitionAndPath test : tests) {
				newSpecItemsByTest.computeIfAbsent(test, ignored -> new TreeSet<>()).add(specItem.getInternalId());
			}
		});
		if (newSpecItemsByTest.isEmpty()) {
			return new PairList<>();
		}

		Map<String, HashSet<PartitionAndPath>> changedSpecItems = new HashMap<>();
		PairList<String, HashSet<? extends Serializable>> updates = new PairList<>();
		for (Map.Entry<PartitionAndPath, Set<String>> entry : newSpecItemsByTest.entrySet()) {
			PartitionAndPath test = entry.getKey();
			Set<String> oldSpecItems = getReferencedSpecItemIds(test);
			for (String oldSpecItem : oldSpecItems) {
				if (!entry.getValue().contains(oldSpecItem)) {
					loadSpecItem(oldSpecItem, changedSpecItems).remove(test);
				}
			}
			for (String newSpecItem : entry.getValue()) {
				loadSpecItem(newSpecItem, changedSpecItems).add(test);
			}
			updates.add(testKey(test), new HashSet<>(entry.getValue()));
		}
		writeSpecItems(changedSpecItems, updates);
		PairList<String, String> counts = new PairList<>();
		changedSpecItems.forEach((specItem, tests) -> counts.add(specItem, String.valueOf(tests.size())));
		return counts;
	}

	/**
	 * Removes all references of the given tests. Returns the number of referencing tests of each spec item whose
	 * references changed (by internal ID).
	 */
	public PairList<String, String> removeTestReferences(Collection<PartitionAndPath> tests) throws StorageException {
		Map<String, HashSet<PartitionAndPath>> changedSpecItems = new HashMap<>();
		List<String> removedTestKeys = new ArrayList<>();
		for (PartitionAndPath test : tests) {
			Set<String> specItems = getReferencedSpecItemIds(test);
			if (specItems.isEmpty()) {
				continue;
			}
			for (String specItem : specItems) {
				loadSpecItem(specItem, changedSpecItems).remove(test);
			}
			removedTestKeys.add(testKey(test));
		}
		if (!removedTestKeys.isEmpty()) {
			delegate.removeValues(removedTestKeys);
		}
		writeSpecItems(changedSpecItems, new PairList<>());
		PairList<String, String> counts = new PairList<>();
		changedSpecItems.forEach((specItem, remainingTests) -> counts.add(specItem,
				String.valueOf(remainingTests.size())));
		return counts;
	}

	/** Returns the (mutable) tests of the given spec item, loading them into the given cache if not yet there. */
	@SuppressWarnings("unchecked")
	private HashSet<PartitionAndPath> loadSpecItem(String specItemInternalId,
			Map<String, HashSet<PartitionAndPath>> cache) throws StorageException {
		HashSet<PartitionAndPath> tests = cache.get(specItemInternalId);
		if (tests == null) {
			tests = (HashSet<PartitionAndPath>) delegate.getValue(specItemKey(specItemInternalId));
			if (tests == null) {
				tests = new HashSet<>();
			}
			cache.put(specItemInternalId, tests);
		}
		return tests;
	}

	/**
	 * Writes the given spec item entries (removing the ones without tests) together with the given further updates.
	 */
	private void writeSpecItems(Map<String, HashSet<PartitionAndPath>> specItems,
			PairList<String, HashSet<? extends Serializable>> furtherUpdates) throws StorageException {
		List<String> removedKeys = new ArrayList<>();
		PairList<String, HashSet<? extends Serializable>> updates = new PairList<>(furtherUpdates);
		specItems.forEach((specItem, tests) -> {
			if (tests.isEmpty()) {
				removedKeys.add(specItemKey(specItem));
			} else {
				updates.add(specItemKey(specItem), tests);
			}
		});
		if (!updates.isEmpty()) {
			delegate.setValues(updates);
		}
		if (!removedKeys.isEmpty()) {
			delegate.removeValues(removedKeys);
		}
	}

	private static String specItemKey(String specItemInternalId) {
		return SPEC_ITEM_PREFIX + specItemInternalId;
	}

	private static String testKey(PartitionAndPath test) {
		return TEST_PREFIX + test.getPartition() + PARTITION_SEPARATOR + test.getUniformPath();
	}
}
