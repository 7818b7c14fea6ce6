package com.melnevo.core.findings;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Index for {@link IndexFinding}s. These findings are stored and indexed by partition and uniform path.
 */
public abstract class FindingsIndexBase extends IndexBase {

	/**
	 * Key is made up of two integers: the abbreviated partition name and the uniform path
	 */
	protected FindingsIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Stores the findings at the given location, thereby overwriting any previous findings for that entry.
	 */
	public void setFindings(String partition, String uniformPath, ArrayList<IndexFinding> findings,
							FindingsSchema findingsSchema) throws StorageException {
		// Every finding must lie at the given path, because the stored key holds only partition
		// and path and a mismatched finding would be filed under the wrong location.
		checkValidLocation(uniformPath, findings);
		// Without a schema no finding is adapted or dropped, and all are stored as given, only
		// sorted.
		CodeScopeAware<FindingsSchema> findingsSchemasByCodeScopeName = CodeScopeAware.empty();
		if (findingsSchema != null) {
			findingsSchemasByCodeScopeName = CodeScopeAware.defaultCodeScopeWithValue(findingsSchema);
		}
		setFindings(partition, PairList.from(uniformPath,
				adaptFindings(findings, findingsSchemasByCodeScopeName, null, CodeScopeName.DEFAULT)));
	}

	/**
	 * See {@link #setFindings(String, PairList, FindingsSchema)}
	 */
	protected void setFindings(String partition, PairList<String, ArrayList<IndexFinding>> uniformPathsAndValues)
			throws StorageException {
		// Partition and all paths are abbreviated in one call, so each string costs one lookup
		// even when it occurs several times.
		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(
				CollectionUtils.unionSet(Collections.singletonList(partition), uniformPathsAndValues.extractFirstList())
		);

		// Registers the partition in the stored partition list so that removing from all
		// partitions later also reaches these keys.
		addPartitions(Set.of(partition));

		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (int i = 0; i < uniformPathsAndValues.size(); i++) {
			// Key layout is 4 bytes of the abbreviated partition followed by 4 bytes of the
			// abbreviated path, 8 bytes in all; the partition prefix lets whole partitions be
			// scanned.
			byte[] key = makeAbbreviatedKey(abbreviationMap.get(partition), abbreviationMap.get(uniformPathsAndValues.getFirst(i)));
			// The cast is needed because ArrayList is Serializable while the generic type does not
			// say so.
			byte[] value = StorageUtils.serialize((Serializable) uniformPathsAndValues.getSecond(i));
			keysValues.add(key, value);
		}

		store.put(keysValues);
	}

	private void addPartitions(Set<String> partitionsToAdd) throws StorageException {
		PartitionIndexUtils.addStoredPartitions(store, partitionsToAdd);
	}

	/**
	 * Keys built here must match those from makeKeys byte for byte, or later reads and removals
	 * will miss entries.
	 */
	private static byte[] makeAbbreviatedKey(int abbreviatedPartition, int abbreviatedUniformPath) {
		return ByteArrayUtils.concat(ByteArrayUtils.intToByteArray(abbreviatedPartition),
				ByteArrayUtils.intsToByteArray(abbreviatedUniformPath));
	}

