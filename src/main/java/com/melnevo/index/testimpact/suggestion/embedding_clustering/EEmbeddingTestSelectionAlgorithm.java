package com.melnevo.index.testimpact.suggestion.embedding_clustering;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The algorithm used to rank tests based on the embeddings of their implementations.
 */
@IndexValueClass
@ExportToTypeScript
public enum EEmbeddingTestSelectionAlgorithm {

	/**
	 * Greedy diversity: each next test maximizes the average distance to the tests selected before.
	 */
	GREEDY_DIVERSE,

	/**
	 * Hierarchical agglomerative clustering of the tests, picking representatives from the clusters.
	 */
	HIERARCHICAL_CLUSTERING,

	/**
	 * Experimental baseline that orders the tests randomly without using embeddings. Used to compare the other
	 * algorithms against.
	 */
	RANDOM_BASELINE
}
