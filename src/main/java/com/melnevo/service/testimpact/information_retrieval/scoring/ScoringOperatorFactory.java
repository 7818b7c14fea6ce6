/*
 * Builds the scoring operator for a chosen scoring mode, handing each one the same ground truth,
 * change request term counts and top-K setting.
 */
package com.melnevo.service.testimpact.information_retrieval.scoring;

import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.service.testimpact.information_retrieval.ITfIdfGroundTruth;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CounterSet;

public class ScoringOperatorFactory {
	public static IScoringOperator createScoringOperator(@Nullable EScoringOperator scoringOperator, ITfIdfGroundTruth groundTruth,
														 CounterSet<Term> changeRequestTerms, int calculateTopK) {
		// A null choice falls back to BM25.
		if (scoringOperator == null){
			scoringOperator = EScoringOperator.BM25;
		}
		// With no default branch, this switch compiles only while every scoring mode has a case.
		return switch (scoringOperator) {
			case LUCENE_PRACTICAL_SCORING ->
					new LucenePracticalScoringOperator(groundTruth, changeRequestTerms, calculateTopK);
			case BM25 -> new BM25ScoringOperator(groundTruth, changeRequestTerms, calculateTopK);
		};
	}
}
