package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.TestLinks;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.testimpact.suggestion.change_based.ETestChangeStatus;
import com.melnevo.index.testimpact.suggestion.change_based.TestScoringDetails;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.information_retrieval.PathTermFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.TokenTermExtractor;
import com.melnevo.index.tests.information_retrieval.data.RestrictedBagOfWords;
import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.index.tests.information_retrieval.data.TermFrequencies;
import com.melnevo.service.framework.IStorageQueryContext;
import com.melnevo.service.testimpact.information_retrieval.TestCandidateScorer.ScoredCandidate;
import com.melnevo.service.testimpact.information_retrieval.scoring.EScoringOperator;
import com.melnevo.service.testimpact.information_retrieval.scoring.ScoringOperatorFactory;
import com.melnevo.service.tests.ETestCandidateFilter;
import com.melnevo.service.tests.TestQueryUtils;
import com.melnevo.wia.MelnevoIssueId;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Used to query test impact via information retrieval measures using the query terms extracted by the caller.
 */
public class RelatedTestsSearchEngine {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IStorageQueryContext queryContext;

	private final TestCandidateScorer testCandidateScorer;

	/** Minimum score a test must reach to stay in the ranking, unless it was added or changed. */
	private static final double CUTOFF_SCORE = 0.1;

	public RelatedTestsSearchEngine(IStorageQueryContext queryContext, IParallelTaskExecutor parallelTaskExecutor) {
		this.queryContext = queryContext;
		testCandidateScorer = new TestCandidateScorer(parallelTaskExecutor);
	}

	/**
	 * Queries tests matching {@code testQuery} and scores them for the search query {@code searchQuery} to compute a
	 * ranking index.
	 */
	public @NonNull RelatedTestsResult queryTestsRelatedTo(CommitDescriptor forCommit,
														   CounterSet<Term> searchQuery, String testQuery, boolean queryOnlyTestsWithRecordedCoverage,
														   @Nullable Integer limitNumberOfTestsTo, EScoringOperator scoringOperatorChoice,
														   int provideTopContributingTerms,
														   Map<UniformPath, ETestChangeStatus> changeStatusByTestImplementation)
			throws StorageException, InterruptedException {
		ListMap<UniformPath, TestHistoryEntry> testsToRank = queryTestCandidatesToRank(testQuery,
				queryOnlyTestsWithRecordedCoverage, forCommit);

		return rankTestsRelatedTo(testsToRank, forCommit, searchQuery, limitNumberOfTestsTo, scoringOperatorChoice,
				provideTopContributingTerms, changeStatusByTestImplementation);
	}

	/**
	 * Scores the input tests ({@code testsToRank}) for the search query {@code searchQuery} to compute a ranking index.
	 */
	public @NonNull RelatedTestsResult rankTestsRelatedTo(ListMap<UniformPath, TestHistoryEntry> testsToRank,
														  CommitDescriptor forCommit, CounterSet<Term> searchQuery, @Nullable Integer limitNumberOfTestsTo,
														  EScoringOperator scoringOperatorChoice, int provideTopContributingTerms,
														  Map<UniformPath, ETestChangeStatus> changeStatusByTestImplementation)
			throws StorageException, InterruptedException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(forCommit);

		// Merge the test implementations returned by the regular query and the test sources of any added or changed
		// test file (so that it is scored regardless of the query's match).
		Set<UniformPath> addedOrChangedTests = addedOrChangedTestsIn(changeStatusByTestImplementation);
		// Queried tests come first in their key order and added or changed tests follow;
		// distinct() keeps the first occurrence, so a test in both sets is scored once.
		List<UniformPath> testsToScore = testsToScore(testsToRank.getKeys(), addedOrChangedTests);

		// One bag per entry of testsToScore, in the same order; the scorer pairs them by position,
		// so both lists must stay aligned.
		List<RestrictedBagOfWords> testBagsOfWords = getBagsOfWords(testsToScore, historyAccessOption,
				searchQuery.getKeys());