	/**
	 * Stores the findings for all locations in the given list, which is more efficient than storing them one by one.
	 * For each location all former findings are overwritten with the given findings.
	 * <p>
	 * Returns the number of findings per type that were dropped because they could not be adapted to the schema.
	 *
	 * @throws StorageException if storing the findings fails.
	 * @deprecated Use {@link #setFindings(String, PairList, CodeScopeAware, Map)} instead
	 */
	@Deprecated
	public CounterSet<String> setFindings(String partition, PairList<String, ? extends List<IndexFinding>> findings, @Nullable
	FindingsSchema findingsSchema) throws StorageException {
		CodeScopeAware<FindingsSchema> codeScopeToFindingsSchemaMapping = CodeScopeAware.empty();
		if (findingsSchema != null) {
			codeScopeToFindingsSchemaMapping = CodeScopeAware.defaultCodeScopeWithValue(findingsSchema);
		}
		CodeScopeAware<CounterSet<String>> droppedFindingTypes = setFindings(
				partition,
				findings,
				codeScopeToFindingsSchemaMapping,
				null);
		// Only default-scope counts can occur here, since the schema mapping holds the default
		// scope alone; the missing entry means nothing was dropped.
		if (!droppedFindingTypes.contains(CodeScopeAware.DEFAULT_CODE_SCOPE)) {
			return CounterSet.empty();
		}
		return droppedFindingTypes.getValue(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/**
	 * Stores the findings for all locations in the given list, which is more efficient than storing them one by one. For
	 * each location all former findings are overwritten with the given findings. Returns a map stating how often each
	 * {@link IndexFinding} type was dropped, keyed by code scope name.
	 * 
	 * @param uniformPathToCodeScopeMapping optional map that explicitly defines, which {@link CodeScopeName} the code
	 *                                      scope corresponding to the uniform-path at which findings are stored is.
	 *                                      Important for files that contain code in multiple languages (e.g., ".html"
	 *                                      files) since here the code scope name cannot be derived from the finding
	 *                                      type ID. If given, code scope names derived from the finding type ID take
	 *                                      precedence over those derived from the uniform path at which the findings
	 *                                      are stored.
	 * 
	 * @throws StorageException if storing the findings fails.
	 */
	public CodeScopeAware<CounterSet<String>> setFindings(String partition,
														  PairList<String, ? extends List<IndexFinding>> findings,
														  CodeScopeAware<FindingsSchema> codeScopeToFindingsSchemaMapping,
														  @Nullable Map<String, CodeScopeName> uniformPathToCodeScopeMapping)
			throws StorageException {

		PairList<String, ArrayList<IndexFinding>> adaptedFindings = new PairList<>(findings.size());
		CodeScopeAware<CounterSet<String>> droppedFindingTypes = CodeScopeAware.empty();
		for (int i = 0; i < findings.size(); i++) {
			String uniformPath = findings.getFirst(i);
			// An empty list is still written so that the stored value for the path is overwritten
			// with no findings instead of keeping older ones.
			if (findings.getSecond(i).isEmpty()) {
				// important to keep the entry present as empty
				adaptedFindings.add(uniformPath, new ArrayList<>());
			} else {
				// A null scope from the mapping lets adaptFindings fall back to the default scope.
				CodeScopeName codeScopeNameOfFindingLocationPath = null;
				if (uniformPathToCodeScopeMapping != null) {
					codeScopeNameOfFindingLocationPath = uniformPathToCodeScopeMapping.get(uniformPath);
				}

				checkValidLocation(uniformPath, findings.getSecond(i));
				adaptedFindings.add(uniformPath, adaptFindings(findings.getSecond(i),
						codeScopeToFindingsSchemaMapping, droppedFindingTypes, codeScopeNameOfFindingLocationPath));
			}
		}
		setFindings(partition, adaptedFindings);

		return droppedFindingTypes;
	}

	/**
	 * Stores the findings for all locations for all partitions in the given list, which is more efficient than storing
	 * them one by one. For each location all former findings are overwritten with the given findings.
	 * <p>
	 * Returns a CounterSet counting the dropped findings per {@link IndexFinding} type.
	 * <p>
	 * If the newly set findings for a partition and location path contain no findings at all, the entry is removed in
	 * the index.
	 *
	 * @deprecated use {@link #setFindings(String, PairList, CodeScopeAware,  Map)} instead
	 */
	@Deprecated
	public CounterSet<String> setFindings(
			Map<String, Map<String, ArrayList<IndexFinding>>> findingsWithPartition, FindingsSchema findingsSchema)
			throws StorageException {
		Map<String, Map<String, ArrayList<IndexFinding>>> adaptedFindingsWithPartition = HashMap
				.newHashMap(findingsWithPartition.size());
		Set<PartitionAndPath> partitionAndPathsToRemove = new HashSet<>();
		CounterSet<String> droppedFindingTypes = new CounterSet<>();

		for (var entry : findingsWithPartition.entrySet()) {
			String partition = entry.getKey();
			Map<String, ArrayList<IndexFinding>> findings = entry.getValue();

			Map<String, ArrayList<IndexFinding>> adaptedFindings = HashMap.newHashMap(findings.size());
			// Findings are regrouped by each finding's own path, so the outer map keys are not
			// used here; checkValidLocation then holds by construction.
			for (var uniformPathAndFindings : groupByLocationPath(findings.values()).entrySet()) {
				String uniformPath = uniformPathAndFindings.getKey();
				checkValidLocation(uniformPath, uniformPathAndFindings.getValue());
				CodeScopeAware<FindingsSchema> findingsSchemasByCodeScopeName = CodeScopeAware.empty();
				if (findingsSchema != null) {
					findingsSchemasByCodeScopeName = CodeScopeAware.defaultCodeScopeWithValue(findingsSchema);
				}
				adaptedFindings.put(uniformPath,
						adaptFindings(uniformPathAndFindings.getValue(),
								findingsSchemasByCodeScopeName,
								CodeScopeAware.defaultCodeScopeWithValue(droppedFindingTypes), CodeScopeName.DEFAULT));
			}
			adaptedFindingsWithPartition.put(partition, adaptedFindings);
			// Paths whose new list is empty never show up in the grouping above, so they are
			// collected here and their old entries removed after the write.
			findings.forEach((uniformPath, findingsForPath) -> {
				if (findingsForPath.isEmpty()) {
					partitionAndPathsToRemove.add(new PartitionAndPath(partition, uniformPath));
				}
			});
		}
		// Writing must come before removal; both sets of paths are disjoint because empty lists
		// produce no grouped entry.
		setFindings(adaptedFindingsWithPartition);
		removeFindingsForPartitionsAndPaths(partitionAndPathsToRemove);

		return droppedFindingTypes;
	}

	private void setFindings(Map<String, Map<String, ArrayList<IndexFinding>>> uniformPathsAndValuesWithPartition)
			throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		Set<String> partitions = uniformPathsAndValuesWithPartition.keySet();
		// All partitions and paths across the whole map are abbreviated in a single call.
		Map<String, Integer> abbreviationMap = store.getAbbreviator()
				.buildAbbreviationMap(CollectionUtils.unionSet(partitions,
						uniformPathsAndValuesWithPartition.values().stream().map(Map::keySet)
								.flatMap(Collection::stream).collect(Collectors.toSet())));

		for (var uniformPathsAndValuesPerPartition : uniformPathsAndValuesWithPartition.entrySet()) {
			String partition = uniformPathsAndValuesPerPartition.getKey();
			Map<String, ArrayList<IndexFinding>> uniformPathsAndValues = uniformPathsAndValuesPerPartition.getValue();
			for (var uniformPathAndValue : uniformPathsAndValues.entrySet()) {
				byte[] key = makeAbbreviatedKey(abbreviationMap.get(partition),
						abbreviationMap.get(uniformPathAndValue.getKey()));
				byte[] value = StorageUtils.serialize(uniformPathAndValue.getValue());
				keysValues.add(key, value);
			}
		}
		// The partition list is updated before the findings are put.
		addPartitions(partitions);
		store.put(keysValues);
	}

	/**
	 * De-duplicates the location path and groups the findings for each location path.
	 */
	private static Map<String, List<IndexFinding>> groupByLocationPath(Collection<ArrayList<IndexFinding>> findings) {
		return findings.stream().flatMap(Collection::stream)
				.collect(Collectors.groupingBy(finding -> finding.getLocation().getUniformPath()));
	}

	/**
	 * Checks that all given findings have the right location path.
	 */
	private static void checkValidLocation(String uniformPath, Collection<IndexFinding> findings) {
		for (IndexFinding finding : findings) {
			CCSMAssert.isTrue(uniformPath.equals(finding.getLocation().getUniformPath()),
					"Expected location of finding to be " + uniformPath + ", but was: "
							+ finding.getLocation().getUniformPath());
		}
	}

	/**
	 * Adapts the index findings by applying the {@link FindingsSchema} for the specific code scope in which the finding
	 * was added.
	 * <p>
	 * Returns the adapted findings, sorted. Findings that were not adaptable are dropped and, if
	 * <code>droppedFindingTypes</code> is given, counted there per {@link IndexFinding} type.
	 * 
	 * @see FindingsSchema
	 */
	private static ArrayList<IndexFinding> adaptFindings(List<IndexFinding> findings,
														 CodeScopeAware<FindingsSchema> codeScopeToFindingsSchemaMapping,
														 CodeScopeAware<CounterSet<String>> droppedFindingTypes, CodeScopeName codeScopeNameOfFindingLocationPath) {
		ArrayList<IndexFinding> result = new ArrayList<>();
		for (IndexFinding finding : findings) {
			CodeScopeName codeScopeName = finding.getCodeScopeName();
			// Scope is chosen in this order: the finding's own scope, then the scope given for the
			// path, then the default scope.
			if (codeScopeName == null) {
				codeScopeName = codeScopeNameOfFindingLocationPath;
			}
			if (codeScopeName == null) {
				codeScopeName = CodeScopeName.DEFAULT;
			}
			// The stored finding keeps the scope it is rated in.
			finding.setCodeScopeName(codeScopeName);

			FindingsSchema findingsSchema = codeScopeToFindingsSchemaMapping.getValueOrNull(codeScopeName);
			// Findings in a scope without a schema are kept unchanged and never counted as
			// dropped.
			if (findingsSchema == null) {
				// No schema defined --> can't do anything
				result.add(finding);
				continue;
			}

			// A null result means the finding cannot fit the schema; it is dropped and counted
			// under its scope by type ID when a counter is given.
			IndexFinding adaptedFinding = findingsSchema.adaptFinding(finding);
			if (adaptedFinding != null) {
				// Adaptation successful --> add to result
				result.add(adaptedFinding);
			} else {
				if (droppedFindingTypes != null) {
					CounterSet<String> droppedInCodeScope = droppedFindingTypes.getOrComputeValue(codeScopeName,
							scopeName -> new CounterSet<>());
					droppedInCodeScope.inc(finding.getTypeId());
				}
			}
		}

		// Sorting gives a stable order in the stored value, so equal finding sets serialize the
		// same way.
		result.sort(IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
		return result;
	}

	/**
	 * Removes all findings at the given locations from the given partition.
	 */
	public void removeFindingsForPartitionsAndPaths(String partition, List<String> uniformPaths)
			throws StorageException {
		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(
				CollectionUtils.unionSet(uniformPaths, Collections.singletonList(partition)));

		store.remove(makeKeys(abbreviationMap.get(partition), CollectionUtils.map(uniformPaths, abbreviationMap::get)));
	}

	/**
	 * Removes all findings for any location from the given partition.
	 */
	public void removeFindingsForPartitions(List<String> partitions) throws StorageException {
		List<byte[]> prefixes = new ArrayList<>(partitions.size());
		for (String partition : partitions) {
			prefixes.add(makePartitionKeyPrefix(partition));
		}
		List<byte[]> keys = new ArrayList<>();
		// Collects every key starting with the partition's 4-byte prefix, which covers all paths
		// of that partition.
		store.scanKeys(prefixes, new KeyCollectingCallback(keys));
		store.remove(keys);
	}

	/**
	 * Removes the findings stored for the given combinations of partition and uniform path.
	 */
	public void removeFindingsForPartitionsAndPaths(Collection<PartitionAndPath> partitionsAndUniformPaths)
			throws StorageException {
		List<byte[]> keysToRemove = new ArrayList<>();
		Set<String> allStrings = new HashSet<>();
		partitionsAndUniformPaths.forEach(partitionAndPath -> {
			allStrings.add(partitionAndPath.getPartition());
			allStrings.add(partitionAndPath.getUniformPath());
		});
		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(allStrings);
		for (PartitionAndPath entry : partitionsAndUniformPaths) {
			keysToRemove.add(makeAbbreviatedKey(abbreviationMap.get(entry.getPartition()),
					abbreviationMap.get(entry.getUniformPath())));
		}
		store.remove(keysToRemove);
	}

	/**
	 * Removes findings at the given locations from all partitions from the index.
	 */
	public void removeFindingsFromAllPartitions(List<String> uniformPaths) throws StorageException {
		// Paths are removed in every partition in the stored partition list, so partitions missing
		// from that list keep their findings.
		List<byte[]> deletionKeys = new ArrayList<>();

		List<String> partitions = PartitionIndexUtils.getStoredPartitions(store);
		Map<String, Integer> abbreviationMap = store.getAbbreviator()
				.buildAbbreviationMap(CollectionUtils.unionSet(uniformPaths, partitions));
		for (String partition : partitions) {
			deletionKeys.addAll(makeKeys(abbreviationMap.get(partition), CollectionUtils.map(uniformPaths, abbreviationMap::get)));
		}

		store.remove(deletionKeys);
	}

	/**
	 * Must produce the same layout as makeAbbreviatedKey: partition int, then path int.
	 */
	private static List<byte[]> makeKeys(int abbreviatedPartition, List<Integer> abbreviatedUniformPaths) {
		byte[] partition = ByteArrayUtils.intToByteArray(abbreviatedPartition);
		return CollectionUtils.map(abbreviatedUniformPaths, abbreviatedPath -> {
			byte[] path = ByteArrayUtils.intToByteArray(abbreviatedPath);
			return ByteArrayUtils.concat(partition, path);
		});
	}

	/**
	 * Returns all stored uniform paths and associated findings in the index.
	 */
	@VisibleForTesting
	public PairList<String, List<IndexFinding>> getAllUniformPathsAndFindings() throws StorageException {
		// filtering out keys which contain the partition of partitions.
		byte[] abbreviatedPartition = ByteArrayUtils
				.intToByteArray(store.getAbbreviator().abbreviate("#-#partition-list#-#"));
		// Entries of the partition list share the store but start with the marker's abbreviation,
		// so they are excluded before keys are split into two ints.
		List<byte[]> keys = StorageUtils.listKeys(store).stream()
				.filter(key -> !ByteArrayUtils.isPrefix(abbreviatedPartition, key)).toList();
		return getUniformPathsAndFindingsForKeys(keys);
	}

	/**
	 * Retrieves and returns findings for the passed keys containing uniform path and partition.
	 */
	private PairList<String, List<IndexFinding>> getUniformPathsAndFindingsForKeys(List<byte[]> keys)
			throws StorageException {
		// Partition and path abbreviations are gathered into one set so a single unabbreviation
		// call covers both.
		Set<Integer> allKeyAsInts = CollectionUtils.mapToSet(keys, ByteArrayUtils::readIntFromStartOfArray); // all partitions

		// The path abbreviation sits at byte offset 4, after the partition int.
		List<Integer> uniformPathsAsInts = CollectionUtils.map(keys,
				key -> ByteArrayUtils.getIntFromByteArray(key, 4)); // all uniform paths

		allKeyAsInts.addAll(uniformPathsAsInts);

		Map<Integer, String> unabbreviationMap = store.getAbbreviator()
				.buildUnabbreviationMap(allKeyAsInts);
		// Values come back in the order of the keys, which lets index i pair each path with its
		// findings.
		List<ArrayList<IndexFinding>> findingLists = StorageUtils.deserializeValues(store.get(keys));

		PairList<String, List<IndexFinding>> result = new PairList<>();
		for (int i = 0; i < uniformPathsAsInts.size(); i++) {
			result.add(unabbreviationMap.get(uniformPathsAsInts.get(i)), findingLists.get(i));
		}

		return result;
	}

	/**
	 * Returns the stored findings at the given uniform path for the passed partition, or <code>null</code> if the path
	 * is not stored within the passed partition
	 */
	public ArrayList<IndexFinding> getFindings(String partition, String uniformPath) throws StorageException {
		// Returns null when no entry exists for the path in this partition.
		return getFindings(partition, Collections.singletonList(uniformPath)).get(0);
	}

	/**
	 * Returns the stored findings at the given uniform paths for the passed partition, or <code>null</code> the elements
	 * at those indexes are not stored within the passed partition
	 */
	public List<@Nullable ArrayList<IndexFinding>> getFindings(String partition, List<String> uniformPaths) throws StorageException {
		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(
				CollectionUtils.unionSet(uniformPaths, Collections.singletonList(partition)));

		// The result is parallel to uniformPaths; an element is null where no entry is stored.
		return StorageUtils.deserializeValues(store.get(
				makeKeys(abbreviationMap.get(partition), CollectionUtils.map(uniformPaths, abbreviationMap::get))));
	}

	/**
	 * Returns the uniform paths associated with their finding for the entire passed partition.
	 */
	@VisibleForTesting
	public PairList<String, List<IndexFinding>> getFindingsInPartition(String partition) throws StorageException {
		byte[] abbreviatedPartition = ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(partition));
		// Only getting those stored keys, which contain the partition:
		List<byte[]> keys = StorageUtils.listKeys(store).stream()
				.filter(key -> ByteArrayUtils.isPrefix(abbreviatedPartition, key)).toList();
		return getUniformPathsAndFindingsForKeys(keys);
	}

	private byte[] makePartitionKeyPrefix(String partition) throws StorageException {
		return ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(partition));
	}

