package com.melnevo.core.metrics;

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
import java.util.function.Function;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** An index for storing metrics. */
@Index(name = "(dynamic)", valueClasses = { Object.class, byte[].class }, options = {
		EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS })
public class MetricsIndex extends ProjectIndexWithDynamicNameBase {

	/** The name of the metrics index */
	public static final String INDEX_NAME = "metrics";

	/** Constructor. */
	public MetricsIndex(IStore store) {
		super(store);
	}

	/** Returns the metric values for the given partition and path pairs. */
	public List<Object> getMetricValues(PairList<String, String> partitionsAndPaths) throws StorageException {
		List<Object> result = new ArrayList<>();
		for (byte[] value : getRawMetricValues(partitionsAndPaths)) {
			// missing entries (no value for the partition and path) yield null
			result.add(value == null ? null : StorageUtils.deserializeCompactObject(value));
		}
		return result;
	}

	/**
	 * @param partition the partition to look for the given paths
	 * @param paths     the paths to look for. The returned map is a lookup from the
	 *                  found paths to the value.
	 */
	public Map<UniformPath, Object> getMetricValues(String partition, Collection<UniformPath> paths)
			throws StorageException {
		// Only paths with a stored value appear in the result; missing metrics are dropped rather
		// than mapped to null.
		Map<UniformPath, Object> result = HashMap.newHashMap(paths.size());
		// Paths are converted to their string form and all paired with the one partition, so the
		// result values line up with the input order.
		List<Object> metricValues = getMetricValues(paths.stream().map(UniformPath::toStringAsMigrationFrontier)
				.collect(PairList.toPairList(__ -> partition, Function.identity())));
		// Walks paths and values in parallel, relying on the lookup returning one value per key in
		// request order.
		CollectionUtils.forEach(paths, metricValues, (path, metric) -> {
			if (metric != null) {
				result.put(path, metric);
			}
		});
		return result;
	}

	/** Returns the raw values for the given key. */
	public List<byte[]> getRawMetricValues(PairList<String, String> partitionsAndPaths) throws StorageException {
		return store.get(createRawKeys(partitionsAndPaths));
	}

	/** Converts the pairlist of partitions and path strings to a list of raw keys. */
	private List<byte[]> createRawKeys(PairList<String, String> partitionsAndPaths) throws StorageException {
		List<byte[]> keys = new ArrayList<>();

		// Partitions and paths are abbreviated together in one store call instead of once per key.
		Map<String, Integer> abbreviationMap = buildAbbreviationMap(partitionsAndPaths.extractFirstList(),
				partitionsAndPaths.extractSecondList());

		for (int i = 0; i < partitionsAndPaths.size(); i++) {
			// Each key is the abbreviated partition followed by the abbreviated path.
			keys.add(createRawKey(abbreviationMap.get(partitionsAndPaths.getFirst(i)),
					abbreviationMap.get(partitionsAndPaths.getSecond(i))));
		}

		return keys;
	}

	/**
	 * Converts two lists (one for partitions and one for paths) to a list of pairs
	 * of partition/path, where each element of the path list appears for each
	 * element in the partition list. Example: from [p1, p2] and [s1,s2] we build
	 * [(p1,s1),(p1,s2),(p2,s1),(p2,s2)]
	 */
	public static PairList<String, String> buildPartitionAndPathList(List<String> partitions, List<String> paths) {
		PairList<String, String> partitionAndPaths = new PairList<>();
		for (String partition : partitions) {
			for (String file : paths) {
				partitionAndPaths.add(partition, file);
			}
		}
		return partitionAndPaths;
	}

	/** Returns a metric value for a given uniform path. */
	public Object getMetricValue(String partition, String uniformPath) throws StorageException {
		PairList<String, String> partitionsAndPaths = new PairList<>();
		partitionsAndPaths.add(partition, uniformPath);
		// A single lookup always returns one element, which is null when no value is stored.
		return getMetricValues(partitionsAndPaths).get(0);
	}

	/**
	 * Delete all entries with the given keys in the given directory (partition), if
	 * existing.
	 * 
	 * @deprecated Use {@link #removeEntries(Collection, Collection)} instead.
	 */
	@Deprecated
	public void removeEntries(Collection<String> uniformPaths, String... partition) throws StorageException {
		removeEntries(uniformPaths, Arrays.asList(partition));
	}

