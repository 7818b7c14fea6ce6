package com.melnevo.index.external.update;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.UniformPathSerializer;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * An index that stores updated external metrics. For an external metric, partition and path, the last update is stored
 * as long in {@link ByteArrayUtils#byteArrayToLong(byte[])} format.
 */
@Index(name = ExternalMetricsLastUpdateIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS},
		valueClasses = Long.class)
public class ExternalMetricsLastUpdateIndex implements IProjectIndex {

	/** The name of this index by which it can be retrieved from a project store. */
	public static final String INDEX_NAME = "external-metrics-last-update";

	/** The underlying convenience store representation. */
	private final ConvenientStore store;

	public ExternalMetricsLastUpdateIndex(IStore openStore) {
		// The constructor requires a StoreWithAbbreviationSupport. The checked cast fails for any
		// other store type, because range queries must be enabled on it below.
		store = new ConvenientStore(openStore, false);

		StoreWithAbbreviationSupport storeWithAbbreviationSupport = CCSMAssert.checkedCast(openStore,
				StoreWithAbbreviationSupport.class);
		// Range queries are needed for the prefix scan in getLastPartitionUpdates.
		storeWithAbbreviationSupport.setAllowRangeQueries(true);
	}

	/**
	 * Sets the timestamp at which a metric from the given partitions were last updated. If you call this method more
	 * than once for a metric for a partition, the carried timestamp will be overwritten.
	 */
	public void setMetricInPartitionLastUpdated(PairList<PartitionAndPath, String> metricsForPartitionAndPath,
			long timestamp) throws StorageException {
		// Collecting into a set merges duplicate metric, path and partition triples, so each key
		// is written only once per call.
		Set<MetricIdPathAndPartition> metricIdPathAndPartitions = metricsForPartitionAndPath.stream()
				.map(metricForPartitionAndPath -> new MetricIdPathAndPartition(metricForPartitionAndPath.getSecond(),
						metricForPartitionAndPath.getFirst().toUniformPath(),
						metricForPartitionAndPath.getFirst().getPartition())).collect(Collectors.toSet());
		PairList<byte[], byte[]> valuesToWrite = new PairList<>();
		for (MetricIdPathAndPartition metricIdPathAndPartition : metricIdPathAndPartitions) {
			// Every key in one call gets the same timestamp. An existing value for the key is
			// replaced, not combined.
			valuesToWrite.add(metricIdPathAndPartition.toKey(store.getAbbreviator()),
					ByteArrayUtils.longToByteArray(timestamp));
		}
		store.put(valuesToWrite);
	}

	/**
	 * Removes the given entries from the index.
	 *
	 * @param pathToMetricIdsThatShouldBeDeleted maps from metric partition and path to metric ids that should be removed
	 * 											 from the index.
	 */
	public void removeDeletedMetrics(SetMap<PartitionAndPath, String> pathToMetricIdsThatShouldBeDeleted)
			throws StorageException {
		List<byte[]> keysToDelete = new ArrayList<>();
		for (Map.Entry<PartitionAndPath, Set<String>> entry : pathToMetricIdsThatShouldBeDeleted) {
			for (String metricId : entry.getValue()) {
				keysToDelete.add(
						MetricIdPathAndPartition.makeKey(metricId, entry.getKey().toUniformPath(),
								entry.getKey().getPartition(), store.getAbbreviator()));
			}
		}
		// Keys that are not in the index are passed along as well. The result then depends on the
		// store's remove semantics.
		store.remove(keysToDelete);
	}

	/** Removes all entries for the given metricIdPathAndPartition. */
	public void removeEntries(List<MetricIdPathAndPartition> metricIdPathAndPartitionsToDelete)
			throws StorageException {
		store.remove(CollectionUtils.mapWithException(metricIdPathAndPartitionsToDelete,
				metricIdPathAndPartition -> metricIdPathAndPartition.toKey(store.getAbbreviator())));
	}

	/**
	 * Returns, for each partition below the given metric id and path prefix, the oldest stored update timestamp.
	 */
	public Set<PartitionUpdateEntry> getLastPartitionUpdates(String metricId, UniformPath pathPrefix)
			throws StorageException {
		// The key layout puts the metric id and path segments before the partition. This prefix
		// therefore matches every path below pathPrefix, in every partition.
		PairList<byte[], byte[]> entriesStartingWith = store.getEntriesStartingWith(
				MetricIdPathAndPartition.makeKeyPrefixForSubPath(metricId, pathPrefix, store.getAbbreviator()));

		// Several paths can share a partition, and Math::min keeps the earliest. Example:
		// timestamps 100 and 50 stored for partition p under two paths give p → 50. With no
		// matching keys, the result is an empty set.
		Map<String, Long> oldestUpdateByPartition = new HashMap<>();
		for (Pair<byte[], byte[]> entry : entriesStartingWith) {
			oldestUpdateByPartition.merge(
					MetricIdPathAndPartition.partitionFromKey(entry.getFirst(), store.getAbbreviator()),
					ByteArrayUtils.byteArrayToLong(entry.getSecond()), Math::min
			);
		}
		return oldestUpdateByPartition.entrySet().stream()
				.map(entry -> new PartitionUpdateEntry(entry.getKey(), entry.getValue()))
				.collect(Collectors.toSet());
	}

	public record PartitionUpdateEntry(String partition, long timestamp) {
	}

	/**
	 * Class representing the composite key that is used to store update dates per metric, path and partition in the
	 * index.
	 */
	public record MetricIdPathAndPartition(String metricId, UniformPath path, String partition) {

		/** Generates the key for this set of variables. */
		private byte @NonNull [] toKey(StorageStringAbbreviator abbreviator) throws StorageException {
			return makeKey(metricId, path, partition, abbreviator);
		}

		/** Parses the partition from a key of this composite key. */
		private static String partitionFromKey(byte[] key, StorageStringAbbreviator abbreviator)
				throws StorageException {
			// The partition is always the trailing 4-byte int of a full key, so this works for any
			// path length. It must not be given a prefix-only key.
			return abbreviator.unabbreviate(ByteArrayUtils.getIntFromByteArray(key, key.length - 4));
		}

		private static byte @NonNull [] makeKey(String metricId, UniformPath path,
												String partition, StorageStringAbbreviator abbreviator)
				throws StorageException {
			// The partition goes last so that makeKeyPrefixForSubPath yields a true byte prefix of
			// every full key for the same metric and path.
			return ByteArrayUtils.concat(makeKeyPrefixForSubPath(metricId, path, abbreviator),
					ByteArrayUtils.intToByteArray(abbreviator.abbreviate(partition)));
		}

		private static byte @NonNull [] makeKeyPrefixForSubPath(String metricId, UniformPath subPath,
																StorageStringAbbreviator abbreviator)
				throws StorageException {
			// The metric id comes first, so a prefix scan never mixes entries of different
			// metrics.
			return ByteArrayUtils.concat(ByteArrayUtils.intToByteArray(abbreviator.abbreviate(metricId)),
					abbreviateSegments(subPath, abbreviator));
		}

		private static byte @NonNull [] abbreviateSegments(UniformPath uniformPath,
														   StorageStringAbbreviator abbreviator) throws StorageException {
			return UniformPathSerializer.segmentAbbreviatingSerializer(abbreviator).serialize(uniformPath);
		}
	}
}
