package com.melnevo.index.tests.information_retrieval.data;

import org.solmerio.lib.commons.collections.CounterSet;
import org.jetbrains.annotations.VisibleForTesting;

/** A restricted bag of words (only a subset of the terms are included) */
public record RestrictedBagOfWords(CounterSet<Term> frequenciesOfSelectedTerms, int totalTermCount) {

	/** The empty restricted bag */
	private static final RestrictedBagOfWords EMPTY = new RestrictedBagOfWords(CounterSet.empty(), 0);

	/** The empty restricted bag */
	public static RestrictedBagOfWords empty() {
		// Every call returns the same shared instance, whose counter set comes from
		// CounterSet.empty() and whose total is 0.
		return EMPTY;
	}

	/**
	 * Creates a {@link RestrictedBagOfWords} out of a complete bag-of-words. This
	 * is only used for tests, since it requires the complete set of frequencies.
	 */
	@VisibleForTesting
	public static RestrictedBagOfWords ofCompleteBagOfWords(CounterSet<Term> bagOfWords) {
		// The total is taken from the complete bag, so it counts every term even if later only a
		// subset of frequencies is kept.
		return new RestrictedBagOfWords(bagOfWords, bagOfWords.getTotal());
	}
}