		// Document statistics are derived only from the bags of the tests being scored, so the
		// same test can get a different score when the candidate set changes.
		ITfIdfGroundTruth groundTruthCorpusStatistics = testCandidateScorer.groundTruthOf(testBagsOfWords,
				searchQuery.getKeys());
		// The operator is built through a supplier so the scorer can create one instance per task,
		// probably because it is run in parallel.
		List<ScoredCandidate> scoredTestCandidates = testCandidateScorer.scoreCandidates(testsToScore,
				testBagsOfWords, () -> ScoringOperatorFactory.createScoringOperator(scoringOperatorChoice,
						groundTruthCorpusStatistics, searchQuery, provideTopContributingTerms));

		// Ranking happens before the limit is applied, so added or changed tests, which sort
		// first, are never cut in favour of higher-scoring unchanged tests.
		List<ScoredCandidate> rankedTestCandidates = rankTests(scoredTestCandidates,
				addedOrChangedTests);

		// The returned query terms are the expanded strings, not the abbreviated Term keys used
		// for scoring.
		CounterSet<String> queryBagsOfWords = unabbreviateBagOfWords(searchQuery, forCommit);

		// A null limit is passed on to limitList as is; the rank numbers assigned later are
		// positions in this limited list.
		List<ScoredCandidate> limitedRankedTestCandidates = CollectionUtils.limitList(limitNumberOfTestsTo,
				rankedTestCandidates);
		return produceRelatedTestsResult(rankedEntriesOf(limitedRankedTestCandidates,
						/* we could also ask the client if it wants the match explanation */ provideTopContributingTerms > 0),
				testsToRank, queryBagsOfWords, changeStatusByTestImplementation);
	}

	/** Tests whose source file was added or changed in {@code changeStatusByTestImplementation}. */
	@VisibleForTesting
	static Set<UniformPath> addedOrChangedTestsIn(Map<UniformPath, ETestChangeStatus> changeStatusByTestImplementation) {
		// Only entries whose status reports added or changed count; UNCHANGED entries in the map
		// have no effect on ranking.
		return changeStatusByTestImplementation.entrySet().stream()
				.filter(testAndChangeStatus -> testAndChangeStatus.getValue().isAddedOrChanged()).map(Map.Entry::getKey)
				.collect(Collectors.toSet());
	}

	/**
	 * The test implementations to score: the ones returned by the regular query, plus the test sources of added or
	 * changed test files.
	 */
	private static List<UniformPath> testsToScore(Set<UniformPath> queriedTests, Set<UniformPath> addedOrChangedTests) {
		return Stream.concat(queriedTests.stream(), addedOrChangedTests.stream()).distinct().toList();
	}

	/**
	 * Filters out tests whose score is below a threshold and places test sources of added or changed files on top of
	 * the ranking.
	 */
	@VisibleForTesting
	static List<ScoredCandidate> rankTests(List<ScoredCandidate> scored,
										   Set<UniformPath> addedOrChangedTestImplementations) {
		// Added or changed tests that were not scored get a score of 0.0 and no contributing
		// terms, so they survive the cutoff only through the exemption below.
		Set<UniformPath> scoredTestImplementations = scored.stream()
				.map(ScoredCandidate::testImplementation).collect(Collectors.toSet());
		// relevant test sources that were not returned by the regular query
		Stream<ScoredCandidate> unscoredAddedOrChanged = addedOrChangedTestImplementations.stream()
				.filter(testImplementation -> !scoredTestImplementations.contains(testImplementation))
				.map(testImplementation -> new ScoredCandidate(testImplementation, 0.0, null));
		// Example with a cutoff of 0.1: an unchanged test at 0.05 is dropped, and a changed test
		// at 0.0 is kept and placed above every unchanged test.
		return Stream.concat(scored.stream(), unscoredAddedOrChanged)
				// The cutoff only applies to test sources that were not recently added or changed.
				.filter(entry -> entry.score() >= CUTOFF_SCORE
						|| addedOrChangedTestImplementations.contains(entry.testImplementation()))
				.sorted(byDescendingRelevance(addedOrChangedTestImplementations))
				.toList();
	}

	/**
	 * Recently added or changed test sources are more relevant than unchanged ones, so they are ranked first.
	 */
	private static Comparator<ScoredCandidate> byDescendingRelevance(Set<UniformPath> addedOrChangedTestImplementations) {
		// Because reversed() applies to the whole chain, the path tie-break is descending as well.
		// Changed tests come first, then the highest score, then the reverse lexical path, which
		// makes the order deterministic.
		return Comparator.comparing(
						(ScoredCandidate entry) -> addedOrChangedTestImplementations.contains(entry.testImplementation()))
				.thenComparingDouble(ScoredCandidate::score)
				.thenComparing(entry -> entry.testImplementation().toString())
				.reversed();
	}

	private CounterSet<String> unabbreviateBagOfWords(
			CounterSet<Term> bagOfWords, CommitDescriptor forCommit) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(forCommit);
		PathTermFrequencyIndex pathTermFrequencyIndex = queryContext.getProjectStorageSystem()
				.openProjectIndex(PathTermFrequencyIndex.class, historyAccessOption);
		return pathTermFrequencyIndex.unabbreviateBagOfWords(bagOfWords);
	}

	/**
	 * Combines the query result into a {@link RelatedTestsResult}
	 *
	 * @param ranked                         The ranked candidates.
	 * @param testsToRank                    The tests to rank (which might or might not all appear in the query's result).
	 * @param queryTerms 	         The query's bag of words.
	 */
	@VisibleForTesting
	static @NonNull RelatedTestsResult produceRelatedTestsResult(List<RankedEntry> ranked,
																 ListMap<UniformPath, TestHistoryEntry> testsToRank, CounterSet<String> queryTerms,
																 Map<UniformPath, ETestChangeStatus> changeStatusByTestImplementation) {
		// Ranks start at 1 and follow list order, so the first entry gets rank 1.
		List<TestScoringDetails> rankedTests = IntStream.range(0, ranked.size())
				.mapToObj(index -> toTestScoringDetails(ranked.get(index), index + 1, testsToRank,
						changeStatusByTestImplementation)).toList();
		// The total is the size of the limited ranked list, not the number of candidates before
		// the cutoff or the limit.
		return new RelatedTestsResult(rankedTests, rankedTests.size(),
				new HashSet<>(queryTerms.getKeys()));
	}

	/**
	 * Enriches the ranked test with additional information that is only available after querying.
	 */
	private static TestScoringDetails toTestScoringDetails(RankedEntry rankedEntry,
														   int rank, ListMap<UniformPath, TestHistoryEntry> testsToRank,
														   Map<UniformPath, ETestChangeStatus> changeStatusByTestImplementation) {
		UniformPath testImplementationPath = rankedEntry.testImplementation();
		// Tests missing from the change map are reported as UNCHANGED.
		ETestChangeStatus changeStatus = changeStatusByTestImplementation.getOrDefault(testImplementationPath,
				ETestChangeStatus.UNCHANGED);

		Collection<TestHistoryEntry> testHistoryEntries = testsToRank.getCollection(testImplementationPath);
		// Check if there is no test entry for this test.
		if (CollectionUtils.isNullOrEmpty(testHistoryEntries)) {
			return new TestScoringDetails(testImplementationPath, rank, rankedEntry.score(),
					rankedEntry.matchExplanation(),
					Map.of() /* durations are not available as there are no test entries */,
					Map.of() /* durations are not available as there are no test entries */,
					changeStatus);
		}

		// Setup default values so they are not null if there are no durations available
		DurationInfo durations = computeDurations(testHistoryEntries);

		return new TestScoringDetails(testImplementationPath, rank, rankedEntry.score(),
				rankedEntry.matchExplanation(), durations.combinedDurations(), durations.suiteDurations(),
				changeStatus);
	}

	/**
	 * Filters the test candidates based on preconditions that must be satisfied for the test to be eligible for
	 * ranking.
	 */
	public ListMap<UniformPath, TestHistoryEntry> queryTestCandidatesToRank(@Nullable String query,
																			boolean queryOnlyTestsWithRecordedCoverage, CommitDescriptor endCommit)
			throws StorageException {
		List<TestHistoryEntry> testHistoryEntries = TestQueryUtils.queryTests(query,
				ETestCandidateFilter.forSuggestionCandidates(queryOnlyTestsWithRecordedCoverage), false,
				endCommit, queryContext).tests();
		// converts the candidate paths to the test implementations of their TestLinks
		List<String> uniformPathStrings = CollectionUtils.map(testHistoryEntries, TestHistoryEntry::getUniformPath);
		// The TestLinksIndex is read at the exactly resolved commit, while the test query itself
		// uses the unresolved endCommit.
		CommitDescriptor resolvedEndCommit = UnresolvedCommitDescriptorUtils.resolveExact(
				endCommit.toUnresolvedCommitDescriptor(), queryContext.getProjectStorageSystem());
		TestLinksIndex testLinksIndex = queryContext.getProjectStorageSystem()
				.openProjectIndex(TestLinksIndex.class, HistoryAccessOption.readCommit(resolvedEndCommit));
		// The result is expected to match uniformPathStrings position by position; the zip below
		// depends on that alignment.
		List<@Nullable TestLinks> pathTestLinks = testLinksIndex.getTestLinks(uniformPathStrings,
				/* don't return empty entries */ false);
		ListMap<String, TestHistoryEntry> result = new ListMap<>();
		// We iterate over both lists at the same time to sort test candidates based on their TestLinks.
		for (Pair<TestHistoryEntry, @Nullable TestLinks> entry : CollectionUtils.zip(testHistoryEntries, pathTestLinks)) {
			TestHistoryEntry testHistoryEntry = entry.getFirst();
			TestLinks testLinks = entry.getSecond();

			// Discard tests without a test implementation
			if (testLinks == null || testLinks.getTestImplementation() == null) {
				continue;
			}
			// Several test history entries can share one test implementation, so they are grouped
			// under it.
			result.add(testLinks.getTestImplementation(), testHistoryEntry);
		}

		// Path conversion is done after grouping, so each implementation string is converted only
		// once.
		ListMap<UniformPath, TestHistoryEntry> typedResult = new ListMap<>();
		for (String testImplementationPath : result.getKeys()) {
			UniformPath testImplementation = UniformPathCompatibilityUtil.convert(testImplementationPath);
			typedResult.addAll(testImplementation, result.getCollection(testImplementationPath));
		}

		return typedResult;
	}

	/** An entry in a rank list, containing the test candidate's {@code testImplementation}. */
	@VisibleForTesting
	record RankedEntry(UniformPath testImplementation, double score,
					   @Nullable Map<String, Double> matchExplanation) {
	}

	/**
	 * Enriches the given list of scored candidates with the expanded match explanations gathered from the term
	 * abbreviator, if {@code withMatchExplanation} is set. Otherwise, the match explanation is {@code null}.
	 */
	private List<RankedEntry> rankedEntriesOf(List<ScoredCandidate> scoredCandidates,
											  boolean withMatchExplanation) throws StorageException {
		// Do not spend time expanding term candidates if they are not needed by the caller anyway
		if (!withMatchExplanation) {
			return CollectionUtils.map(scoredCandidates,
					candidate -> new RankedEntry(candidate.testImplementation(), candidate.score(), null));
		}
		// A candidate without contributing terms gets an empty map, so the expansion list stays
		// aligned with scoredCandidates.
		List<Map<Term, Double>> topContributingTerms = CollectionUtils.map(scoredCandidates, candidate ->
				Objects.requireNonNullElse(candidate.topContributingTerms(), Map.of()));
		List<Map<String, Double>> matchExplanations = TermFrequencies.getExpansionsOf(topContributingTerms,
				queryContext.getProjectStorageSystem().getAbbreviator());

		List<RankedEntry> rankedEntries = new ArrayList<>(scoredCandidates.size());
		// This assumes getExpansionsOf returns one map per input, in the same order.
		for (Pair<ScoredCandidate, Map<String, Double>> entry : CollectionUtils.zip(scoredCandidates,
				matchExplanations)) {
			rankedEntries.add(new RankedEntry(entry.getFirst().testImplementation(),
					entry.getFirst().score(), entry.getSecond()));
		}
		return rankedEntries;
	}

	/**
	 * The abbreviated query terms extracted from a change, plus whether they include terms extracted from an issue's
	 * title or description.
	 */
	public record ChangeQueryTerms(CounterSet<Term> terms, boolean includesIssueText) {
	}

	/**
	 * Extracts the abbreviated bag of query terms, and whether linked issues were considered, for a code query based on
	 * the changed code contexts and linked issues provided as input.
	 */
	public ChangeQueryTerms extractChangeQueryTerms(
			Map<CommitDescriptor, ? extends Collection<MethodLocation>> changedMethodsByCommit,
			Collection<MelnevoIssueId> linkedIssueIds, HistoryAccessOption issueState, CommitDescriptor endCommit)
			throws StorageException {
		CounterSet<String> changeBagOfWords = new CounterSet<>();
		for (Map.Entry<CommitDescriptor, ? extends Collection<MethodLocation>> entry : changedMethodsByCommit
				.entrySet()) {
			// Bags from several commits are summed, so a word occurring in changed methods of two
			// commits counts for both.
			changeBagOfWords.add(extractMethodsInContextsBagOfWords(entry.getValue(), entry.getKey()));
		}
		CounterSet<String> issueTextBagOfWords = new LinkedIssueTextExtractor(queryContext)
				.getIssueTextBagOfWords(linkedIssueIds, issueState);
		changeBagOfWords.add(issueTextBagOfWords);
		// includesIssueText is true only when the linked issues produced at least one word, not
		// merely when issue ids were given.
		return new ChangeQueryTerms(abbreviateToBagOfTerms(changeBagOfWords, endCommit),
				!issueTextBagOfWords.getKeys().isEmpty());
			}

	/**
	 * Extracts contextual information from all methods in {@code methodsWithChanges}. This returns a bag of words
	 * which contains:
	 * <li>The content of the method.
	 * <li>The context of the method, i.e. everything but the method itself.
	 * <li>Enclosing code entity names around the method.
	 */
	private CounterSet<String> extractMethodsInContextsBagOfWords(Collection<MethodLocation> methodsWithChanges,
																  CommitDescriptor commit) throws StorageException {
		CounterSet<String> result = new CounterSet<>();
		List<String> uniformPaths = methodsWithChanges.stream().map(MethodLocation::getUniformPath)
				.map(UniformPath::toString).distinct().toList();
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		TokenElementIndex tokenElementIndex = TokenElementIndex.open(queryContext.getProjectStorageSystem(),
				historyAccessOption);
		Map<String, TokenElementInfo> pathToTokenElements = tokenElementIndex
				.getTokenElementsByUniformPath(uniformPaths);
		Map<String, CounterSet<String>> fileScopeContexts = new HashMap<>();
		for (MethodLocation method : methodsWithChanges) {
			String uniformPath = method.getUniformPath().toString();
			TokenElementInfo fileTokenElement = pathToTokenElements.get(uniformPath);
			// Methods in files without token data are skipped with a warning instead of failing
			// the whole query.
			if (fileTokenElement == null) {
				LOGGER.warn("Could not find token element for uniform path " + method.getUniformPath());
				continue;
				}
			result.add(getMethodBagOfWords(method, fileTokenElement));
			// The file-scope context is cached per path, but it is still added once per changed
			// method, so a file with three changed methods adds its context three times.
			result.add(fileScopeContexts.computeIfAbsent(uniformPath,
					(s) -> TokenTermExtractor.fileScopeContextBagOfWords(fileTokenElement)));
			// The enclosing entity names are per method, so they are not cached.
			result.add(TokenTermExtractor.enclosingEntityNamesBagOfWords(fileTokenElement, method.getRegion()));
		}
		return result;
	}

	public CounterSet<Term> abbreviateToBagOfTerms(CounterSet<String> bagOfWords, CommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		PathTermFrequencyIndex pathTermFrequencyIndex = queryContext.openProjectIndex(
				PathTermFrequencyIndex.class, historyAccessOption);

		return pathTermFrequencyIndex.abbreviateToBagOfWords(bagOfWords);
	}

	/** Produces a bag of words from all tokens belonging to a method. */
	private static CounterSet<String> getMethodBagOfWords(MethodLocation method,
														  TokenElementInfo fileTokenElement) {
		// The region bounds select the raw tokens that form the method body.
		List<IToken> methodTokens = TokenStreamUtils.getTokensBetween(fileTokenElement.getRawTokens(),
				method.getRegion().getStart(), method.getRegion().getEnd());
		return TokenTermExtractor.extractContentAsBagOfWords(methodTokens);
	}

	/**
	 * Returns the bag of words, restricted to the search query terms, for each test implementation. Entries are empty
	 * if no bag of words could be found for a test implementation.
	 */
	private List<RestrictedBagOfWords> getBagsOfWords(List<UniformPath> testImplementationPaths,
													  HistoryAccessOption historyOptions, Set<Term> searchQueryTerms) throws StorageException {
		PathTermFrequencyIndex pathTermFrequencyIndex = queryContext.openProjectIndex(
				PathTermFrequencyIndex.class, historyOptions);

		return CollectionUtils
				.map(pathTermFrequencyIndex.getBagsOfWordsRestrictedTo(testImplementationPaths, searchQueryTerms),
						bagOfWords -> Objects.requireNonNullElse(bagOfWords, RestrictedBagOfWords.empty()));
	}

	/**
	 * Computes the cumulative durations for partitioned test entry data.
	 *
	 * @return a record with:
	 *     <ul>
	 *       <li><b>combinedDurations</b>: The total duration for each partition.</li>
	 *       <li><b>suiteDurations</b>: The cumulative suite duration for each partition,
	 *           where durations from previously seen partitions are included in the sum.</li>
	 *     </ul>
	 */
	private static DurationInfo computeDurations(Collection<TestHistoryEntry> testHistoryEntries) {
		Map<String, Long> combinedDurations = new HashMap<>();
		Map<String, Long> suiteDurations = new HashMap<>();
		long totalSuiteDuration = 0L;

		for (TestHistoryEntry entry : testHistoryEntries) {
			// The running total is carried over across entries, so suite durations keep
			// accumulating over all entries of one test.
			totalSuiteDuration = accumulateDurations(entry, combinedDurations, suiteDurations, totalSuiteDuration);
		}

		return new DurationInfo(combinedDurations, suiteDurations);
	}

	/**
	 * Accumulates durations from a single test entry into the given maps.
	 *
	 * @param combinedDurations  map that accumulates durations for each partition
	 * @param suiteDurations     map that accumulates cumulative suite durations for each partition
	 * @param totalSuiteDuration current global cumulative suite duration
	 * @return the updated global cumulative suite duration
	 */
	private static long accumulateDurations(TestHistoryEntry entry,
											Map<String, Long> combinedDurations,
											Map<String, Long> suiteDurations,
											long totalSuiteDuration) {

		for (Map.Entry<String, Long> durationEntry : entry.getDurations().entrySet()) {
			Long duration = durationEntry.getValue();

			// Null and zero or negative durations are ignored; they neither create a partition key
			// nor change the total.
			if (duration != null && duration > 0) {
				String partition = durationEntry.getKey();

				// Update combined duration for this partition
				combinedDurations.merge(partition, duration, Long::sum);

				// Add this duration to the cumulative suite duration
				totalSuiteDuration += duration;

				// Record the current cumulative suite duration for this partition
				suiteDurations.put(partition, totalSuiteDuration);
			}
		}

		return totalSuiteDuration;
	}

	/**
	 * Holds combined durations and cumulative suite durations for partitioned test data.
	 */
	private record DurationInfo(
			Map<String, Long> combinedDurations,
			Map<String, Long> suiteDurations
	) {
	}
}
