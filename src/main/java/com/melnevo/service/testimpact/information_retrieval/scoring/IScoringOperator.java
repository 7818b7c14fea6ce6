package com.melnevo.service.testimpact.information_retrieval.scoring;

import com.melnevo.index.tests.information_retrieval.data.RestrictedBagOfWords;
import com.melnevo.index.tests.information_retrieval.data.Term;

import java.util.SequencedMap;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Assigns a score to a given test candidate to search for the most relevant test with respect to the current change
 * request. Optionally also provides the terms which contributed most strongly to that score in the recent
 * [score()]-call.
 */
public interface IScoringOperator {

	/**
	 * Implementations may keep state from this call for getTopContributingTerms(), so one instance
	 * must not be used from several threads at once.
	 */
	double score(UniformPath testImplementation, RestrictedBagOfWords testImplementationTerms) throws StorageException;

	/**
	 * Inspects the last call to [score()] and returns the terms that contributed most to that score, sorted from
	 * the largest contribution to the lowest. The keys in the returned map correspond to the query terms. Returns null
	 * if no explanations were requested.
	 */
	@Nullable
	SequencedMap<Term, Double> getTopContributingTerms();
}