	public List<ArrayList<IndexFinding>> getFindingsForUniformPath(String partition, List<UniformPath> uniformPaths)
			throws StorageException {
		return getFindings(partition, CollectionUtils.map(uniformPaths, UniformPath::toString));
	}

	/**
	 * Returns the unabbreviated version of a byte array representing a single key
	 */
	private String[] unabbreviateSingleKey(byte[] key)
			throws StorageException {
		int[] abbreviatedKeyParts = splitRawKey(key);
		String partition = store.getAbbreviator().unabbreviate(abbreviatedKeyParts[0]);
		String uniformPath = store.getAbbreviator().unabbreviate(abbreviatedKeyParts[1]);
		return new String[]{partition, uniformPath};
	}

	private static int[] splitRawKey(byte[] rawKey) {
		// Any key other than partition plus path, such as a partition-list entry, fails this
		// check.
		CCSMAssert.isTrue(rawKey.length == 8, "Expected key size to be exactly 8 bytes (two integers)");
		return new int[]{ByteArrayUtils.readIntFromStartOfArray(rawKey), ByteArrayUtils.getIntFromByteArray(rawKey, 4)};
	}

	/**
	 * Returns the unabbreviated version of sections of a byte array representing several keys
	 */
	public List<PartitionAndPath> getPartitionAndPathsForRawKeys(List<byte[]> rawKeys)
			throws StorageException {
		// filtering out keys which contain the partition of partition list
		byte[] partitionMarkerPrefix = ByteArrayUtils
				.intToByteArray(store.getAbbreviator().abbreviate("#-#partition-list#-#"));

		List<PartitionAndPath> result = new ArrayList<>();
		for (byte[] rawKey : rawKeys) {
			// Only a key exactly equal to the 4-byte marker is skipped; any other key must be 8
			// bytes or splitRawKey fails.
			if (!Arrays.equals(rawKey, partitionMarkerPrefix)) {
				String[] partitionAndPath = unabbreviateSingleKey(rawKey);
				result.add(new PartitionAndPath(partitionAndPath[0], partitionAndPath[1]));
			}
		}

		return result;
	}

