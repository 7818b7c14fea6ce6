/*
 * Rebuilds finding clusters for every path that the content delta marks as added or changed, and
 * drops the clusters of deleted paths. Tracked findings for the changed paths are read from a
 * read-only index and clustered per path by a composite strategy. The results are then written to
 * the finding-clusters-by-path index. The engine must inject the delta through
 * setContentIndexDelta before process runs, because process dereferences it at once.
 */
package com.melnevo.index.comments;

import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

@ASolmeRioProcessor
public class FindingClusterCreationTrigger extends SolmeRioProcessorBase {

	/** Content KeyDelta */
	private KeyDelta contentIndexDelta;

	@ASolmeRioFieldParameter(parameter = "tracked-findings", attribute = "r-index")
	public TrackedFindingsIndex trackedFindingsIndex;

	@ASolmeRioFieldParameter(parameter = "finding-clusters-by-path", attribute = "rw-index")
	public FindingClustersByPathIndex findingClustersByPathIndex;

	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1)
	public void setContentIndexDelta(@ASolmeRioAttribute(name = "delta") KeyDelta contentIndexDelta) {
		this.contentIndexDelta = contentIndexDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		List<UniformPath> uniformPaths = UniformPathCompatibilityUtil
				.convertCollection(contentIndexDelta.getAddedOrChangedKeysAsStrings());
		// The result is walked position by position alongside uniformPaths, so element i belongs
		// to path i.
		List<ArrayList<TrackedFinding>> findingsForPaths = trackedFindingsIndex.getValuesForUniformPaths(uniformPaths);
		PairList<UniformPath, List<FindingCluster>> uniformPathsAndFindingClusters = new PairList<>(uniformPaths.size());

		CollectionUtils.forEach(uniformPaths, findingsForPaths, (uniformPath, trackedFindings) -> {
			// A path without tracked findings gets an empty list instead of null. It therefore
			// still receives a fresh, empty cluster entry that replaces any earlier one.
			if (trackedFindings == null) {
				trackedFindings = new ArrayList<>();
			}
			// Each path gets a new strategy and strategy list, so no clustering state carries over
			// between paths.
			CompositeFindingClusterStrategy findingClusterStrategy = new CompositeFindingClusterStrategy(
					createOrderedAggregationStrategies());
			uniformPathsAndFindingClusters.add(uniformPath, findingClusterStrategy.getFindingClusters(trackedFindings));
		});

		// Deleted paths are removed before the new values are written. Both calls use string keys
		// converted back to uniform paths.
		findingClustersByPathIndex.removeFindingClusters(
				UniformPathCompatibilityUtil.convertCollection(contentIndexDelta.getDeletedKeysAsStrings()));
		findingClustersByPathIndex.setFindingsClusters(uniformPathsAndFindingClusters);
		return null;
	}

	/**
	 * Returns an ordered list of {@link IFindingClusterStrategy}.
	 *
	 * The order of elements determines the order in which the clustering is done.
	 */
	private static List<IFindingClusterStrategy> createOrderedAggregationStrategies() {
		// Only one strategy is in the list, so the composite's ordering has a single step. Adding
		// a strategy here changes the order in which clustering is applied.
		return Collections.singletonList(new SingleFindingClusterStrategy());
	}

}
