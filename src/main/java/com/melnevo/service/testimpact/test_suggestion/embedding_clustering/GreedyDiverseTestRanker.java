package com.melnevo.service.testimpact.test_suggestion.embedding_clustering;

import com.melnevo.index.testimpact.suggestion.embedding_clustering.EEmbeddingDistanceMetric;
import com.melnevo.service.ai.IProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Ranks tests by greedy diversity: the first test is the alphabetically-first path, and each
 * subsequent test maximizes the average distance to all previously-selected tests,
 * optionally divided by the test's execution time (so fast and diverse tests are
 * prioritized over slow slightly-more-diverse ones).
 */
public class GreedyDiverseTestRanker {
	private final Map<UniformPath, float[]> embeddingsByPath;
	private final Map<UniformPath, Long> executionTimesByPath;
	private final EEmbeddingDistanceMetric distanceMetric;
	private final boolean useExecutionTimeNormalization;

	public GreedyDiverseTestRanker(Map<UniformPath, float[]> embeddingsByPath,
								   Map<UniformPath, Long> executionTimesByPath, EEmbeddingDistanceMetric distanceMetric,
								   boolean useExecutionTimeNormalization) {
		this.embeddingsByPath = embeddingsByPath;
		this.executionTimesByPath = executionTimesByPath;
		this.distanceMetric = distanceMetric;
		this.useExecutionTimeNormalization = useExecutionTimeNormalization;
	}

	/**
	 * Convenience overload of {@link #rank(IProgressListener)} that runs without progress
	 * reporting, using {@link IProgressListener#NONE}.
	 */
	public List<UniformPath> rank() {
		try {
			return rank(IProgressListener.NONE);
		} catch (StorageException | InterruptedException e) {
			// Greedy ranking makes no storage calls and the no-op listener never cancels,
			// so neither exception can arise here — surface a programming error if it ever does
			throw new AssertionError("Ranking without a progress listener must not throw.", e);
		}
	}

	/**
	 * Ranks all tests by greedy diversity. O(n² · d) pairwise distance work:
	 * each of the {@code n} selection rounds adds one selected test and the running
	 * sums are updated incrementally instead of being recomputed per round.
	 *
	 * @param progressListener Invoked once per ranked test with {@code onProgress(done, total)}.
	 * @throws InterruptedException if the progress callback throws it to request cancellation.
	 */
	public List<UniformPath> rank(IProgressListener progressListener) throws StorageException, InterruptedException {
		// An empty input gives an empty, mutable list and reports no progress.
		int totalToRank = embeddingsByPath.size();
		if (totalToRank == 0) {
			return new ArrayList<>();
		}

		// Sorting the paths makes the seed the alphabetically first test. Ties in score also go to
		// the lower index, because only a strictly greater score replaces the best one, so the
		// result is deterministic for the same input.
		UniformPath[] orderedPaths = new TreeSet<>(embeddingsByPath.keySet()).toArray(UniformPath[]::new);
		float[][] preparedEmbeddings = new float[totalToRank][];
		long[] executionTimes = new long[totalToRank];
		for (int i = 0; i < totalToRank; i++) {
			// Each embedding is prepared once here, so the n² distance calls can use the cheaper
			// prepared form.
			preparedEmbeddings[i] = distanceMetric.prepareForRepeatedDistance(embeddingsByPath.get(orderedPaths[i]));
			// Tests without a known execution time count as 0 ms, which gives them the best
			// normalization divisor.
			executionTimes[i] = executionTimesByPath.getOrDefault(orderedPaths[i], 0L);
		}

		double[] sumDistanceToSelected = new double[totalToRank];
		boolean[] selected = new boolean[totalToRank];
		List<UniformPath> result = new ArrayList<>(totalToRank);

		int seedIndex = 0;
		selected[seedIndex] = true;
		result.add(orderedPaths[seedIndex]);
		// Progress counts the seed, so the last call is always (totalToRank, totalToRank).
		progressListener.onProgress(result.size(), totalToRank);
		updateRunningSums(sumDistanceToSelected, selected, preparedEmbeddings, seedIndex);

		// Each round picks one unselected test and then adds only its distances to the running
		// sums, which keeps the total work at O(n²) distance computations.
		while (result.size() < totalToRank) {
			int nextSelected = pickNextSelected(sumDistanceToSelected, selected, executionTimes, result.size());
			selected[nextSelected] = true;
			result.add(orderedPaths[nextSelected]);
			updateRunningSums(sumDistanceToSelected, selected, preparedEmbeddings, nextSelected);
			progressListener.onProgress(result.size(), totalToRank);
		}
		return result;
	}

	private int pickNextSelected(double[] sumDistanceToSelected, boolean[] selected, long[] executionTimes,
								 int selectedCount) {
		int bestCandidate = -1;
		double bestScore = Double.NEGATIVE_INFINITY;
		for (int candidate = 0; candidate < selected.length; candidate++) {
			if (selected[candidate]) {
				continue;
			}
			// Dividing by the selected count gives the average distance to the selected tests. For
			// example, a sum of 3.0 over 2 selected tests gives 1.5.
			double score = sumDistanceToSelected[candidate] / selectedCount;
			if (useExecutionTimeNormalization) {
				// The +1 avoids division by zero for 0 ms tests. For example, 1.5 / (99 + 1) =
				// 0.015.
				score /= (double) (executionTimes[candidate] + 1);
			}
			// NaN comparisons are always false, so a NaN score is never picked. Only when all
			// scores are NaN does bestCandidate stay -1.
			if (score > bestScore) {
				bestScore = score;
				bestCandidate = candidate;
			}
		}
		if (bestCandidate == -1) {
			throw new IllegalStateException(
					"All candidate diversity scores are NaN. At least one embedding vector contains NaN; "
							+ "check the embedding provider response.");
		}
		return bestCandidate;
	}

	private void updateRunningSums(double[] sumDistanceToSelected, boolean[] selected,
								   float[][] preparedEmbeddings, int newlySelected) {
		float[] newlySelectedEmbedding = preparedEmbeddings[newlySelected];
		for (int candidate = 0; candidate < selected.length; candidate++) {
			// Sums are kept only for unselected tests; the entries for selected tests go stale and
			// are never read.
			if (!selected[candidate]) {
				sumDistanceToSelected[candidate] += distanceMetric.computePreparedDistance(newlySelectedEmbedding,
						preparedEmbeddings[candidate]);
			}
		}
	}
}
