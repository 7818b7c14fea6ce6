package com.melnevo.service.testimpact.information_retrieval.scoring;

import com.melnevo.index.tests.information_retrieval.data.RestrictedBagOfWords;
import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.service.testimpact.information_retrieval.ITfIdfGroundTruth;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * An implementation of BM25 with an additional query term-frequency weight (controlled by {@link #K3}).
 * <p>
 * Additionally, we use a probabilistic idf similar to the one used in Lucene's BM25Similarity.
 */
public class BM25ScoringOperator extends ScoringOperatorBase {
	/**
	 * Term-frequency saturation: a document term frequency of f contributes (K1+1)·f/(f+penalty),
	 * which stays below 2.2.
	 */
	private static final double K1 = 1.2;
	/**
	 * Length normalization: 0 ignores the document length, 1 scales fully by length relative to
	 * the average.
	 */
	private static final double B = 0.75;
	/**
	 * Query saturation: a query frequency of 1 gives weight 1, and 10 gives 110/20 = 5.5.
	 */
	private static final double K3 = 10;

	BM25ScoringOperator(ITfIdfGroundTruth groundTruth, CounterSet<Term> changeRequestTerms,
						int numTopContributingTermsToKeep) {
		super(groundTruth, changeRequestTerms, numTopContributingTermsToKeep);
	}

	@Override
	public double scoreTestImplementation(UniformPath uniformPath, RestrictedBagOfWords testImplementation)
			throws StorageException {
		// Example: a test of twice the average length gets 1.2·(0.25+1.5) = 2.1. If the average
		// length is 0, this division yields infinity or NaN.
		double documentLengthPenalty =
				K1 * ((1 - B) + B * testImplementation.totalTermCount() / groundTruth.getAverageDocumentLength());

		return sumContributionsOfSharedTerms(testImplementation.frequenciesOfSelectedTerms(),
				(term, queryTermFrequency, documentTermFrequency) -> {
					double inverseDocumentFrequency =
							probabilisticIdf(groundTruth.getNumberOfDocumentsContaining(term));

					double documentTermFrequencyWeight =
							(K1 + 1) * documentTermFrequency / (documentTermFrequency + documentLengthPenalty);
					double queryTermFrequencyWeight = (K3 + 1) * queryTermFrequency / (K3 + queryTermFrequency);

					return inverseDocumentFrequency * documentTermFrequencyWeight * queryTermFrequencyWeight;
				});
	}

	/**
	 * Compute the probabilistic IDF term weight. The added one inside the logarithm keeps the weight positive.
	 */
	private double probabilisticIdf(int numberOfDocumentsContainingTerm) {
		// The max keeps N−n from going negative if the term count exceeds the document count; a
		// negative value would make the log argument drop below 1.
		int totalNumberOfDocuments =
				Math.max(groundTruth.totalNumberOfDocuments(), numberOfDocumentsContainingTerm);
		// Example: N=100, n=9 gives log(91.5/9.5+1) ≈ 2.36. When n equals N the argument stays
		// above 1, so the weight stays positive.
		return Math.log(((totalNumberOfDocuments - numberOfDocumentsContainingTerm) + 0.5)
				/ (numberOfDocumentsContainingTerm + 0.5) + 1);
	}

}
