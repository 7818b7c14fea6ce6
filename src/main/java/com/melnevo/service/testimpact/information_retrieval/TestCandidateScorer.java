package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.tests.information_retrieval.data.RestrictedBagOfWords;
import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.service.testimpact.ParallelTaskFailures;
import com.melnevo.service.testimpact.information_retrieval.scoring.IScoringOperator;

import java.util.ArrayList;
import java.util.List;
import java.util.SequencedMap;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Scores the test candidates against a change request's query. The candidates are split into batches that are
 * processed in parallel.
 */
class TestCandidateScorer {

	/**
	 * The default number of test candidates each parallel scoring task handles.
	 */
	private static final int CANDIDATES_PER_BATCH = 1000;

	private final IParallelTaskExecutor parallelTaskExecutor;
	private final int candidatesPerBatch;

	TestCandidateScorer(IParallelTaskExecutor parallelTaskExecutor) {
		this(parallelTaskExecutor, CANDIDATES_PER_BATCH);
	}

	@VisibleForTesting
	TestCandidateScorer(IParallelTaskExecutor parallelTaskExecutor, int candidatesPerBatch) {
		CCSMAssert.isTrue(candidatesPerBatch > 0, "Expected at least one candidate per batch");
		this.parallelTaskExecutor = parallelTaskExecutor;
		this.candidatesPerBatch = candidatesPerBatch;
	}

	/**
	 * The corpus statistics that the term frequency / inverse document frequency ground truth is built from, expressed
	 * over only those terms that actually occur in the given search query.
	 *
	 * @param searchQueryTerms
	 *             the terms derived from the search query; only these are counted.
	 */
	ITfIdfGroundTruth groundTruthOf(List<RestrictedBagOfWords> testBagsOfWords, Set<Term> searchQueryTerms)
			throws StorageException, InterruptedException {
		// Each batch counts only its own sublist, so the batches share no mutable state and their
		// counts can be summed in any order.
		List<CorpusCounts> countsPerBatch = computeBatchesInParallel("counting the corpus statistics",
				testBagsOfWords.size(),
				batch -> corpusCountsOf(testBagsOfWords.subList(batch.fromIndex(), batch.toIndexExclusive()),
						searchQueryTerms));

		// Merging the per-batch counters gives, for each query term, the number of tests in the
		// whole corpus that contain it.
		CounterSet<Term> numberOfTestsIncludingTerm = CounterSet.withExpectedSize(searchQueryTerms.size());
		// A long, because the term instances of all tests added together can exceed the int range.
		long totalTermInstances = 0;
		for (CorpusCounts counts : countsPerBatch) {
			numberOfTestsIncludingTerm.add(counts.numberOfTestsIncludingTerm());
			totalTermInstances += counts.totalTermInstances();
		}

		int numberOfTests = testBagsOfWords.size();
		double averageDocumentLength = averageTermInstancesPerTest(totalTermInstances, numberOfTests);
		// The returned object captures the merged counts and never changes them, so every batch's
		// scoring operator can read it at the same time.
		return new ITfIdfGroundTruth() {
			@Override
			public int totalNumberOfDocuments() {
				return numberOfTests;
			}

			@Override
			public int getNumberOfDocumentsContaining(Term term) {
				return numberOfTestsIncludingTerm.getValue(term);
			}

			@Override
			public double getAverageDocumentLength() {
				return averageDocumentLength;
			}
		};
	}

	/**
	 * Scores all provided test candidates against the search query in parallel and returns the candidates with a
	 * positive score.
	 *
	 * @param candidatePaths
	 *             paths of the candidates to score; index-matched with {@code testBagsOfWords}.
	 * @param scoringOperatorFactory
	 *             creates an {@link IScoringOperator} that is reused across the candidates of one batch. It is called
	 *             once per batch.
	 */
	List<ScoredCandidate> scoreCandidates(List<UniformPath> candidatePaths,
			List<RestrictedBagOfWords> testBagsOfWords, Supplier<IScoringOperator> scoringOperatorFactory)
			throws StorageException, InterruptedException {
		// Batches index both lists with the same range, so a length mismatch would pair paths with
		// the wrong bags of words or read past the end of the shorter list.
		CCSMAssert.isTrue(candidatePaths.size() == testBagsOfWords.size(),
				"Expected one bag of words per candidate path");
		// A new operator is created per batch because an operator keeps per-call top-term state
		// and so must not be shared between parallel tasks.
		List<List<ScoredCandidate>> scoredPerBatch = computeBatchesInParallel("scoring the test candidates",
				candidatePaths.size(),
				batch -> scoreCandidateBatch(batch, candidatePaths, testBagsOfWords,
						scoringOperatorFactory.get()));

		// Batch results are concatenated in batch order, so candidates keep their input order,
		// minus the ones that were dropped.
		List<ScoredCandidate> scored = new ArrayList<>(scoredPerBatch.stream().mapToInt(List::size).sum());
		scoredPerBatch.forEach(scored::addAll);
		return scored;
	}

