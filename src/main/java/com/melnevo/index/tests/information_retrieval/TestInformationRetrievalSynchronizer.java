/*
 * Keeps two term-frequency indices in step with changes to test implementations. execute first
 * builds a new bag of words for each changed test path from three sources: the file's package and
 * import context, the names of the enclosing entities and the tokens of the test body. It writes
 * those bags to the path-to-terms index and returns, per path, the difference from the previous
 * revision's bag. It then inverts those differences into term-to-path deltas and applies them to
 * the term-to-path index, so the two steps must run in this order. Paths are handled in sorted
 * batches that run in parallel, and shared results go into thread-safe collections.
 */
package com.melnevo.index.tests.information_retrieval;

import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.index.testimpact.TestImplementationIndexDelta;
import com.melnevo.index.tests.information_retrieval.data.Term;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Updates indices for test information retrieval analysis.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestInformationRetrievalSynchronizer extends ChangeProcessorAnalysisStep {

	/**
	 * Number of paths per parallel batch; each batch does one bulk lookup against each index it
	 * reads.
	 */
	private static final int PATHS_TO_PROCESS_BATCH_SIZE = 100;

	/**
	 * Delta of the {@link TestImplementationIndex}.
	 */
	@DeltaSource(TestImplementationIndex.class)
	private TestImplementationIndexDelta testImplementationDelta;

	/**
	 * Index of {@link TestImplementation}s.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestImplementationIndex testImplementationIndex;

	/**
	 * Index of {@link TokenElementInfo}s.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex tokenElementIndex;

	/**
	 * Index mapping {@link com.melnevo.index.testimpact.TestImplementation}s (by their location as a {@link UniformPath}
	 * string) to their bag-of-words representation.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private PathTermFrequencyIndex previousPathTermFrequencyIndex;

	/**
	 * Index mapping {@link com.melnevo.index.testimpact.TestImplementation}s (by their location as a {@link UniformPath}
	 * string) to their bag-of-words representation.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PathTermFrequencyIndex pathTermFrequencyIndex;

	/**
	 * Index storing the term-path frequencies for all tests.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TermPathFrequencyIndex termPathFrequencyIndex;

	@Override
	public void execute() throws Exception {
		// The per-path deltas returned here are the only input of the term-path step, so this call
		// must come first.
		Map<UniformPath, CounterSet<Term>> pathTermDelta = computeAndStorePathTermDelta();
		computeAndStoreTermPathDelta(pathTermDelta);
	}

	private Map<UniformPath, CounterSet<Term>> computeAndStorePathTermDelta()
			throws ExecutionException, StorageException {
		// A deleted path gets an empty new bag, so its delta is measured from nothing back to the
		// old counts.
		Set<UniformPath> deletedTestPaths =
				UniformPathCompatibilityUtil.convertSet(testImplementationDelta.getDeletedKeysAsStrings());

		// Sorting the string keys before batching puts the tests of one file next to each other,
		// so they usually share a batch and its file-context cache.
		List<String> sortedDeltaPaths =
				testImplementationDelta.getAllKeysAsStrings().stream().sorted().toList();
		List<UniformPath> deltaPaths = UniformPathCompatibilityUtil.convertCollection(sortedDeltaPaths);

		// Batches write here concurrently, hence the concurrent map sized for every delta path.
		Map<UniformPath, CounterSet<Term>> deltaByPath = new ConcurrentHashMap<>(deltaPaths.size());
		// PairList is not thread-safe by itself; every add goes through the synchronized block
		// below.
		PairList<UniformPath, CounterSet<Term>> newBagsOfWordsByPath = new PairList<>(deltaPaths.size());
		executeInParallelBatches(deltaPaths, (List<UniformPath> batch) -> {
			// The lists fetched for a batch are index-aligned with it: element i of each list
			// belongs to batch.get(i), which the loop below relies on.
			List<@Nullable CounterSet<Term>> batchOldBagsOfWord =
					previousPathTermFrequencyIndex.getBagsOfWords(batch);
			List<@Nullable TestImplementation> batchTestImplementations =
					testImplementationIndex.getTestImplementationsForPaths(batch);
			Map<TestImplementation, TokenElementInfo> batchTestImplementationTokenInfos =
					getTokenElementInfos(batchTestImplementations);

			// as the tests are ordered by path, tests from the same file will be processed consecutively,
			// therefore, the context might be valid for multiple test implementations
			Map<String, CounterSet<String>> batchFileScopeContexts = new HashMap<>();
			for (int i = 0; i < batch.size(); i++) {
				UniformPath path = batch.get(i);
				// Null when the index has no implementation for the path; for non-deleted paths
				// the assertion below rejects that case.
				@Nullable TestImplementation testImplementation = batchTestImplementations.get(i);
				// Null for a path that had no bag in the previous revision, such as a newly added
				// test.
				@Nullable CounterSet<Term> oldEntryBagOfWords = batchOldBagsOfWord.get(i);
				boolean isDelete = deletedTestPaths.contains(path);
				CounterSet<Term> newEntryBagOfWords;
				if (isDelete) {
					newEntryBagOfWords = CounterSet.empty();
				} else {
					CCSMAssert.isNotNull(testImplementation);
					TokenElementInfo tokenInfos = batchTestImplementationTokenInfos.get(testImplementation);
					CounterSet<String> newBagOfWordsUnabbreviated =
							tokenizeImplementation(testImplementation, tokenInfos, batchFileScopeContexts);
					// Terms are abbreviated only after tokenizing, so both the stored bag and the
					// delta use the abbreviated Term keys.
					newEntryBagOfWords = pathTermFrequencyIndex.abbreviateToBagOfWords(newBagOfWordsUnabbreviated);
				}

				CounterSet<Term> bagOfWordsDelta = newEntryBagOfWords.getDeltaTo(oldEntryBagOfWords);
				deltaByPath.put(path, bagOfWordsDelta);
				synchronized (newBagsOfWordsByPath) {
					newBagsOfWordsByPath.add(path, newEntryBagOfWords);
				}
			}
		}, PATHS_TO_PROCESS_BATCH_SIZE);
		// Stores the full new bags, not the deltas, in one write after every batch has finished.
		pathTermFrequencyIndex.putTermFrequency(newBagsOfWordsByPath);
		return deltaByPath;
	}

	/**
	 * Retrieves the token infos for the given test implementations, keyed by test implementation. Missing
	 * ({@code null}) test implementations are skipped.
	 */
	@VisibleForTesting
	Map<TestImplementation, @Nullable TokenElementInfo> getTokenElementInfos(
			List<@Nullable TestImplementation> batchTestImplementations) throws StorageException {
		// Null entries are dropped, so the result has no key for a missing implementation.
		List<TestImplementation> definedTestImplementations = batchTestImplementations.stream().filter(Objects::nonNull).toList();

		// Distinct paths make several tests in one file cost a single token lookup.
		List<String> distinctPaths = definedTestImplementations.stream()
				.map(implementation -> implementation.getLocationWithComment().getUniformPath()).distinct().toList();

		Map<String, @Nullable TokenElementInfo> tokenInfosByPath =
				tokenElementIndex.getTokenElementsByUniformPath(distinctPaths);

		Map<TestImplementation, @Nullable TokenElementInfo> result = HashMap.newHashMap(definedTestImplementations.size());
		for (TestImplementation testImplementation : definedTestImplementations) {
			// The value is null when the token index has no entry for the file;
			// tokenizeImplementation then returns an empty bag.
			result.put(testImplementation, tokenInfosByPath.get(testImplementation.getLocationWithComment().getUniformPath()));
		}

		return result;
	}

	private static CounterSet<String> tokenizeImplementation(TestImplementation testImplementation,
			@Nullable TokenElementInfo tokenInfos, Map<String, CounterSet<String>> fileScopeContexts) {
		CounterSet<String> result = new CounterSet<>();
		// Without token infos for the file, the test gets an empty bag of words.
		if (tokenInfos == null) {
			return result;
		}
		String uniformPath = testImplementation.getLocationWithComment().getUniformPath();
		// The cache map is local to one batch and so to one thread; a second test in the same file
		// reuses the file-context bag instead of recomputing it.
		result.add(fileScopeContexts.computeIfAbsent(uniformPath,
				s -> TokenTermExtractor.fileScopeContextBagOfWords(tokenInfos)));
		// Names come from every shallow entity whose range covers the test's region including its
		// comment.
		result.add(TokenTermExtractor.enclosingEntityNamesBagOfWords(tokenInfos,
				testImplementation.getLocationWithComment().toRawOffsetRegion()));

		// Only tokens inside the test's own raw offset range count as body content.
		List<IToken> testBodyTokens = extractTestBodyTokens(tokenInfos, testImplementation.getLocationWithComment());
		result.add(TokenTermExtractor.extractContentAsBagOfWords(testBodyTokens));
		return result;
	}

	private void computeAndStoreTermPathDelta(Map<UniformPath, CounterSet<Term>> pathTermDelta)
			throws StorageException {
		// A plain HashMap is enough because this inversion runs on a single thread after all
		// batches are done.
		Map<Term, CounterSet<UniformPath>> termPathDelta = new HashMap<>();

		// Transform path-based deltas into term-based deltas
		for (Map.Entry<UniformPath, CounterSet<Term>> entry : pathTermDelta.entrySet()) {
			UniformPath path = entry.getKey();
			CounterSet<Term> termDeltaMap = entry.getValue();

			// Each entry pairs a term with its count change for this path. For example, path A
			// with {x:+2} and path B with {x:-1} together give term x the entry {A:2, B:-1}.
			for (Pair<Term, Integer> termEntry : termDeltaMap) {
				Term term = termEntry.getFirst();
				Integer termDelta = termEntry.getSecond();
				CounterSet<UniformPath> pathDeltaMap = termPathDelta.computeIfAbsent(term, k -> new CounterSet<>());
				pathDeltaMap.inc(path, termDelta);
			}
		}

		// Applies the changes of every term in one update.
		termPathFrequencyIndex.updateWith(termPathDelta);
	}

	private static List<IToken> extractTestBodyTokens(TokenElementInfo testImplementationTokens,
			TextRegionLocation location) {
		// The test's raw start and end offsets select a slice of the file's preprocessed token
		// stream.
		return TokenStreamUtils.getTokensBetween(testImplementationTokens.getPreprocessedTokens(),
				location.getRawStartOffset(), location.getRawEndOffset());
	}
}