	/**
	 * The same as {@link #removeEntries(Collection, String...)} but takes uniform
	 * paths as input
	 */
	public void removeEntriesForUniformPaths(Collection<UniformPath> uniformPaths, String... partition)
			throws StorageException {
		removeEntries(CollectionUtils.map(uniformPaths, UniformPath::toString), Arrays.asList(partition));
	}

	/** Delete all entries with the given keys in the given directories (partition), if existing. */
	public void removeEntries(Collection<String> uniformPaths, Collection<String> partitions) throws StorageException {
		// Builds keys for the full cross product, so every path is removed from every given
		// partition.
		List<byte[]> keysToDelete = createRawKeys(uniformPaths, partitions);
		store.remove(keysToDelete);
	}

	/**
	 * Removes index entries for the given (uniform path, partition)-pairs if existing, other entries (not deleted)
	 * remain unchanged.
	 */
	public void removeEntries(Collection<PartitionAndPath> deletedPartitionAndPaths) throws StorageException {
		// Unlike the cross-product overload, only the exact listed pairs are removed.
		PairList<String, String> partitionsAndPaths = deletedPartitionAndPaths.stream().collect(
				PairList.toPairList(PartitionAndPath::getPartition, PartitionAndPath::getUniformPath));

		List<byte[]> keysToDelete = createRawKeys(partitionsAndPaths);
		store.remove(keysToDelete);
	}

	/** Creates the raw keys for all combinations of the given partitions and uniform paths. */
	public List<byte[]> createRawKeys(Collection<String> uniformPaths, Collection<String> partitions)
			throws StorageException {
		List<byte[]> keys = new ArrayList<>();

		// One abbreviation map covers both collections, so a string used as both partition and
		// path shares one number.
		Map<String, Integer> abbreviationMap = buildAbbreviationMap(uniformPaths, partitions);
		for (String partition : partitions) {
			for (String uniformPath : uniformPaths) {
				keys.add(createRawKey(abbreviationMap.get(partition), abbreviationMap.get(uniformPath)));
			}
		}
		return keys;
	}

	/** Builds an abbreviation map for all given key collections. */
	@SafeVarargs
	private Map<String, Integer> buildAbbreviationMap(Collection<String> keyStrings,
			Collection<String>... moreKeys) throws StorageException {
		return store.getAbbreviator().buildAbbreviationMap(CollectionUtils.unionSet(keyStrings, moreKeys));
	}

	/** Builds the raw key for the given partition and path. */
	public byte[] createRawKey(String partition, String uniformPath) throws StorageException {
		return createRawKey(store.getAbbreviator().abbreviate(partition),
				store.getAbbreviator().abbreviate(uniformPath));
	}

	/**
	 * Builds the pair of raw keys (partition and path) for the given abbreviated
	 * partition and path.
	 */
	private static byte[] createRawKey(int abbreviatedPartition, int abbreviatedUniformPath) {
		// Keys are eight bytes: four for the partition, then four for the path, e.g. partition 3
		// and path 7 give the ints 3 and 7 side by side; readers below depend on these offsets.
		return ByteArrayUtils.concat(ByteArrayUtils.intToByteArray(abbreviatedPartition),
				ByteArrayUtils.intToByteArray(abbreviatedUniformPath));
	}

	/**
	 * Sets the given metric values for the given partition.
	 */
	public <T extends Serializable> void setMetricValues(PairList<String, T> values, String partition)
			throws StorageException {
		setMetricValues(Collections.singletonList(values), Collections.singletonList(partition));
	}

	/**
	 * Same as {@link #setMetricValues(PairList, String)}, but takes uniform paths
	 * as keys.
	 */
	@SuppressWarnings("unused")
	public <T extends Serializable> void setValuesForUniformPaths(PairList<UniformPath, T> values, String partition)
			throws StorageException {
		setValuesForUniformPaths(Collections.singletonList(values), Collections.singletonList(partition));
	}

