package com.melnevo.service.testimpact.test_suggestion.embedding_clustering;

import com.melnevo.index.testimpact.suggestion.embedding_clustering.EEmbeddingDistanceMetric;
import com.melnevo.service.ai.IProgressListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Ranks tests using agglomerative average-linkage hierarchical clustering to a fixed
 * target cluster count, picks the alphabetically-first test of each cluster as its
 * representative, and then produces a final ranking order on those representatives by
 * running {@link GreedyDiverseTestRanker}.
 * <p>
 * Clusters and representatives are exposed only via the single-list {@link #rank()} entry point.
 */
public class HierarchicalClusterTestSelector {
	/**
	 * Minimum number of target clusters when the cluster count is resolved automatically.
	 */
	private static final int MIN_AUTO_CLUSTER_COUNT = 2;

	/**
	 * In auto mode, the target cluster count is the test count divided by this value.
	 */
	private static final int AUTO_CLUSTER_COUNT_TEST_COUNT_DIVISOR = 10;

	private final Map<UniformPath, float[]> embeddingsByPath;
	private final Map<UniformPath, Long> executionTimesByPath;
	private final EEmbeddingDistanceMetric distanceMetric;
	private final boolean useExecutionTimeNormalization;
	/**
	 * The resolved (clamped) target cluster count the clustering loop merges down to.
	 */
	private final int targetClusterCount;

	/**
	 * @param requestedClusterCount The user-requested target cluster count. Must be &gt; 1
	 *                              or {@code -1} (auto-computed via
	 *                              {@code max(MIN_AUTO_CLUSTER_COUNT, testCount/AUTO_CLUSTER_COUNT_TEST_COUNT_DIVISOR)}),
	 *                              clamped to
	 *                              {@code [1, testCount]} so we never request more clusters than
	 *                              there are tests to fill them.
	 */
	public HierarchicalClusterTestSelector(Map<UniformPath, float[]> embeddingsByPath,
										   Map<UniformPath, Long> executionTimesByPath, EEmbeddingDistanceMetric distanceMetric,
										   boolean useExecutionTimeNormalization, int requestedClusterCount) {
		this.embeddingsByPath = embeddingsByPath;
		this.executionTimesByPath = executionTimesByPath;
		this.distanceMetric = distanceMetric;
		this.useExecutionTimeNormalization = useExecutionTimeNormalization;
		this.targetClusterCount = resolveTargetClusterCount(requestedClusterCount, embeddingsByPath.size());
	}

	/**
	 * Convenience overload of {@link #rank(IProgressListener)} that runs without progress
	 * reporting, using {@link IProgressListener#NONE}.
	 */
	public List<UniformPath> rank() {
		try {
			return rank(IProgressListener.NONE);
		} catch (StorageException | InterruptedException e) {
			// Clustering makes no storage calls and the no-op listener never cancels, so
			// neither exception can arise here — surface a programming error if it ever does
			throw new AssertionError("Ranking without a progress listener must not throw.", e);
		}
	}

	/**
	 * Clusters, picks per-cluster representatives, and ranks those representatives
	 * greedily for diversity. Only the representatives are returned, one per cluster.
	 *
	 * @param progressListener Invoked once per completed clustering merge step: the
	 *                         total work is known upfront as {@code testCount - targetClusterCount}
	 *                         (the loop merges down to exactly that many clusters);
	 *                         ranking the final representatives via {@link GreedyDiverseTestRanker}
	 *                         adds no further per-test steps.
	 * @throws InterruptedException if the progress callback throws it to request cancellation.
	 */
	public List<UniformPath> rank(IProgressListener progressListener) throws StorageException, InterruptedException {
		// Empty input is returned before clustering, so resolveTargetClusterCount's lower bound of
		// 1 never has to handle zero tests.
		if (embeddingsByPath.isEmpty()) {
			return List.of();
		}
		// Because the clamp keeps the target at or below the test count, at most that many
		// clusters and representatives come back. With auto mode and one test, the target is 1.
		List<List<UniformPath>> clusters = clusterTests(progressListener);
		Map<UniformPath, float[]> representativeEmbeddings = pickClusterRepresentatives(clusters);
		// The representatives are ranked without the caller's listener, so progress only reflects
		// merge steps.
		return new GreedyDiverseTestRanker(representativeEmbeddings, executionTimesByPath, distanceMetric,
				useExecutionTimeNormalization).rank();
	}

	private List<List<UniformPath>> clusterTests(IProgressListener progressListener) throws StorageException, InterruptedException {
		List<List<UniformPath>> clusters = new ArrayList<>();
		// Starts with one singleton cluster per test, in path order. The list is kept sorted by
		// each cluster's smallest path.
		for (UniformPath path : new TreeSet<>(embeddingsByPath.keySet())) {
			clusters.add(Collections.singletonList(path));
		}
		// For example, 25 tests with target 2 take 23 merges. Each merge rescans all pairs, so the
		// total is roughly O(n³) average-linkage work.
		int totalMerges = clusters.size() - targetClusterCount;
		int completedMerges = 0;
		while (clusters.size() > targetClusterCount) {
			mergeClosestClusterPair(clusters);
			completedMerges++;
			progressListener.onProgress(completedMerges, totalMerges);
		}
		return clusters;
	}

	private void mergeClosestClusterPair(List<List<UniformPath>> clusters) {
		int bestI = -1;
		int bestJ = -1;
		double bestDistance = Double.POSITIVE_INFINITY;
		for (int i = 0; i < clusters.size(); i++) {
			for (int j = i + 1; j < clusters.size(); j++) {
				double distance = computeAverageLinkageDistance(clusters.get(i), clusters.get(j));
				// A strict comparison keeps the first pair in list order on ties. NaN or infinite
				// distances never win.
				if (distance < bestDistance) {
					bestDistance = distance;
					bestI = i;
					bestJ = j;
				}
			}
		}
		if (bestI < 0) {
			throw new IllegalStateException(
					"All pairwise cluster distances are non-finite. At least one embedding vector contains NaN "
							+ "or infinity; check the embedding provider response.");
		}

		List<UniformPath> merged = new ArrayList<>(clusters.get(bestI));
		merged.addAll(clusters.get(bestJ));
		// The higher index is removed first, because bestJ > bestI and removing bestI first would
		// shift bestJ.
		clusters.remove(bestJ);
		clusters.remove(bestI);
		// Reinserting by smallest path keeps the list sorted, and therefore keeps tie-breaking
		// deterministic. Different clusters never share a path, so the search should not find an
		// equal key.
		int insertionIndex = Collections.binarySearch(clusters, merged,
				(a, b) -> Collections.min(a).compareTo(Collections.min(b)));
		if (insertionIndex < 0) {
			insertionIndex = -insertionIndex - 1;
		}
		clusters.add(insertionIndex, merged);
	}

	private double computeAverageLinkageDistance(List<UniformPath> clusterA, List<UniformPath> clusterB) {
		double sumOfDistances = 0.0;
		for (UniformPath a : clusterA) {
			float[] embeddingA = embeddingsByPath.get(a);
			for (UniformPath b : clusterB) {
				sumOfDistances += distanceMetric.computeDistance(embeddingA, embeddingsByPath.get(b));
			}
		}
		// For example, clusters of 2 and 3 tests average 6 pairwise distances.
		return sumOfDistances / (clusterA.size() * clusterB.size());
	}

	private Map<UniformPath, float[]> pickClusterRepresentatives(List<List<UniformPath>> clusters) {
		Map<UniformPath, float[]> representativeEmbeddings = new HashMap<>(clusters.size());
		for (List<UniformPath> cluster : clusters) {
			// The alphabetically smallest path represents its cluster, which matches the ordering
			// key used for the cluster list.
			UniformPath representative = Collections.min(cluster);
			representativeEmbeddings.put(representative, embeddingsByPath.get(representative));
		}
		return representativeEmbeddings;
	}

	private static int resolveTargetClusterCount(int requestedCount, int testCount) {
		// Both 0 and 1 are rejected, and so are negative values other than -1.
		if (requestedCount != -1 && requestedCount <= 1) {
			throw new IllegalArgumentException("requestedClusterCount must be > 1 or -1 (auto).");
		}
		int maxClusters = Math.max(1, testCount);
		if (requestedCount < 0) {
			// For example, 45 tests give max(2, 4) = 4 and 15 tests give max(2, 1) = 2; integer
			// division rounds down.
			int autoTarget = Math.max(MIN_AUTO_CLUSTER_COUNT, testCount / AUTO_CLUSTER_COUNT_TEST_COUNT_DIVISOR);
			return Math.min(autoTarget, maxClusters);
		}
		return Math.min(requestedCount, maxClusters);
	}
}
