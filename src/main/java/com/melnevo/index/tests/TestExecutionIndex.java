package com.melnevo.index.tests;

import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import com.melnevo.core.analysis.IDeltaTranslatingIndex;
import org.solmerio.engine.index.core.KeyDelta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Partioned Index representing all given test executions for a partition and test name. */
@Index(name = TestExecutionIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS,},
		valueClasses = TestExecutionWithPartition.class)
public class TestExecutionIndex extends PartitionIndexBase implements
		IProjectIndex, IDeltaTranslatingIndex<TestExecutionIndexDelta> {

	public static final String INDEX_NAME = "test-executions";

	public TestExecutionIndex(IStore store) {
		// The false flag is passed unchanged to PartitionIndexBase.
		super(store, false);
	}

	/**
	 * Retrieves the test execution for the given partition and uniform path. Returns
	 * null if the partition or uniform path's test execution is not found.
	 */
	public TestExecutionWithPartition getTestExecution(String partition, UniformPath uniformPath) throws StorageException {
		String key = makeKey(partition, uniformPath.toString());
		return deserialize(key, store.getWithString(key));
	}

	/** Retrieves all test executions in the index. */
	public Map<String, TestExecutionWithPartition> getAllTestExecutions() throws StorageException {
		// An empty prefix matches every key, so this scans the whole index, including its
		// bookkeeping entry.
		PairList<byte[], byte[]> allEntries = store.getEntriesStartingWith(new byte[0]);
		Map<String, TestExecutionWithPartition> result = new HashMap<>();
		for (Pair<byte[], byte[]> entry : allEntries) {
			String key = StringUtils.bytesToString(entry.getFirst());
			// Skip the entry that holds the list of partitions.
			if (!key.equals("#-#partition-list#-#")) {
				result.put(key, deserialize(key, entry.getSecond()));
			}
		}
		return result;
	}

	/** Serializes a test execution with the abbreviator of the index. */
	private byte[] serialize(TestExecutionWithPartition testExecutionWithPartition) throws StorageException {
		return testExecutionWithPartition.serialize(store.getAbbreviator());
	}

	/** Deserializes a test execution with the abbreviator of the index; null for a missing value. */
	private @Nullable TestExecutionWithPartition deserialize(String key, byte @Nullable [] value)
			throws StorageException {
		if (value == null) {
			return null;
		}
		PartitionAndPath partitionAndPath = splitKey(key);
		return TestExecutionWithPartition.deserialize(value, store.getAbbreviator(), partitionAndPath);
	}

	/**
	 * Returns all information for a given set of test names and partitions. Note that not all test names may be present in
	 * every partition. Returns a 2d-hashmap containing every present partition as a key and an again present map with all
	 * test names for this partition as a key and its corresponding test executions as a value.
	 */
	private TwoDimHashMap<String, String, TestExecutionWithPartition> getTestExecutionsForUniformPathsAndPartitions(Collection<String> partitions,
			Collection<String> tests)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String partition : partitions) {
			for (String uniformPath : tests) {
				String key = makeKey(partition, uniformPath);
				keys.add(key);
			}
		}
		// getValues returns one entry per key, in key order. That lets the nested loops below find
		// each value by a running counter.
		List<TestExecutionWithPartition> rawData = getValues(keys);

		TwoDimHashMap<String, String, TestExecutionWithPartition> partitionsToPathAndValues = new TwoDimHashMap<>();

		// The loop order must match the key-building loops above, or values would be assigned to
		// the wrong partition and path.
		int i = 0;
		for (String partition : partitions) {
			for (String uniformPath : tests) {
				TestExecutionWithPartition value = rawData.get(i);
				if (value != null) {
					partitionsToPathAndValues.putValue(partition, uniformPath, value);
				}
				i++;
			}
		}
		return partitionsToPathAndValues;
	}

	/**
	 * Queries the test execution details for a given list of partitionAndPaths. Returns a list of the exact same length with
	 * null values if the partitionAndPath is not in the index.
	 */
	public List<@Nullable TestExecutionWithPartition> getTestExecutionsForPartitionAndPaths(List<PartitionAndPath> testKeys)
			throws StorageException {
		return getValues(getRawKeys(testKeys));
	}

	private List<TestExecutionWithPartition> getValues(List<String> keys) throws StorageException {
		ArrayList<TestExecutionWithPartition> result = new ArrayList<>();
		List<byte[]> values = store.getWithStrings(keys);
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			byte[] value = values.get(i);
			result.add(deserialize(key, value));
		}
		return result;
	}

	/**
	 * Returns all test executions of the given partition including the corresponding test uniform path represented by
	 * {@link UniformPath} in the given partition.
	 */
	public Map<UniformPath, TestExecutionWithPartition> getTestExecutionsByUniformPath(String partition) throws StorageException {
		Map<UniformPath, TestExecutionWithPartition> result = new HashMap<>();
		// Only keys with this partition's prefix are read, so executions from other partitions
		// never show up in the result.
		PairList<byte[], byte[]> keyAndValues = store.getEntriesStartingWith(StringUtils.stringToBytes(makePartitionKeyPrefix(partition)));
		for (Pair<byte[], byte[]> keyAndValue : keyAndValues) {
			TestExecutionWithPartition testExecutionWithPartition = deserialize(StringUtils.bytesToString(keyAndValue.getFirst()),
					keyAndValue.getSecond());
			// The map is keyed by the path stored inside the execution, not by the storage key.
			result.put(testExecutionWithPartition.getTestExecution().toUniformPath(), testExecutionWithPartition);
		}
		return result;
	}

	/**
	 * Returns the maximum known duration per test in milliseconds for the given test paths. When partitions are given, only
	 * test executions from those partitions are considered, otherwise executions from all partitions are considered.
	 */
	public Map<UniformPath, Long> getMaxDurationByPathInMs(Collection<UniformPath> testPaths,
			@Nullable Collection<String> partitionFilter) throws StorageException {
		List<PartitionAndPath> keys = buildPartitionAndPathKeys(testPaths, partitionFilter);
		List<@Nullable TestExecutionWithPartition> executions = getTestExecutionsForPartitionAndPaths(keys);
		Map<UniformPath, Long> result = new HashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			TestExecutionWithPartition execution = executions.get(i);
			if (execution == null) {
				continue;
			}
			// Fractional milliseconds are cut off. For example, 1.2349 seconds becomes 1234 ms.
			long durationMillis = (long) (execution.getTestExecution().getDurationSeconds() * 1000);
			// The same path can appear once per partition, so merging keeps the longest duration
			// across partitions.
			result.merge(keys.get(i).toUniformPath(), durationMillis, Math::max);
		}
		return result;
	}

	/** Returns all partitions that contain a test with the given test path, sorted. */
	public List<String> getPartitionsForTest(UniformPath uniformPath) throws StorageException {
		return getTestExecutionsForPartitionAndPaths(buildPartitionAndPathKeys(List.of(uniformPath), null)).stream()
				.filter(Objects::nonNull).map(TestExecutionWithPartition::getPartition).sorted()
				.collect(Collectors.toList());
	}

	private List<PartitionAndPath> buildPartitionAndPathKeys(Collection<UniformPath> testPaths,
			@Nullable Collection<String> partitionFilter) throws StorageException {
		Collection<String> partitions = getPartitionsToConsider(partitionFilter);
		// The size is a capacity hint only. If there are no partitions, the loop adds nothing and
		// the result is empty.
		List<PartitionAndPath> keys = new ArrayList<>(testPaths.size() * Math.max(1, partitions.size()));
		for (UniformPath path : testPaths) {
			for (String partition : partitions) {
				keys.add(new PartitionAndPath(partition, path));
			}
		}
		return keys;
	}

	/**
	 * Returns information about partitions and test results for the given set of test uniform paths.
	 *
	 * In general, this method cannot rely on the assumption that uniform paths are unique across partitions. Thus, the
	 * return value is a mapping from uniform paths to a Set, in which each element describes the result in a particular
	 * partition to maintain that information.
	 */
	public SetMap<String, PartitionAndTestExecutionResult> getTestExecutionsFromAllPartitions(List<HashSet<String>> testUniformPaths)
			throws StorageException {
		TwoDimHashMap<String, String, TestExecutionWithPartition> testExecutions = getTestExecutionsForUniformPathsAndPartitions(getPartitions(),
				testUniformPaths.stream().filter(Objects::nonNull).flatMap(Collection::stream).distinct().toList());
		SetMap<String, PartitionAndTestExecutionResult> testResults = new SetMap<>();
		for (TestExecutionWithPartition execution : testExecutions.getValues()) {
			String path = execution.getTestExecution().getUniformPath();
			testResults.add(path, new PartitionAndTestExecutionResult(execution.getPartition(),
					execution.getTestExecution().getUniformPath(), execution.getTestExecution().getResult()));
		}
		return testResults;
	}

	/**
	 * Sets the given test executions in the index. Overwrites existing test executions if known.
	 */
	public void setTestExecutions(PairList<PartitionAndPath, TestExecutionWithPartition> uniformPathsAndValues)
			throws StorageException {
		Set<String> partitions = uniformPathsAndValues.getSecondList().stream()
				.map(TestExecutionWithPartition::getPartition).collect(Collectors.toSet());
		// Partitions are registered before the values are written, so the partition list covers
		// every partition that has stored executions.
		addPartitions(partitions);

		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < uniformPathsAndValues.size(); i++) {
			PartitionAndPath partitionAndPath = uniformPathsAndValues.getFirst(i);
			String key = makeKey(partitionAndPath.getPartition(), partitionAndPath.getUniformPath());
			byte[] value = serialize(uniformPathsAndValues.getSecond(i));
			keysValues.add(key, value);
		}

		// All entries are written in a single batch call.
		store.putWithStrings(keysValues);
	}

	/**
	 * Removes given {@link TestExecutionWithPartition}s. Ignores unknown combinations of test names, partitions and files.
	 */
	public void removeTestExecutions(String partition, List<String> uniformPaths) throws StorageException {
		store.removeWithStrings(makeKeys(partition, uniformPaths));
	}

	/**
	 * Removes given {@link TestExecutionWithPartition}s. Ignores unknown combinations of test names, partitions and files.
	 */
	public void removeTestExecutions(Collection<PartitionAndPath> partitionAndPaths) throws StorageException {
		removeValues(partitionAndPaths);
	}

	/**
	 * Removes, in the given partitions, the test executions whose report commit lies on another branch than the given
	 * one, i.e. those inherited from other branches.
	 */
	public void purgeFromOtherBranches(Set<String> partitions, String branchName) throws StorageException {
		List<PartitionAndPath> inherited = new ArrayList<>();
		for (String partition : partitions) {
			for (TestExecutionWithPartition execution : getTestExecutionsByUniformPath(partition).values()) {
				if (!branchName.equals(execution.getCommit().getBranchName())) {
					inherited.add(execution.getPartitionAndPath());
				}
			}
		}
		removeTestExecutions(inherited);
	}

	@Override
	public @NonNull
	TestExecutionIndexDelta resolveDelta(@NonNull KeyDelta storeDelta) {
		// Store keys are split back into partition and path, so consumers get structured keys.
		List<PartitionAndPath> addedOrChangedKeys = PartitionIndexBase.getPartitionAndPaths(storeDelta.getAddedOrChangedKeysAsStrings());
		List<PartitionAndPath> deletedKeys = PartitionIndexBase.getPartitionAndPaths(storeDelta.getDeletedKeysAsStrings());

		return new TestExecutionIndexDelta(addedOrChangedKeys, deletedKeys);
	}
}
