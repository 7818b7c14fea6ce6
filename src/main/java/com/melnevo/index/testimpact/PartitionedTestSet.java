package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** Maintains a set of tests per partition. */
public class PartitionedTestSet implements Iterable<PartitionAndPath> {

	@JsonProperty
	private final SetMap<String, String> tests;

	public PartitionedTestSet() {
		tests = new SetMap<>();
	}

	/** Adds a test. */
	public void add(PartitionAndPath partitionAndTest) {
		tests.add(partitionAndTest.getPartition(), partitionAndTest.getUniformPath());
	}

	/** Adds multiple tests. */
	public void addAll(Set<PartitionAndPath> tests) {
		tests.forEach(this::add);
	}

	/** Adds multiple tests. */
	public void addAll(PartitionedTestSet tests) {
		// Merges per partition, keeping each partition's existing tests.
		this.tests.addAll(tests.tests);
	}

	/** Adds multiple tests for a given partition. */
	public void addAll(String partition, List<String> tests) {
		this.tests.addAll(partition, tests);
	}

	/** Removes a test. */
	public void remove(PartitionAndPath test) {
		this.tests.remove(test.getPartition(), test.getUniformPath());
	}

	/** Removes multiple tests. */
	public void removeAll(Set<PartitionAndPath> tests) {
		tests.forEach(this::remove);
	}

	@Override
	public Iterator<PartitionAndPath> iterator() {
		return stream().iterator();
	}

	/** Stream based access. */
	public Stream<PartitionAndPath> stream() {
		// Yields one entry per test in each partition, each as a coverage-unit path of that
		// partition.
		return StreamSupport.stream(tests.spliterator(), false)
				.flatMap(partitionAndTests -> partitionAndTests.getValue().stream()
						.map(testUniformPath -> PartitionAndPath.forCoverageUnit(partitionAndTests.getKey(),
								testUniformPath)));
	}

	/** Returns whether this set is empty. */
	public boolean isEmpty() {
		// Looks at all values, so partitions left with no tests do not count.
		return tests.getValues().isEmpty();
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(tests).toString();
	}

	/** Returns all partitions. */
	public UnmodifiableSet<String> getPartitions() {
		return tests.getKeys();
	}

	/** Returns all tests in given partition. */
	public UnmodifiableSet<String> getTestsFromPartition(String partition) {
		// A partition that is not present gives an empty set rather than null.
		return CollectionUtils.asUnmodifiable(tests.getCollectionOrEmpty(partition));
	}
}