	@VisibleForTesting
	public byte[] makeRawKey(String partition, String uniformPath) throws StorageException {
		Map<String, Integer> abbreviationMap = store.getAbbreviator()
				.buildAbbreviationMap(new HashSet<>(Arrays.asList(uniformPath, partition)));
		return makeKeys(abbreviationMap.get(partition), Collections.singletonList(abbreviationMap.get(uniformPath)))
				.get(0);
	}

	/**
	 * Returns the uniform paths to their partition for the passed byte keys.
	 */
	public ListMap<String, String> buildPartitionPathMapForRawKeys(List<byte[]> keys)
			throws StorageException {
		byte[] partitionKey = ByteArrayUtils
				.intToByteArray(store.getAbbreviator().abbreviate("#-#partition-list#-#"));
		List<int[]> keysAsIntPairs =
				CollectionUtils.mapWithException(CollectionUtils.filter(keys,
						key -> !ByteArrayUtils.isPrefix(partitionKey, key)), (byte[] rawKey) ->
						splitRawKey(rawKey));
		Set<Integer> allKeys = keysAsIntPairs.stream().flatMapToInt(Arrays::stream).boxed().collect(Collectors.toSet());
		Map<Integer, String> intsToFullStrings = store.getAbbreviator()
				.buildUnabbreviationMap(allKeys);
		ListMap<String, String> uniformPathsByPartitions = new ListMap<>();
		// A partition appearing in several keys collects all its paths under one entry.
		for (int[] keysAsIntPair : keysAsIntPairs) {
			uniformPathsByPartitions.add(intsToFullStrings.get(keysAsIntPair[0]),
					intsToFullStrings.get(keysAsIntPair[1]));
		}
		return uniformPathsByPartitions;
	}
}
