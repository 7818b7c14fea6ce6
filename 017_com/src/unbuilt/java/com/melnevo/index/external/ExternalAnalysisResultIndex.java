package com.melnevo.index.external;

import com.melnevo.index.external.result.ExternalAnalysisResults;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * An index to store {@link ExternalAnalysisResults} of each branch of a project.
 */
@Index(name = ExternalAnalysisResultIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED, EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP}, valueClasses = {
		ExternalAnalysisCommitInfo.class, ExternalAnalysisResults.class})
public class ExternalAnalysisResultIndex
		extends CommitAssociatedExternalUploadIndexBase<ExternalAnalysisCommitInfo> {

	/** The index name. */
	public static final String INDEX_NAME = "external-analysis-results";

	/** The separator between partition and path. */
	private static final String PARTITION_SEPARATOR = "##";

	public ExternalAnalysisResultIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the analysis results for the given paths and partition.
	 */
	public List<ExternalAnalysisResults> getAnalysisResults(String partition, List<String> paths)
			throws StorageException {
		// Keys follow the same order as the given paths.
		List<String> keys = new ArrayList<>();
		for (String path : paths) {
			keys.add(makePathKey(partition, path));
		}
		// The results come back in the order of the given paths.
		return CollectionUtils.mapWithException(store.getWithStrings(keys),
				value -> StorageUtils.deserialize((byte[]) value));
	}

	/**
	 * Sets the analysis results.
	 */
	public void setAnalysisResults(String partition, PairList<String, ExternalAnalysisResults> pathToResultValues)
			throws StorageException {
		// Each path is stored under its own key within the partition, so a later call with the
		// same path overwrites the earlier result.
		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < pathToResultValues.size(); ++i) {
			keysValues.add(makePathKey(partition, pathToResultValues.getFirst(i)),
					StorageUtils.serialize(pathToResultValues.getSecond(i)));
		}
		store.putWithStrings(keysValues);
	}

	/**
	 * Returns all element paths for which results currently exist.
	 */
	public List<String> getAllElementPaths(String partition) throws StorageException {
		List<String> paths = new ArrayList<>();
		// The prefix ends in the separator, so scanning partition "a" does not also pick up keys
		// of partition "ab".
		String prefix = makePathKey(partition, "");

		// The scan callback may run on several threads, so additions to the shared list are
		// synchronized.
		store.scanKeys(StringUtils.stringToBytes(prefix), (key, value) -> {
			synchronized (paths) {
				paths.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix));
			}
		});
		return paths;
	}

	/**
	 * Removes analysis result data for the given elements.
	 */
	public void removeElementResults(String partition, List<String> pathsToDelete) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String path : pathsToDelete) {
			keys.add(makePathKey(partition, path));
		}
		store.removeWithStrings(keys);
	}

	/**
	 * Deletes the entire partition.
	 */
	public void removePartition(String partition) throws StorageException {
		// Uses the same separator-terminated prefix as the scan, so only this partition is
		// removed.
		store.removeByPrefix(makePathKey(partition, ""));
	}

	/**
	 * Creates a partition key for the element with the given path.
	 */
	public static String makePathKey(String partition, String path) {
		// Example: partition "p1" and path "src/A.java" give "p1##src/A.java". An empty path
		// yields the prefix of the whole partition.
		return partition + PARTITION_SEPARATOR + path;
	}

	/**
	 * Loads the commit info instances for all uploaded commits in the given branching layer.
	 */
	public static List<ExternalAnalysisCommitInfo> loadCommitInfos(IBranchingLayer branchingLayer)
			throws StorageException {
		// Reads the commit key in every branch at its stored timestamp, so there is one commit
		// info per uploaded branch state.
		PairList<String, Long> allBranchNamesAndTimestamps = branchingLayer.getAllBranchNamesAndTimestamps();
		List<byte[]> values = branchingLayer.getValues(allBranchNamesAndTimestamps,
				StringUtils.stringToBytes(COMMIT_KEY));
		// Branches without a commit key deserialize to null and are dropped.
		return CollectionUtils.mapWithException(values, bytes -> StorageUtils.deserialize(bytes))
				.stream().filter(Objects::nonNull).map(value -> (ExternalAnalysisCommitInfo) value)
				.collect(Collectors.toList());
	}

	/**
	 * Validates the provided partition name so that it can be used as a partition name.
	 */
	public static void validatePartitionName(@Nullable String name) throws IllegalArgumentException {
		// Empty names are rejected because the resulting prefix "##" would not be specific to one
		// partition.
		if (StringUtils.isEmpty(name)) {
			throw new IllegalArgumentException("Partition name may not be empty.");
		}
		// A name containing the separator could make one partition's prefix match another
		// partition's keys.
		if (name.contains(PARTITION_SEPARATOR)) {
			throw new IllegalArgumentException("Partition name may not contain '" + PARTITION_SEPARATOR + "'.");
		}
	}
}
