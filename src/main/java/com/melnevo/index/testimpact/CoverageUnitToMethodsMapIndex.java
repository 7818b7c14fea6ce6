package com.melnevo.index.testimpact;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/**
 * Holds the mapping between tests and covered methods. This index consists of two kinds of keys:
 * <p/>
 * <p>
 * 1) The key [TEST_PREFIX, testPartition (int), testUniformPath (int)] yields the list of methods covered
 * by that test.
 * </p>
 * <p/>
 * <p>
 * 2) The key [METHOD_PREFIX, method path (int), method id (int), test partition (int)] yields the list of tests
 * covering that method.
 * </p>
 * <p/>
 */
@Index(name = CoverageUnitToMethodsMapIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS}, valueClasses = {String.class})
public class CoverageUnitToMethodsMapIndex extends PartitionIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "tests-to-methods";

	/** The prefix for test keys. */
	private static final byte[] TEST_PREFIX = new byte[]{1};

	/** The prefix for method keys. */
	private static final byte[] METHOD_PREFIX = new byte[]{2};

	private static final long NO_TIMESTAMP = -1;

	/**
	 * How many methods to update at once.
	 */
	private static final int MAX_METHOD_CHUNKS = Integer.getInteger("com.melnevo.test-impact-method-chunk-size", 100);

	/** Constructor. */
	public CoverageUnitToMethodsMapIndex(IStore store) {
		super(store);
	}

	/**
	 * Appends the collected coverage data for a test run to the index.
	 */
	public void appendCoverageInfos(long timestamp, SetMap<PartitionAndPath, MethodId> testMethodsList)
			throws StorageException {
		// The diff must be computed before the test entries are overwritten, because it reads the
		// old method sets from those same entries.
		MethodToTestsMappingUpdater changeOperations = new MethodToTestsMappingUpdater();
		calculateChangeOperations(testMethodsList, changeOperations);
		// Test entries are written before the method entries, so a failure after this point leaves
		// the method-to-tests side stale while the test side is already new.
		overwriteTestToMethodsMapping(timestamp, testMethodsList);
		applyOperationsToMethodsToCoverageUnitMappings(changeOperations);
	}

	/**
	 * Applies the operations from the given {@link MethodToTestsMappingUpdater} to the existing
	 * method-to-tests mappings.
	 */
	public void applyOperationsToMethodsToCoverageUnitMappings(MethodToTestsMappingUpdater mappingUpdater)
			throws StorageException {
		Set<MethodId> affectedMethods = mappingUpdater.getAffectedMethods();
		Set<String> affectedPartitions = mappingUpdater.getAffectedPartitions();

		// Affected methods are loaded and rewritten in chunks of MAX_METHOD_CHUNKS to bound the
		// number of keys per store read and write; with the default 100, 250 methods take three
		// rounds of 100, 100 and 50.
		Iterable<List<MethodId>> methodsToUpdateChunked = Iterables.partition(affectedMethods, MAX_METHOD_CHUNKS);
		for (List<MethodId> methodsChunk : methodsToUpdateChunked) {
			// Only partitions touched by the updater are read, so entries of untouched partitions
			// are neither loaded nor rewritten.
			Map<MethodId, PartitionedTestSet> methodToTestsMapping = getTestsCoveringMethods(methodsChunk,
					affectedPartitions);
			mappingUpdater.applyTo(methodToTestsMapping);
			storeMethodEntries(methodToTestsMapping);
		}
	}

	/**
	 * Calculates the set of changes that we need to apply to our methods ("which tests covered method XYZ"
	 * mapping) to obtain the new mapping that results from overwriting the coverage of each test in
	 * "testMethodsList" with the new list of methods in that list.
	 */
	public void calculateChangeOperations(SetMap<PartitionAndPath, MethodId> testMethodsList,
										  MethodToTestsMappingUpdater changeOperations) throws StorageException {
		List<PartitionAndPath> currentExecutedTests = new ArrayList<>(testMethodsList.getKeys());
		// The returned list is index-aligned with currentExecutedTests, and an entry is null when
		// a test has no stored coverage yet.
		List<MethodSet> previouslyCoveredMethods = getMethodSetsCoveredBy(currentExecutedTests);
		for (int i = 0; i < testMethodsList.size(); i++) {
			MethodSet oldMethods = previouslyCoveredMethods.get(i);
			if (oldMethods == null) {
				// A test without prior coverage is treated as having covered nothing, so every new
				// method counts as newly covered.
				oldMethods = new MethodSet(NO_TIMESTAMP);
			}

			PartitionAndPath testCase = currentExecutedTests.get(i);
			MethodSet newMethods = new MethodSet(NO_TIMESTAMP, testMethodsList.getCollection(testCase));

			// Old minus new gives the methods to drop this test from; new minus old gives the
			// methods to add it to; methods in both are left unchanged.
			MethodSet methodsNotExecutedAnymore = MethodSet.getRelativeComplement(oldMethods, newMethods);
			MethodSet newlyExecutedMethods = MethodSet.getRelativeComplement(newMethods, oldMethods);

			for (MethodId method : methodsNotExecutedAnymore) {
				changeOperations.markAsNoLongerCoveredByTest(method, testCase);
			}
			for (MethodId method : newlyExecutedMethods) {
				changeOperations.markAsNewlyCoveredByTest(method, testCase);
			}
		}
	}

	/**
	 * Stores the given method-to-tests mappings by overwriting existing mappings.
	 */
	void storeMethodEntries(Map<MethodId, PartitionedTestSet> methodLocationToTestsMapping) throws StorageException {
		PairList<byte[], byte[]> updatedEntries = new PairList<>();
		for (Map.Entry<MethodId, PartitionedTestSet> mapping : methodLocationToTestsMapping.entrySet()) {
			PartitionedTestSet tests = mapping.getValue();
			// One key is written per method and partition; a partition whose test set is present
			// but empty is still stored, as an empty value.
			for (String partition : tests.getPartitions()) {
				updatedEntries.add(makeMethodKey(mapping.getKey(), partition),
						serializeTestList(tests.getTestsFromPartition(partition)));
			}
		}
		store.put(updatedEntries);
	}

	/**
	 * Serializes the given test list.
	 */
	private byte[] serializeTestList(UnmodifiableSet<String> testsPaths) throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		List<Integer> abbreviations = abbreviator.abbreviate(new ArrayList<>(testsPaths));
		// Sorting the abbreviation ids makes the stored bytes independent of the set's iteration
		// order.
		List<Integer> list = CollectionUtils.sort(abbreviations);

		// Each test is stored as one 4-byte abbreviation id, so three tests give a 12-byte value.
		byte[] data = new byte[list.size() * 4];
		for (int i = 0; i < list.size(); i++) {
			ByteArrayUtils.putIntIntoByteArray(data, i * 4, list.get(i));
		}
		return data;
	}

	/**
	 * Deserializes the given test list.
	 */
	private @NonNull List<String> deserializeTestList(byte[] data) throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();

		List<String> tests = new ArrayList<>();
		// Reads the value in 4-byte steps, the inverse of serializeTestList; the length is assumed
		// to be a multiple of 4.
		for (int offset = 0; offset < data.length; offset += 4) {
			tests.add(abbreviator.unabbreviate(ByteArrayUtils.getIntFromByteArray(data, offset)));
		}
		return tests;
	}

	/**
	 * Stores the given test entries by overwriting existing entries.
	 */
	void storeTestEntries(Map<PartitionAndPath, MethodSet> testEntries) throws StorageException {
		PairList<byte[], byte[]> updatedEntries = new PairList<>();
		for (Map.Entry<PartitionAndPath, MethodSet> testEntry : testEntries.entrySet()) {
			updatedEntries.add(makeTestKey(testEntry.getKey()), testEntry.getValue().serialize(store.getAbbreviator()));
		}
		store.put(updatedEntries);
	}

	/**
	 * Removes information about the given test method locations.
	 */
	void removeMethodLocations(Collection<MethodId> methodLocations) throws StorageException {
		// Removes the keys of the given methods in every partition of this index, whether or not
		// an entry exists.
		store.remove(makeMethodKeys(methodLocations, getPartitions()));
	}

	/**
	 * Returns a partitioned test set for each of the given methods from all partitions.
	 */
	public Map<MethodId, PartitionedTestSet> getTestsCoveringMethods(Collection<MethodId> methods)
			throws StorageException {
		return getTestsCoveringMethods(methods, getPartitions());
	}

	/**
	 * Returns the test IDs for each of the given methods, but only uses data from the given partitions. The result
	 * contains an entry for each of the given methods with a new test set even if no tests are found for that method.
	 */
	public Map<MethodId, PartitionedTestSet> getTestsCoveringMethods(Collection<MethodId> methods,
																	 Collection<String> partitions) throws StorageException {
		// Keys are built method-major, one per method and partition, so the store returns a value
		// list of the same length and order.
		Map<MethodId, PartitionedTestSet> result = new HashMap<>();
		List<byte[]> keys = makeMethodKeys(methods, partitions);
		List<byte[]> values = store.get(keys);
		CollectionUtils.forEachWithException(keys, values, (key, value) -> {
			Pair<MethodId, String> methodIdAndPartition = splitKeyToMethodIdAndPartition(key);
			// The entry is created before the null check so that every requested method appears in
			// the result, even without coverage.
			PartitionedTestSet partitionedTestSet = result.computeIfAbsent(methodIdAndPartition.getFirst(),
					(Function<MethodId, PartitionedTestSet>) m -> new PartitionedTestSet());
			if (value == null) {
				return;
			}

			List<String> tests = deserializeTestList(value);
			partitionedTestSet.addAll(methodIdAndPartition.getSecond(), tests);
		});
		return result;
	}

	/** Returns the list of tests covering the given method. */
	public PartitionedTestSet getTestsCoveringMethod(MethodId method) throws StorageException {
		Map<MethodId, PartitionedTestSet> testsCoveringMethods = getTestsCoveringMethods(List.of(method));
		// computeIfAbsent is a fallback for a missing method; the two-argument lookup already adds
		// an entry for each requested method.
		return testsCoveringMethods.computeIfAbsent(method, (key) -> new PartitionedTestSet());
	}

	/** Replaces the covered methods of the given test cases with the given methods. */
	public void overwriteTestToMethodsMapping(long timestamp, SetMap<PartitionAndPath, MethodId> testMethodsList)
			throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (PartitionAndPath testCase : testMethodsList.getKeys()) {
			byte[] key = makeTestKey(testCase);

			MethodSet newMethodSet = new MethodSet(timestamp, testMethodsList.getCollection(testCase));
			byte[] value = newMethodSet.serialize(store.getAbbreviator());
			keysValues.add(key, value);
		}
		store.put(keysValues);
	}

	/** Returns the list of methods covered by the given tests. */
	public List<MethodSet> getMethodSetsCoveredBy(List<PartitionAndPath> tests) throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		// Shared across all deserialized sets so each abbreviation id is turned into a UniformPath
		// only once per call.
		Map<Integer, UniformPath> uniformPathsByAbbreviation = new HashMap<>();

		return CollectionUtils.mapWithException(store.get(makeTestKeys(tests)),
				data -> MethodSet.deserialize(data, abbreviator, uniformPathsByAbbreviation));
	}

	/**
	 * Returns the key for looking up tests.
	 */
	private byte[] makeTestKey(PartitionAndPath testCase) throws StorageException {
		return ByteArrayUtils.concat(TEST_PREFIX,
				ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(StringUtils.emptyIfNull(testCase.getPartition()))),
				ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(testCase.getUniformPath())));
	}

	/** Returns the keys to look up the given tests. */
	private List<byte[]> makeTestKeys(List<PartitionAndPath> testCases) throws StorageException {
		return CollectionUtils.mapWithException(testCases, testCase -> makeTestKey(testCase));
	}

	/**
	 * Returns a key prefix to select all tests in the given partition.
	 */
	private byte[] makeTestPrefixKey(String partition) throws StorageException {
		return ByteArrayUtils.concat(TEST_PREFIX,
				ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(partition)));
	}

	/** Returns the key to check the coverage of the given method by the given partition. */
	private byte[] makeMethodKey(MethodId method, String partition) throws StorageException {
		// Key layout: prefix byte, abbreviated method path, method id, abbreviated partition, each
		// as 4 bytes, for 13 bytes in total.
		return ByteArrayUtils.concat(METHOD_PREFIX,
				ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(method.getUniformPath().toString())),
				ByteArrayUtils.intToByteArray(method.getId()),
				ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(partition)));
	}

	// Decodes a key built by makeMethodKey, reading the three 4-byte ints after the prefix in the
	// same order.
	private Pair<MethodId, String> splitKeyToMethodIdAndPartition(byte[] key) throws StorageException {
		int offset = METHOD_PREFIX.length;
		int pathId = ByteArrayUtils.getIntFromByteArray(key, offset);
		UniformPath uniformPath = UniformPath.parse(store.getAbbreviator().unabbreviate(pathId));
		offset += 4;
		int methodId = ByteArrayUtils.getIntFromByteArray(key, offset);
		offset += 4;
		String partition = store.getAbbreviator().unabbreviate(ByteArrayUtils.getIntFromByteArray(key, offset));
		return Pair.createPair(MethodIdPool.getOrCreate(uniformPath, methodId), partition);
	}

	/**
	 * Returns the keys to look up tests in the given partitions.
	 */
	private List<byte[]> makeMethodKeys(Collection<MethodId> methods, Collection<String> partitions)
			throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		for (MethodId method : methods) {
			for (String partition : partitions) {
				keys.add(makeMethodKey(method, partition));
			}
		}
		return keys;
	}

	/**
	 * Returns the set of all tests that are covering the given methods in the given partitions.
	 */
	public PartitionedTestSet getAllCoveringTestsForMethodsMerged(Set<String> partitions, Set<MethodId> methods)
			throws StorageException {
		PartitionedTestSet result = new PartitionedTestSet();
		List<byte[]> keys = makeMethodKeys(methods, partitions);
		List<byte[]> values = store.get(keys);
		CollectionUtils.forEachWithException(keys, values, (key, value) -> {
			if (value == null) {
				return;
			}

			Pair<MethodId, String> methodIdAndPartition = splitKeyToMethodIdAndPartition(key);
			List<String> tests = deserializeTestList(value);
			result.addAll(methodIdAndPartition.getSecond(), tests);
		});
		return result;
	}

	/** Returns those of the methods that are covered by at least one test in the given partitions. */
	public Set<MethodId> retainMethodsWithTestwiseCoverage(List<MethodId> methods, Set<String> partitions)
			throws StorageException {
		Set<MethodId> result = new HashSet<>();
		List<byte[]> keys = makeMethodKeys(methods, partitions);
		List<byte[]> values = store.get(keys);
		for (int i = 0; i < keys.size(); i++) {
			byte[] value = values.get(i);
			// An empty value is a method whose tests were all removed, so it has no coverage.
			if (value != null && value.length > 0) {
				result.add(splitKeyToMethodIdAndPartition(keys.get(i)).getFirst());
			}
		}
		return result;
	}

	/** Returns all test entries that are known in the given partitions. */
	public List<PartitionAndPath> getAllTests(Set<String> partitions) throws StorageException {
		List<PartitionAndPath> result = new ArrayList<>();
		StorageStringAbbreviator abbreviator = store.getAbbreviator();

		// The test path id follows the prefix and the 4-byte partition id.
		int testPathOffset = TEST_PREFIX.length + 4;

		for (final String partition : partitions) {
			ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
				@Override
				protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
					String testPath = abbreviator
							.unabbreviate(ByteArrayUtils.getIntFromByteArray(key, testPathOffset));

					PartitionAndPath partitionAndTest = PartitionAndPath.forCoverageUnit(partition, testPath);
					result.add(partitionAndTest);
				}
			};

			// A scan with the prefix plus partition id visits only that partition's test keys;
			// errors raised in the callback are rethrown right after the scan.
			store.scanKeys(makeTestPrefixKey(partition), callback);
			callback.throwCaughtException();
		}

		return result;
	}

	/**
	 * Deletes the given coverage units
	 */
	public void deleteCoverageUnits(List<PartitionAndPath> testPartitionAndUniformPaths) throws StorageException {

		// Delete operations are computed from the stored test entries, so those entries must only
		// be removed after this.
		MethodToTestsMappingUpdater deleteOperations = calculateDeleteOperations(testPartitionAndUniformPaths);

		applyOperationsToMethodsToCoverageUnitMappings(deleteOperations);

		// Test keys are removed last; removing them first would leave nothing from which to find
		// the methods to update.
		store.remove(makeTestKeys(testPartitionAndUniformPaths));
	}

	private MethodToTestsMappingUpdater calculateDeleteOperations(List<PartitionAndPath> testPartitionAndUniformPaths)
			throws StorageException {
		List<MethodSet> coveredMethods = getMethodSetsCoveredBy(testPartitionAndUniformPaths);

		MethodToTestsMappingUpdater mappingUpdater = new MethodToTestsMappingUpdater();
		for (int i = 0; i < testPartitionAndUniformPaths.size(); i++) {
			MethodSet oldMethods = coveredMethods.get(i);
			if (oldMethods == null) {
				// A test without a stored entry covers nothing, so it yields no operations.
				continue;
			}

			PartitionAndPath testCase = testPartitionAndUniformPaths.get(i);
			for (MethodId method : oldMethods) {
				mappingUpdater.markAsNoLongerCoveredByTest(method, testCase);
			}
		}
		return mappingUpdater;
	}

	/** Returns the set of all method locations covered by the given test in the given partitions. */
	public Set<MethodId> getMethodsCoveredBy(UniformPath pathToTest, Collection<String> partitions)
			throws StorageException {
		List<PartitionAndPath> testInAllPartitions = resolveTestInPartitions(pathToTest, partitions);
		return getMethodsCoveredBy(testInAllPartitions).stream().flatMap(java.util.Collection::stream)
				.collect(Collectors.toSet());
	}

	/**
	 * Returns all test cases of the collection of test cases that have coverage.
	 */
	public Set<PartitionAndPath> resolveTestsWithCoverage(List<PartitionAndPath> coverageUnits)
			throws StorageException {
		List<byte[]> values = store.get(makeTestKeys(coverageUnits));
		Set<PartitionAndPath> coverageUnitsWithCoverage = new HashSet<>();
		for (int i = 0; i < coverageUnits.size(); i++) {
			// A present value, even one for an empty method set, counts as having coverage.
			if (values.get(i) != null) {
				coverageUnitsWithCoverage.add(coverageUnits.get(i));
			}
		}
		return coverageUnitsWithCoverage;
	}

	/**
	 * Returns the test cases in the given partitions that have coverage and whose uniform path is one of the given
	 * paths.
	 */
	public List<PartitionAndPath> resolveTestsWithCoverage(Set<String> testPaths, Iterable<String> partitions)
			throws StorageException {
		List<PartitionAndPath> result = new ArrayList<>();
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		int testPathOffset = TEST_PREFIX.length + 4;

		for (final String partition : partitions) {
			ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
				@Override
				protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
					String testUniformPath = abbreviator
							.unabbreviate(ByteArrayUtils.getIntFromByteArray(key, testPathOffset));
					// The whole partition is scanned and filtered in memory, since only the
					// partition, not the test path, can serve as a key prefix here.
					if (testPaths.contains(testUniformPath)) {
						result.add(PartitionAndPath.forCoverageUnit(partition, testUniformPath));
					}
				}
			};
			store.scanKeys(makeTestPrefixKey(partition), callback);
			callback.throwCaughtException();
		}

		return result;
	}

	/**
	 * Resolves given uniform path for tests to {@link PartitionAndPath} in the given partitions.
	 */
	private static List<PartitionAndPath> resolveTestInPartitions(final UniformPath pathToTest,
																   Collection<String> partitions) {
		return CollectionUtils.map(partitions,
				partition -> PartitionAndPath.forCoverageUnit(partition, pathToTest.toString()));
	}

	/** Returns a list with the set of each test's covered methods (indices correspond to the input list). */
	public List<Set<MethodId>> getMethodsCoveredBy(List<PartitionAndPath> testCases) throws StorageException {
		List<MethodSet> methodSets = getMethodSetsCoveredBy(testCases);
		return CollectionUtils.map(methodSets, methodSet -> {
			if (methodSet == null) {
				// Tests with no stored entry map to an empty set, so the result stays aligned with
				// the input.
				return Collections.emptySet();
			}
			return methodSet.toSet();
		});
	}

	/** Returns all known method locations. */
	public Set<MethodId> getAllMethodIds() throws StorageException {
		Set<MethodId> keys = new HashSet<>();
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// A method with entries in several partitions has several keys, which the set
				// collapses into one.
				keys.add(splitKeyToMethodIdAndPartition(key).getFirst());
			}
		};
		store.scanKeys(METHOD_PREFIX, callback);
		callback.throwCaughtException();
		return keys;
	}

	/** Returns all method entries. Usually only useful for debugging and tests. */
	@VisibleForTesting
	public Map<MethodId, PartitionedTestSet> getAllMethodEntries() throws StorageException {
		Map<MethodId, PartitionedTestSet> result = new HashMap<>();
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				Pair<MethodId, String> methodIdAndPartition = splitKeyToMethodIdAndPartition(key);
				PartitionedTestSet partitionedTestSet = result.computeIfAbsent(methodIdAndPartition.getFirst(),
						(methodId) -> new PartitionedTestSet());
				partitionedTestSet.addAll(methodIdAndPartition.getSecond(), deserializeTestList(value));
			}
		};
		// Unlike the key-only scans, this scan needs the values so it can decode the test lists.
		store.scan(METHOD_PREFIX, callback);
		callback.throwCaughtException();
		return result;
	}

	/** Returns all test entries. Usually only useful for debugging and tests. */
	@VisibleForTesting
	public Map<PartitionAndPath, MethodSet> getAllTestEntries() throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		int partitionOffset = TEST_PREFIX.length;
		int testPathOffset = TEST_PREFIX.length + 4;
		Map<Integer, UniformPath> uniformPathsByAbbreviation = new HashMap<>();

		PairList<PartitionAndPath, MethodSet> result = new PairList<>();

		// Only partitions known to this index are scanned, one prefix per partition.
		store.scanEntriesStartingWith(
				CollectionUtils.mapWithException(getPartitions(), partition -> makeTestPrefixKey(partition)),
				(key, value) -> {
					String partition = abbreviator
							.unabbreviate(ByteArrayUtils.getIntFromByteArray(key, partitionOffset));
					String testUniformPath = abbreviator
							.unabbreviate(ByteArrayUtils.getIntFromByteArray(key, testPathOffset));
					result.add(PartitionAndPath.forCoverageUnit(partition, testUniformPath),
							MethodSet.deserialize(value, abbreviator, uniformPathsByAbbreviation));
				});
		// Builds a map from the collected pairs; each test key occurs once per scan, so keys do
		// not repeat.
		return result.toMap();
	}

	/** Returns the corresponding entries for a list of tests. */
	public Map<PartitionAndPath, MethodSet> getTestEntries(List<PartitionAndPath> tests) throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		Map<Integer, UniformPath> uniformPathsByAbbreviation = new HashMap<>();

		Map<PartitionAndPath, MethodSet> result = new HashMap<>();
		List<byte[]> keys = makeTestKeys(tests);
		List<byte[]> values = store.get(keys);
		for (int i = 0; i < tests.size(); i++) {
			// Tests without a stored entry are left out of the map rather than mapped to an empty
			// set.
			if (values.get(i) != null) {
				result.put(tests.get(i),
						MethodSet.deserialize(values.get(i), abbreviator, uniformPathsByAbbreviation));
			}
		}
		return result;
	}
}