	/**
	 * Same as {@link #setValuesForUniformPaths(PairList, String)}, but for a list
	 * of partitions and values. The given partition and values list must have the
	 * same order, i.e. the same index identifies the values for one partition in
	 * allValues and the partition in partitions.
	 */
	private <T extends Serializable> void setValuesForUniformPaths(List<PairList<UniformPath, T>> allValues,
			List<String> partitions) throws StorageException {
		setMetricValues(CollectionUtils.map(allValues, UniformPathCompatibilityUtil::convertPairList), partitions);
	}

	/**
	 * Sets the corresponding metric values, for the given partition, the given value
	 * pairlists must correspond to the given partitions list. Every given value
	 * lists will be applied for the corresponding partition in the partition list
	 * from the same index. Example: <code>
	 * 	setMetricValues(Arrays.asList(new PairList<...>(key1,value1),new PairList<...>(key2,value2)),Arrays.asList(P1,P2))</code>
	 * will set metrics key1,value1 for P1 and key2,value2 for Partition P2.
	 */
	public <T extends Serializable> void setMetricValues(List<PairList<String, T>> allValues, List<String> partitions)
			throws StorageException {
		// Values and partitions are paired by index, so differing lengths would misassign values.
		CCSMAssert.isTrue(allValues.size() == partitions.size(), "Values and partitions must have same length.");

		PairList<byte[], byte[]> valuesToWrite = new PairList<>();
		for (int i = 0; i < allValues.size(); i++) {
			String partition = partitions.get(i);
			PairList<String, T> values = allValues.get(i);
			// The map is rebuilt per partition and also contains all partitions, so the lookup of
			// the current partition always succeeds.
			Map<String, Integer> abbreviationMap = buildAbbreviationMap(partitions, values.extractFirstList());
			for (int j = 0; j < values.size(); j++) {
				valuesToWrite.add(createRawKey(abbreviationMap.get(partition), abbreviationMap.get(values.getFirst(j))),
						StorageUtils.serializeCompactObject(values.getSecond(j)));
			}
		}
		// All partitions are written in one put after every key is built.
		store.put(valuesToWrite);
	}

	/** Converts the given keys to a list map of partition to uniform path. */
	public ListMap<String, String> rawIndexKeysToPartitionToUniformMap(List<byte[]> indexKeys)
			throws StorageException {
		ListMap<String, String> result = new ListMap<>();
		List<Integer> allKeysAsInts = new ArrayList<>();
		indexKeys.forEach(key -> {
			// Offset 0 holds the partition number and offset 4 the path number, matching the key
			// layout.
			allKeysAsInts.add(ByteArrayUtils.getIntFromByteArray(key, 0));
			allKeysAsInts.add(ByteArrayUtils.getIntFromByteArray(key, 4));
		});
		Map<Integer, String> unabbreviationMap = store.getAbbreviator()
				.buildUnabbreviationMap(new HashSet<>(allKeysAsInts));
		CCSMAssert.isTrue(2 * indexKeys.size() == allKeysAsInts.size(),
				"Expected two integer keys for every raw index key");
		// Consecutive ints form one key: even positions are partitions, odd ones paths.
		for (int i = 0; i < allKeysAsInts.size(); i += 2) {
			result.add(unabbreviationMap.get(allKeysAsInts.get(i)), unabbreviationMap.get(allKeysAsInts.get(i + 1)));
		}

		return result;
	}

	/** Sets the given key value pairs to the index. */
	public void setRawMetricValues(PairList<byte[], byte[]> keyValueMapping) throws StorageException {
		// An empty mapping skips the store call entirely.
		if (!keyValueMapping.isEmpty()) {
			store.put(keyValueMapping);
		}
	}

	/** Converts raw index keys to a set of uniform paths. */
	public Set<String> rawIndexKeysToUniformPaths(List<byte[]> addedOrChangedRawKeys) throws StorageException {
		Set<String> uniformPaths = new HashSet<>();
		List<Integer> pathKeysAsInts = CollectionUtils.map(addedOrChangedRawKeys,
				key -> ByteArrayUtils.getIntFromByteArray(key, 4));
		Map<Integer, String> unabbreviationMap = store.getAbbreviator()
				.buildUnabbreviationMap(new HashSet<>(pathKeysAsInts));

		for (Integer integer : pathKeysAsInts) {
			int abbreviatedPath = integer;
			uniformPaths.add(unabbreviationMap.get(abbreviatedPath));
		}

		return uniformPaths;
	}

}
