package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores all static test detail information that do not change between test
 * runs for all tests by their uniform paths.
 */
@Index(name = TestDetailsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TestDetailsIndex extends PartitionedIndexBase<TestDetails> implements IProjectIndex {

	/** The name of this index */
	public static final String INDEX_NAME = "test-details";

	/** Constructor */
	public TestDetailsIndex(IStore store) {
		// Keys are built from partition and uniform path, so a key prefix scan covers one
		// partition.
		super(store);
	}

	/**
	 * Returns a test detail value object if available or {@code null} for all
	 * tests available in the given partition.
	 */
	public List<TestDetails> getAllTestDetails(String partition) throws StorageException {
		return getAllTestDetails(Collections.singleton(partition));
	}

	/**
	 * Returns a test detail value object if available or {@code null} for all
	 * tests available in the given partitions.
	 */
	List<TestDetails> getAllTestDetails(Set<String> partition) throws StorageException {
		// The empty path prefix per partition collects every key of that partition before a single
		// batched read.
		ArrayList<byte[]> keys = getAllKeysInPartitions(partition);
		return StorageUtils.deserializeValues(store.get(keys));
	}

	/**
	 * Returns all keys stored in the given partitions.
	 */
	private ArrayList<byte[]> getAllKeysInPartitions(Set<String> partitions) throws StorageException {
		ArrayList<byte[]> keys = new ArrayList<>();
		for (String partition : partitions) {
			// Keys from all partitions go into one list; a partition with no entries adds nothing.
			store.scan(makeKey(partition, ""), new KeyCollectingCallback(keys));
		}
		return keys;
	}

	/**
	 * Returns a list of test detail elements for the given uniform paths stored in
	 * the given partition.
	 */
	public List<TestDetails> getTestDetails(String partition, List<UniformPath> uniformPaths) throws StorageException {
		return getValuesForUniformPaths(partition, uniformPaths);
	}

	/**
	 * Returns a list of test detail elements for the given partitions and uniform
	 * paths pairs.
	 */
	public List<TestDetails> getTestDetails(List<PartitionAndPath> partitionAndPaths) throws StorageException {
		return getValues(partitionAndPaths);
	}

	/**
	 * Returns a list of test detail elements for the given uniform paths stored in
	 * any of the given partitions. If more than one partition contains details for
	 * the same test, the value from one of them is returned. NULL is returned
	 * for values which were not found in any partition.
	 */
	public List<TestDetails> getTestDetails(Set<String> partitions, List<UniformPath> uniformPaths)
			throws StorageException {
		// The result is keyed by partition and then by uniform path string.
		Map<String, Map<String, TestDetails>> partitionsToPathToTestDetails = getValuesForUniformPaths(
				new ArrayList<>(partitions),
				uniformPaths);

		// Merged by path string; when several partitions have details for a test, the partition
		// visited last wins, and HashMap iteration order makes that choice arbitrary.
		Map<String, TestDetails> mergedTestDetails = new HashMap<>();
		for (Map<String, TestDetails> testDetailsMap : partitionsToPathToTestDetails.values()) {
			// The storage may contain entries that are null for a given key.
			// We have to remove all null entries before merging them.
			testDetailsMap.entrySet().removeIf(entry -> entry.getValue() == null);

			// Null values were removed above so they cannot overwrite a real value from an earlier
			// partition.
			mergedTestDetails.putAll(testDetailsMap);
		}
		// The result keeps the order and size of the given paths; paths found in no partition
		// yield null.
		return CollectionUtils.map(uniformPaths, uniformPath -> mergedTestDetails.get(uniformPath.toString()));
	}

	/**
	 * Updates the {@link TestDetails} for the provided test information. The
	 * last changed timestamp is set to the commit's timestamp.
	 */
	public void setTestDetails(String partition, CommitDescriptor lastChangedCommit,
			PairList<String, TestDetails> uniformPathsAndTestDetails) throws StorageException {

		// Registers the partition even when no value ends up changed.
		addPartition(partition);

		PairList<String, TestDetails> uniformPathsAndTestDetailsToUpdate = new PairList<>();
		// Previous values are looked up in input order, so index i matches the i-th pair below.
		List<TestDetails> previousValues = getValues(partition,
				uniformPathsAndTestDetails.extractFirstList());
		for (int i = 0; i < uniformPathsAndTestDetails.size(); i++) {
			String uniformPath = uniformPathsAndTestDetails.getFirst(i);
			TestDetails testDetails = uniformPathsAndTestDetails.getSecond(i);
			TestDetails predecessor = previousValues.get(i);

			// The timestamp is set before the comparison, so equality also depends on it; this
			// mutates the caller's objects.
			testDetails.setLastChangedTimestamp(lastChangedCommit.getTimestamp());

			// only store the new test details if they differ from the old ones
			if (!testDetails.equals(predecessor)) {
				uniformPathsAndTestDetailsToUpdate.add(uniformPath, testDetails);
			}
		}
		// Only changed entries are written; an empty list writes nothing.
		setValues(partition, uniformPathsAndTestDetailsToUpdate);
	}

	/** Removes the test details for the given uniform paths. */
	public void removeTests(String partition, List<String> deletedTests) throws StorageException {
		removeValues(partition, deletedTests);
	}

	/**
	 * Returns all uniform paths and test detail values from the given partition, in no particular order.
	 */
	PairList<String, TestDetails> getPathsAndTestDetailValues(String partition) throws StorageException {
		// Reads keys and values in one scan of the partition prefix instead of collecting keys
		// first.
		PairList<byte[], byte[]> allInPartition = store.getEntriesStartingWith(makePartitionKeyPrefix(partition));

		PairList<String, TestDetails> result = new PairList<>();
		for (Pair<byte[], byte[]> pair : allInPartition) {
			// The path is the second half of the split storage key.
			String uniformPath = splitKey(StringUtils.bytesToString(pair.getFirst())).getSecond();
			TestDetails testDetail = StorageUtils.deserialize(pair.getSecond());
			result.add(uniformPath, testDetail);
		}

		return result;
	}
}
