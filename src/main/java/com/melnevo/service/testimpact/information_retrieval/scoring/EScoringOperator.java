package com.melnevo.service.testimpact.information_retrieval.scoring;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The available strategies for computing the relevance score of a test for a search query (e.g. the terms of a
 * change).
 */
@ExportToTypeScript
public enum EScoringOperator {

	/** The Okapi BM25 ranking function, which saturates term frequencies and normalizes by document length. */
	BM25,

	/** Lucene's classic practical scoring function (TF-IDF with square-root term frequency). */
	LUCENE_PRACTICAL_SCORING
}
