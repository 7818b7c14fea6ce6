package com.melnevo.service.testimpact.information_retrieval.scoring;

import com.melnevo.index.tests.information_retrieval.data.RestrictedBagOfWords;
import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.service.testimpact.information_retrieval.ITfIdfGroundTruth;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * This is an implementation of Lucene's (classic) Practical Scoring Function to assess the similarity between
 * a change request and a test.
 */
public class LucenePracticalScoringOperator extends ScoringOperatorBase {

	LucenePracticalScoringOperator(ITfIdfGroundTruth groundTruth, CounterSet<Term> changeRequestTerms,
								   int numTopContributingTermsToKeep) {
		super(groundTruth, changeRequestTerms, numTopContributingTermsToKeep);
	}

	@Override
	public double scoreTestImplementation(UniformPath testPath, RestrictedBagOfWords testImplementation)
			throws StorageException {
		// Normalizes the test implementation (= document) vector by the square root of its length.
		double testVectorNormalization = 1 / Math.sqrt(testImplementation.totalTermCount());

		// Held at 1.0, so it leaves the product unchanged.
		double boost = 1.0;

		return sumContributionsOfSharedTerms(testImplementation.frequenciesOfSelectedTerms(),
				(term, queryTermFrequency, documentTermFrequency) -> {
					// Example: N=99, n=9 gives 1+log(100/10) ≈ 3.30. The one added to each count
					// avoids dividing by zero when no document contains the term.
					double inverseDocumentFrequency = classicIdf(groundTruth.getNumberOfDocumentsContaining(term));

					double queryVectorWeight = queryTermFrequency * inverseDocumentFrequency * boost;
					double documentTermFrequencyWeight = Math.sqrt(documentTermFrequency);
					double documentVectorWeight = documentTermFrequencyWeight * inverseDocumentFrequency *
							testVectorNormalization;

					// The idf enters twice, once through the query weight and once through the
					// document weight, so it is effectively squared.
					return queryVectorWeight * documentVectorWeight;
				});
	}

	/**
	 * The classic idf function to compute the inverse document frequency using Lucene's approach.
	 */
	private double classicIdf(int numberOfDocumentsContainingTerm) {
		return 1.0 + Math.log(
				(1.0 + groundTruth.totalNumberOfDocuments()) / (1.0 + numberOfDocumentsContainingTerm));
	}
}