	/**
	 * Splits {@code 0..candidateCount} (exclusive) into the scoring batches, preserving candidate order and covering
	 * the range without gaps. A {@code candidateCount} of zero yields no batches.
	 */
	@VisibleForTesting
	static List<CandidateBatch> candidateBatchesOf(int candidateCount, int candidatesPerBatch) {
		CCSMAssert.isTrue(candidateCount >= 0, "Expected a candidate count of zero or more");
		CCSMAssert.isTrue(candidatesPerBatch > 0, "Expected at least one candidate per batch");
		// Example: 2500 candidates with 1000 per batch gives 3 batches, [0,1000), [1000,2000) and
		// [2000,2500).
		List<CandidateBatch> batches = new ArrayList<>(Math.ceilDiv(candidateCount, candidatesPerBatch));
		for (int fromIndex = 0; fromIndex < candidateCount; fromIndex += candidatesPerBatch) {
			// The last batch is cut off at candidateCount, so it may be smaller than
			// candidatesPerBatch.
			batches.add(new CandidateBatch(fromIndex, Math.min(fromIndex + candidatesPerBatch, candidateCount)));
		}
		return batches;
	}

	/**
	 * Computes the result of each candidate batch in parallel and returns each batch's result.
	 *
	 * @throws StorageException
	 *             if a batch computation fails
	 * @throws InterruptedException
	 *             if the computation is interrupted
	 */
	private <T> List<T> computeBatchesInParallel(String passDescription, int candidateCount,
			FunctionWithException<CandidateBatch, T, StorageException> batchComputer)
			throws StorageException, InterruptedException {
		List<CandidateBatch> batches = candidateBatchesOf(candidateCount, candidatesPerBatch);
		List<T> resultPerBatch;
		try {
			resultPerBatch = parallelTaskExecutor.computeInParallel(batches, batchComputer, Collectors.toList());
		} catch (ExecutionException e) {
			// Wraps the failure of any batch with the pass description, so the caller only has to
			// handle a StorageException.
			throw ParallelTaskFailures.asStorageException(e, passDescription);
		}
		// The executor could return fewer results than there were batches; a shorter list would
		// silently lose candidates, so this is checked here.
		ParallelTaskFailures.requireEveryTaskCompleted(resultPerBatch.size(), batches.size(), passDescription);
		return resultPerBatch;
	}

	/**
	 * Scores the test candidates of the given batch, dropping candidates with a non-finite or non-positive score.
	 *
	 * @param batch
	 *             the candidate range to score.
	 * @param candidatePaths
	 *             paths of all candidates, index-matched with {@code testBagsOfWords}.
	 * @param testBagsOfWords
	 *             bags of words of all candidates, index-matched with {@code candidatePaths}.
	 * @param scoringOperator
	 *             reused across the candidates of this batch.
	 * @return the positively scored candidates of the batch.
	 */
	private static List<ScoredCandidate> scoreCandidateBatch(CandidateBatch batch, List<UniformPath> candidatePaths,
			List<RestrictedBagOfWords> testBagsOfWords, IScoringOperator scoringOperator) throws StorageException {
		List<ScoredCandidate> scored = new ArrayList<>(batch.size());
		for (int index = batch.fromIndex(); index < batch.toIndexExclusive(); index++) {
			UniformPath candidatePath = candidatePaths.get(index);
			double score = scoringOperator.score(candidatePath, testBagsOfWords.get(index));
			// NaN, infinite, zero and negative scores are all dropped. Zero also covers a
			// candidate that shares no term with the query.
			if (Double.isFinite(score) && score > 0.0) {
				// This must be read right after score() on the same operator, because the next
				// score() call clears the top terms.
				scored.add(new ScoredCandidate(candidatePath, score, scoringOperator.getTopContributingTerms()));
			}
		}
		return scored;
	}

	/**
	 * The corpus counts of the batch's test bags of words, restricted to the terms occurring in the search query.
	 */
	private static CorpusCounts corpusCountsOf(List<RestrictedBagOfWords> testBagsOfWords, Set<Term> searchQueryTerms) {
		CounterSet<Term> numberOfTestsIncludingTerm = CounterSet.withExpectedSize(searchQueryTerms.size());
		long totalTermInstances = 0;
		for (RestrictedBagOfWords testBagOfWords : testBagsOfWords) {
			// The document length counts all of the test's terms, not only those that occur in the
			// query.
			totalTermInstances += testBagOfWords.totalTermCount();
			for (Term term : testBagOfWords.frequenciesOfSelectedTerms().getKeys()) {
				if (searchQueryTerms.contains(term)) {
					numberOfTestsIncludingTerm.inc(term);
				}
			}
		}
		return new CorpusCounts(numberOfTestsIncludingTerm, totalTermInstances);
	}

	/**
	 * Computes the average count of term instances per test bag of words given the overall term instances and the
	 * total number of tests in the corpus. Returns zero if there are no tests.
	 */
	private static double averageTermInstancesPerTest(long totalTermInstances, int numberOfTests) {
		// With an empty corpus this returns zero instead of NaN from 0/0.
		if (numberOfTests == 0) {
			return 0;
		}
		return (double) totalTermInstances / numberOfTests;
	}

	/**
	 * A test candidate together with the score it received for the search query and, if explanations are requested,
	 * the terms that contributed most to that score.
	 *
	 * @param topContributingTerms
	 *             the terms that contributed most to the score in descending order, or {@code null} if no explanations
	 *             are requested.
	 */
	record ScoredCandidate(UniformPath testImplementation, double score,
						   @Nullable SequencedMap<Term, Double> topContributingTerms) {
	}

	/**
	 * A range of test candidates ({@code [fromIndex, toIndexExclusive)}) that one scoring task handles.
	 */
	record CandidateBatch(int fromIndex, int toIndexExclusive) {
		int size() {
			return toIndexExclusive - fromIndex;
		}
	}

	/**
	 * The corpus counts of a set of test bags of words: how many tests contain each query term and the total number of
	 * term instances.
	 */
	private record CorpusCounts(CounterSet<Term> numberOfTestsIncludingTerm, long totalTermInstances) {
	}

}
