package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.melnevo.index.dependencies.ExternalDependencyInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index for dependencies that were uploaded by a dedicated XREF index. This
 * index will be synchronized with the main dependency indices in the
 * DependencySynchronizer step.
 */
@Index(name = ExternalDependencyIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class ExternalDependencyIndex extends PartitionedIndexBase<ExternalDependencyInfo> implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "external-dependencies";

	/**
	 * Creates the index based on the provided store.
	 */
	public ExternalDependencyIndex(IStore store) {
		super(store);
	}

	/** Set all the new dependency infos for the given files. */
	public void setDependencyInfos(String partition, PairList<String, ExternalDependencyInfo> newDependencyInfos)
			throws StorageException {
		// This replaces values only within the given partition; other partitions keep their
		// entries for the same files.
		setValues(partition, newDependencyInfos);
	}

	/** Get all the current dependency infos for the given files. */
	public List<ExternalDependencyInfo> getDependencyInfoForFiles(String partition, List<String> uniformPaths)
			throws StorageException {
		return getValues(partition, uniformPaths);
	}

	/**
	 * Get all the current dependencies for the given files from all partitions.
	 */
	public ListMap<String, ExternalDependencyInfo> getAllDependenciesForFiles(List<String> uniformPaths)
			throws StorageException {
		// Every partition is queried, because one file may have external dependencies uploaded
		// into several partitions.
		Map<String, Map<String, ExternalDependencyInfo>> resultsByPartition = getValues(getPartitions(), uniformPaths);
		ListMap<String, ExternalDependencyInfo> result = new ListMap<>();
		for (String partition : resultsByPartition.keySet()) {
			for (Map.Entry<String, ExternalDependencyInfo> pathAndResult : resultsByPartition.get(partition).entrySet()) {
				// Files with no entry in a partition yield null and are skipped. A path appears in
				// the result only if at least one partition has data for it.
				if (pathAndResult.getValue() != null) {
					// Each path collects one info per partition that holds it.
					result.add(pathAndResult.getKey(), pathAndResult.getValue());
				}
			}
		}
		return result;
	}

	/**
	 * Remove all the dependency infos for the given paths.
	 */
	public void removeDependencyInfos(String partition, Collection<String> uniformPaths) throws StorageException {
		// This removes entries only in the given partition, using keys built from the partition
		// and each path.
		store.removeWithStrings(makeKeys(partition, new ArrayList<>(uniformPaths)));
	}
}
