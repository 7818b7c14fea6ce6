package com.melnevo.service.testimpact.information_retrieval.scoring;

import com.melnevo.index.tests.information_retrieval.data.RestrictedBagOfWords;
import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.service.testimpact.information_retrieval.ITfIdfGroundTruth;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.PriorityQueue;
import java.util.SequencedMap;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Utility base class with scoring helper methods for [BM25ScoringOperator] and
 * [LucenePracticalScoringOperator].
 */
public abstract class ScoringOperatorBase implements IScoringOperator {

	protected final ITfIdfGroundTruth groundTruth;

	/**
	 * Contains for each term the number of occurrences in the change request's description.
	 */
	private final CounterSet<Term> changeRequestTerms;

	/**
	 * Top scoring terms, stored as min priority queue with a maximum of [numTopContributingTermsToKeep] elements.
	 */
	private final PriorityQueue<Pair<Term, Double>> topScoringTerms;
	private final int numTopContributingTermsToKeep;
	
	private static final int INITIAL_TOP_TERM_CAPACITY = 128;

	ScoringOperatorBase(ITfIdfGroundTruth groundTruth, CounterSet<Term> changeRequestTerms,
						int numTopContributingTermsToKeep) {
		this.groundTruth = groundTruth;
		this.numTopContributingTermsToKeep = numTopContributingTermsToKeep;

		this.changeRequestTerms = changeRequestTerms;
		// The starting capacity is clamped to at least 1 because PriorityQueue rejects a capacity
		// below 1. It is capped at 128 so a large keep-count does not allocate up front.
		this.topScoringTerms =
				new PriorityQueue<>(Math.clamp(numTopContributingTermsToKeep, 1, INITIAL_TOP_TERM_CAPACITY),
						Comparator.comparingDouble(Pair::getSecond));
	}

	/**
	 * Computes the contribution of a term shared between the search query and the candidate document to the total
	 * score, given the term's frequency in the query and in the document.
	 */
	@FunctionalInterface
	protected interface ITermContribution {
		double weightOf(Term term, int queryTermFrequency, int documentTermFrequency) throws StorageException;
	}

	/**
	 * Called by child classes to compute the contribution of all terms shared between the search query and the
	 * candidate document to the final score according to the passed argument explicitScoreContribution.
	 *
	 * @param testImplementationTerms term frequencies of the candidate document (generally, a test).
	 */
	protected final double sumContributionsOfSharedTerms(
			CounterSet<Term> testImplementationTerms, ITermContribution explicitScoreContribution)
			throws StorageException {
		double result = 0.0;
		for (Term term : testImplementationTerms.getKeys()) {
			// Only terms that occur in both the document and the query contribute. A term missing
			// from the query counts as 0 and is skipped.
			int queryTermFrequency = changeRequestTerms.getValue(term);
			if (queryTermFrequency == 0) {
				continue;
			}

			int documentTermFrequency = testImplementationTerms.getValue(term);

			double contribution = explicitScoreContribution.weightOf(term, queryTermFrequency, documentTermFrequency);
			storeTermContributions(term, contribution);
			result += contribution;
		}
		return result;
	}

	@Override
	public final double score(UniformPath uniformPath, RestrictedBagOfWords testImplementationTerms)
			throws StorageException {
		// Clearing first keeps the top terms of the previous candidate from leaking into this
		// one's explanation.
		topScoringTerms.clear();  // Reused across multiple scorings
		return scoreTestImplementation(uniformPath, testImplementationTerms);
	}

	@Override
	public @Nullable SequencedMap<Term, Double> getTopContributingTerms() {
		if (numTopContributingTermsToKeep <= 0) {
			// No explanations desired
			return null;
		}

		SequencedMap<Term, Double> contributionsByTerm = new LinkedHashMap<Term, Double>();
		// The heap is unordered when iterated, so the entries are sorted by descending
		// contribution before the insertion-ordered map is filled.
		topScoringTerms.stream()
		               .sorted(Comparator.<Pair<Term, Double>>comparingDouble(Pair::getSecond).reversed())
		               .forEach(contribution -> contributionsByTerm
				               .put(contribution.getFirst(), contribution.getSecond()));
		return contributionsByTerm;
	}

	protected abstract double scoreTestImplementation(UniformPath uniformPath,
													  RestrictedBagOfWords testImplementation)
			throws StorageException;

	protected void storeTermContributions(Term term, double scoreContribution) {
		if (numTopContributingTermsToKeep <= 0) {
			// No explanations desired
			return;
		}

		// The head of the min-heap is the smallest kept contribution. A full heap skips anything
		// not larger, and on a tie the term that was kept first stays.
		if (topScoringTerms.size() >= numTopContributingTermsToKeep
				&& scoreContribution <= topScoringTerms.element().getSecond()) {
			return;
		}

		topScoringTerms.add(Pair.createPair(term, scoreContribution));
		// At most one element over the limit is possible, so a single poll restores the bound.
		if (topScoringTerms.size() > numTopContributingTermsToKeep) {
			topScoringTerms.poll();
		}
	}
}
