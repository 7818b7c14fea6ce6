package com.melnevo.index.testimpact;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndPath;

/**
 * Collects changes of the method-to-tests mapping (tests newly covering methods or no longer covering them) and
 * applies them to loaded mappings.
 */
public class MethodToTestsMappingUpdater {

	/** The tests newly covering each method. */
	private final Map<MethodId, Set<PartitionAndPath>> additions = new HashMap<>();

	/** The tests no longer covering each method. */
	private final Map<MethodId, Set<PartitionAndPath>> removals = new HashMap<>();

	/** The partitions of the changed tests. */
	private final Set<String> affectedPartitions = new HashSet<>();

	/** Records that the test now covers the method. */
	public void markAsNewlyCoveredByTest(MethodId method, PartitionAndPath test) {
		additions.computeIfAbsent(method, key -> new HashSet<>()).add(test);
		Set<PartitionAndPath> removed = removals.get(method);
		if (removed != null) {
			removed.remove(test);
		}
		affectedPartitions.add(test.getPartition());
	}

	/** Records that the test no longer covers the method. */
	public void markAsNoLongerCoveredByTest(MethodId method, PartitionAndPath test) {
		removals.computeIfAbsent(method, key -> new HashSet<>()).add(test);
		Set<PartitionAndPath> added = additions.get(method);
		if (added != null) {
			added.remove(test);
		}
		affectedPartitions.add(test.getPartition());
	}

	/** Returns the methods whose covering tests changed. */
	public Set<MethodId> getAffectedMethods() {
		Set<MethodId> result = new HashSet<>(additions.keySet());
		result.addAll(removals.keySet());
		return result;
	}

	/** Returns the partitions of the changed tests. */
	public Set<String> getAffectedPartitions() {
		return affectedPartitions;
	}

	/** Applies the changes to the given (loaded) method-to-tests mappings of affected methods. */
	public void applyTo(Map<MethodId, PartitionedTestSet> methodToTests) {
		for (Map.Entry<MethodId, PartitionedTestSet> entry : methodToTests.entrySet()) {
			Set<PartitionAndPath> removed = removals.get(entry.getKey());
			if (removed != null) {
				entry.getValue().removeAll(removed);
			}
			Set<PartitionAndPath> added = additions.get(entry.getKey());
			if (added != null) {
				entry.getValue().addAll(added);
			}
		}
	}
}
