package com.melnevo.index.comments;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Index comprising all results of finding clusters, organized by source code resources.
 */
@Index(name = FindingClustersByPathIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class FindingClustersByPathIndex extends SerializationBasedValueIndexBase<ArrayList<FindingCluster>> implements
		IUniformPathKeyIndex<ArrayList<FindingCluster>>, IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "finding-clusters-by-path";

	/** Constructor. */
	public FindingClustersByPathIndex(IStore store) {
		super(store);
	}

	/** Sets the sorted finding clusters for the uniform paths. */
	public void setFindingsClusters(PairList<UniformPath, List<FindingCluster>> uniformPathsAndFindingClusters)
			throws StorageException {
		// Each cluster list is sorted before it is stored, so readers always get clusters in their
		// natural order.
		setValuesForUniformPaths(uniformPathsAndFindingClusters.mapSecond(CollectionUtils::sort));
	}

	/** Returns the values for the uniform paths. */
	public List<ArrayList<FindingCluster>> getFindingClusters(List<UniformPath> uniformPaths)
			throws StorageException {
		// Results are positional and line up with uniformPaths.
		return getValuesForUniformPaths(uniformPaths);
	}

	/** Removes the finding clusters for the uniform paths. */
	public void removeFindingClusters(List<UniformPath> uniformPaths) throws StorageException {
		removeValuesForUniformPaths(uniformPaths);
	}
}
