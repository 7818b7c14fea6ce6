package org.solmerio.engine.index.tests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Index mapping tests to their latest {@link CommitDescriptor} that is
 * associated with a {@link TestExecution} and a partition. A partition is a set
 * of test executions who are executed together and write their results to the
 * same destination. As multiple executions of the same test in different
 * partitions have a different schedule, this mapping is done by partition. The
 * commit can only be retrieved from the test result that was written latest.
 */
@Index(name = TestExecutionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class TestExecutionIndex
		extends PartitionedIndexBase<TestExecutionWithPartition>
		implements IProjectIndex {

	/** Unique name of the index. */
	public static final String INDEX_NAME = "test-executions";

	/** Constructor. */
	public TestExecutionIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the {@link CommitDescriptor} of the the last tested state of the
	 * test to which the provided {@link UniformPath} is pointing within the
	 * partition <code>partition</code>.
	 */
	public CommitDescriptor getLastTestedCommitForPath(String partition,
			UniformPath uniformPath) throws StorageException {
		// A missing execution gives null instead of an exception, so callers must check the
		// returned commit for null.
		return Optional
				.ofNullable(getValue(partition,
						uniformPath.toString()))
				.map(TestExecutionWithPartition::getCommit).orElse(null);
	}

	/**
	 * Returns the {@link TestExecution} with which the test to which
	 * {@link UniformPath} is pointing within the provided partition.
	 */
	public TestExecutionWithPartition getTestExecution(String partition,
			UniformPath uniformPath) throws StorageException {
		return getValue(partition, uniformPath);
	}

	/**
	 * Returns all partitions that contain a test with the given test path. The
	 * result is sorted.
	 */
	public List<String> getPartitionsForTest(UniformPath uniformPath)
			throws StorageException {
		// Every known partition is probed with the same path, so the cost grows with the number of
		// partitions rather than with the number of matches.
		List<PartitionAndPath> partitionAndPaths = CollectionUtils.map(
				getPartitions(), partition -> new PartitionAndPath(partition,
						uniformPath));

		// Partitions that lack the test come back as null values and are dropped; sorting gives
		// callers a stable order.
		return getValues(partitionAndPaths).stream().filter(Objects::nonNull)
				.map(TestExecutionWithPartition::getPartition).sorted()
				.collect(Collectors.toList());
	}

	/**
	 * Returns all {@link TestExecution} within a provided partition that can be
	 * found for the provided list of {@link UniformPath}.
	 */
	public List<TestExecutionWithPartition> getTestExecutionsForUniformPaths(
			String partition, List<UniformPath> testUniformPaths)
					throws StorageException {
		return getValuesForUniformPaths(partition, testUniformPaths);
	}

	/**
	 * Returns a list of {@link TestExecution}s which are stored in the provided
	 * partition. The execution can be looked up by its {@link UniformPath}.
	 */
	public Map<UniformPath, TestExecutionWithPartition> getTestExecutionsByUniformPath(
			String partition) throws StorageException {
		return super.getValuesByUniformPath(partition);
	}

	/**
	 * Returns all paths of {@link TestExecution}s which are stored in the
	 * provided partition.
	 */
	public Set<String> getAllTestPathsInPartition(String partition)
			throws StorageException {
		// Copying into a new set makes the result independent of the index and removes duplicate
		// paths.
		return new HashSet<>(
				super.getUniformPathsAndEntries(partition).getFirstList());
	}

	/** Inserts the provided test executions. */
	public void setTestExecutions(
			PairList<String, TestExecutionWithPartition> uniformPathsAndValues)
					throws StorageException {
		// Partitions are registered before the values are written, so getPartitions and
		// removeTestExecutionsFromAllPartitions can see the new partitions.
		Set<String> partitions = uniformPathsAndValues.getSecondList().stream()
				.map(TestExecutionWithPartition::getPartition)
				.collect(Collectors.toSet());
		addPartitions(partitions);

		PairList<String, byte[]> keysValues = new PairList<>();

		for (int i = 0; i < uniformPathsAndValues.size(); i++) {
			// and add the new test execution
			String key = makeKey(uniformPathsAndValues.getSecond(i).getPartition(), uniformPathsAndValues.getFirst(i));
			byte[] value = StorageUtils.serialize((Serializable) uniformPathsAndValues.getSecond(i));
			keysValues.add(key, value);
		}
		// All pairs are written in one store call. Keys that already exist are overwritten; other
		// paths in the partition stay untouched.
		store.putWithStrings(keysValues);
	}

	/** Inserts the provided test executions. */
	public void setTestExecutionsForUniformPaths(
			PairList<UniformPath, TestExecutionWithPartition> uniformPathsAndValues)
			throws StorageException {
		setTestExecutions(UniformPathCompatibilityUtil.convertPairList(uniformPathsAndValues));
	}

	/**
	 * Sets the provided test executions for the partition.
	 * 
	 * CAUTION: The <code>uniformPathsAndTests</code> list needs to be complete
	 * inside the partition. {@link TestExecutionWithPartition} that have a path
	 * inside the partition but are not in the list will be deleted.
	 * 
	 * @param partition
	 *            the partition to update.
	 * @param uniformPathsAndTests
	 *            the list of test executions that will be inserted to this
	 *            partition.
	 * @throws StorageException
	 */
	public void setTestExecutionsForPartition(String partition,
			PairList<UniformPath, TestExecutionWithPartition> uniformPathsAndTests)
					throws StorageException {
		// Unlike setTestExecutions, this replaces the whole partition, as the caution above says.
		setValuesForUniformPaths(partition, uniformPathsAndTests);
	}

	/** Remove the provided test execution paths. */
	public void removeTestExecutions(String partition,
			List<String> uniformPaths) throws StorageException {
		removeValues(partition, uniformPaths);
	}

	/** Remove the provided test execution paths. */
	public void removeTestExecutions(
			Collection<PartitionAndPath> partitionAndPaths)
					throws StorageException {
		removeValues(partitionAndPaths);
	}

	/** Remove the provided test execution paths from all partitions. */
	public void removeTestExecutionsFromAllPartitions(List<String> uniformPaths)
			throws StorageException {
		// Each partition is removed from separately; paths absent from a partition are simply not
		// found there.
		for (String partition : getPartitions()) {
			removeValues(partition, uniformPaths);
		}
	}

	/**
	 * Retrieves the {@link TestExecutionWithPartition} identified by the
	 * provided lists.
	 */
	public List<TestExecutionWithPartition> getTestExecutionsForPartitionAndPaths(
			List<PartitionAndPath> testKeys) throws StorageException {
		List<TestExecutionWithPartition> result = new ArrayList<>();
		// Values are deserialized in the order the store returns them. A key with no stored value
		// would reach deserialize as whatever the store returns for it.
		List<byte[]> values = store.getWithStrings(getRawKeys(testKeys));
		for (byte[] value : values) {
			result.add(
					(TestExecutionWithPartition) StorageUtils.deserialize(value));
		}
		return result;
	}
}
