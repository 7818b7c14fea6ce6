package com.melnevo.index.external;

import com.melnevo.core.analysis.IDeltaTranslatingIndex;
import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.IndexDelta;
import com.melnevo.index.external.result.ExternalAnalysisResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The {@link ExternalAnalysisResults} of each uploaded file per partition, as they are present at a commit of the
 * project's history. The content updater fills it from the processed upload commits, and its delta tells the
 * results processor which files of which partition changed.
 */
@Index(name = ExternalAnalysisValueIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = ExternalAnalysisResults.class)
public class ExternalAnalysisValueIndex extends PartitionIndexBase
		implements IProjectIndex, IDeltaTranslatingIndex<ExternalAnalysisValueIndex.Delta> {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-analysis-values";

	/** Constructor. */
	public ExternalAnalysisValueIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the results of the given paths of the partition, in the order of the paths; {@code null} for paths
	 * without results.
	 */
	public List<@Nullable ExternalAnalysisResults> getExternalAnalysisResults(String partition, List<String> paths)
			throws StorageException {
		List<@Nullable ExternalAnalysisResults> results = new ArrayList<>(paths.size());
		for (byte[] value : store.getWithStrings(makeKeys(partition, paths))) {
			results.add(StorageUtils.deserialize(value));
		}
		return results;
	}

	/** Returns the results of the path in the partition, if there are any. */
	public Optional<ExternalAnalysisResults> getExternalAnalysisResults(String partition, String path)
			throws StorageException {
		return Optional.ofNullable(StorageUtils.deserialize(store.getWithString(makeKey(partition, path))));
	}

	/** Stores the results of the given paths in the partition, replacing former results of these paths. */
	public void setExternalAnalysisResults(String partition,
			PairList<String, @Nullable ExternalAnalysisResults> pathsAndResults) throws StorageException {
		PairList<String, byte[]> keysAndValues = new PairList<>();
		List<String> keysToRemove = new ArrayList<>();
		for (int i = 0; i < pathsAndResults.size(); i++) {
			String key = makeKey(partition, pathsAndResults.getFirst(i));
			ExternalAnalysisResults results = pathsAndResults.getSecond(i);
			if (results == null) {
				keysToRemove.add(key);
			} else {
				keysAndValues.add(key, StorageUtils.serialize(results));
			}
		}
		addPartition(partition);
		store.putWithStrings(keysAndValues);
		store.removeWithStrings(keysToRemove);
	}

	/** Removes the results of the given paths from the partition. */
	public void deleteExternalAnalysisResults(String partition, Collection<String> paths) throws StorageException {
		store.removeWithStrings(makeKeys(partition, new ArrayList<>(paths)));
	}

	/** Returns the paths of the partition with results (a modifiable set). */
	public Set<String> getPathsWithExternalUploads(String partition) throws StorageException {
		String prefix = makePartitionKeyPrefix(partition);
		Set<String> paths = new HashSet<>();
		store.scanKeys(prefix, (key, value) -> {
			synchronized (paths) {
				paths.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix));
			}
		});
		return paths;
	}

	@Override
	public Delta resolveDelta(KeyDelta storeDelta) {
		return new Delta(getPartitionAndPaths(storeDelta.getAddedOrChangedKeysAsStrings()),
				getPartitionAndPaths(storeDelta.getDeletedKeysAsStrings()));
	}

	/** The changed and deleted paths of the index, by partition. */
	public static final class Delta implements IIndexDelta {

		/** The paths with added or changed results. */
		private final List<PartitionAndPath> addedOrChanged;

		/** The paths whose results were deleted. */
		private final List<PartitionAndPath> deleted;

		/** Constructor. */
		public Delta(List<PartitionAndPath> addedOrChanged, List<PartitionAndPath> deleted) {
			this.addedOrChanged = List.copyOf(addedOrChanged);
			this.deleted = List.copyOf(deleted);
		}

		/** Returns the delta of the paths of each partition that has changes. */
		public Map<String, IndexDelta<String>> deltaPerPartition() {
			Map<String, List<String>> addedByPartition = groupByPartition(addedOrChanged);
			Map<String, List<String>> deletedByPartition = groupByPartition(deleted);
			Set<String> partitions = new HashSet<>(addedByPartition.keySet());
			partitions.addAll(deletedByPartition.keySet());
			Map<String, IndexDelta<String>> result = new HashMap<>();
			for (String partition : partitions) {
				result.put(partition, new IndexDelta<>(addedByPartition.getOrDefault(partition, List.of()),
						deletedByPartition.getOrDefault(partition, List.of())));
			}
			return result;
		}

		private static Map<String, List<String>> groupByPartition(List<PartitionAndPath> partitionAndPaths) {
			Map<String, List<String>> result = new HashMap<>();
			for (PartitionAndPath partitionAndPath : partitionAndPaths) {
				result.computeIfAbsent(partitionAndPath.getPartition(), partition -> new ArrayList<>())
						.add(partitionAndPath.getUniformPath());
			}
			return result;
		}

		@Override
		public boolean isEmpty() {
			return addedOrChanged.isEmpty() && deleted.isEmpty();
		}

		@Override
		public IndexDelta<String> asLogDelta() {
			return new IndexDelta<>(addedOrChanged.stream().map(PartitionAndPath::toString).toList(),
					deleted.stream().map(PartitionAndPath::toString).toList());
		}

		@Override
		public String toString() {
			return "added/changed: " + addedOrChanged + ", deleted: " + deleted;
		}
	}
}
