package com.melnevo.service.testimpact.test_suggestion.embedding_clustering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Baseline ranker that orders the tests randomly. It uses no embeddings and serves as a reference to evaluate the
 * embedding-based rankers against. With a seed the order is reproducible for the same set of tests.
 */
public class RandomBaselineTestRanker {

	/** The tests to rank. */
	private final Collection<UniformPath> testPaths;

	/** The random seed or {@code null} for a non-deterministic order. */
	private final @Nullable Long randomSeed;

	/** Constructor. */
	public RandomBaselineTestRanker(Collection<UniformPath> testPaths, @Nullable Long randomSeed) {
		this.testPaths = testPaths;
		this.randomSeed = randomSeed;
	}

	/**
	 * Returns all tests in random order. The tests are sorted before shuffling, so a seeded ranking does not depend on
	 * the iteration order of the input collection.
	 */
	public List<UniformPath> rank() {
		List<UniformPath> ranking = new ArrayList<>(testPaths);
		Collections.sort(ranking);
		Random random;
		if (randomSeed == null) {
			random = new Random();
		} else {
			random = new Random(randomSeed);
		}
		Collections.shuffle(ranking, random);
		return ranking;
	}
}
