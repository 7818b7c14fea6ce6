/*
 * Ranks test implementations by how closely their terms match the code changed in a change
 * request, and serves the ranking as JSON-style results or as CSV. The changed methods come from a
 * baseline-to-end comparison, an issue's changes, or both. Their tokens become an abbreviated bag
 * of terms, which is scored against each candidate test's own bag. Document statistics are
 * computed over the candidate set and passed to the scoring operator. Most indexes are read at the
 * end commit, but the changed files are read at the commit each change set is keyed by.
 */
package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.index.repository.FirstLastCommit;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndexCache;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.MethodInfoFilter;
import com.melnevo.index.testgap.query.TgaIssueRequest;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.testimpact.TestLinks;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.information_retrieval.PathTermFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.TermPathFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.TokenTermExtractor;
import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.index.tests.information_retrieval.data.TermFrequencies;
import com.melnevo.service.IteratorStreaming;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.testimpact.information_retrieval.scoring.IScoringOperator;
import com.melnevo.service.testimpact.information_retrieval.scoring.ScoringOperatorFactory;
import com.melnevo.service.tests.TestQueryUtils;
import com.melnevo.wia.MelnevoIssueId;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedMap;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.StorageIterators;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.eclipse.jgit.util.StringUtils;

@Path("api/projects/{project}/tests/related-to")
public class RelatedTestSearchService extends ApiBase implements IRelatedTestSearchService {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The steps run in a fixed order: the toggle check, then waiting for processing, then
     * candidate selection. Terms must exist before the ground truth is built, because document
     * frequencies are only computed for change-request terms.
     */
    @Override
    public RelatedTestsResult getRelatedTests(RelatedTestsRequestOptions relatedTestsRequestOptions)
            throws StorageException {
        assertFeatureToggleEnabled();
        ensureCommitProcessed(relatedTestsRequestOptions);
        HistoryAccessOption endPointInHistory = determineHistoryOption(relatedTestsRequestOptions.endCommit);
        PathTermFrequencyIndex pathTermFrequencyIndex = openProjectIndex(PathTermFrequencyIndex.class,
                endPointInHistory);
        // A null or empty query means the candidates are all tests. Document statistics are then
        // taken over the whole index rather than over a restricted path set.
        boolean considerAllTests = StringUtils.isEmptyOrNull(relatedTestsRequestOptions.query);
        List<UniformPath> testsToRank = queryTestImplementationsToRank(relatedTestsRequestOptions.query,
                relatedTestsRequestOptions.endCommit);
        CounterSet<Term> changeRequestTerms = getChangeRequestTerms(relatedTestsRequestOptions,
                pathTermFrequencyIndex);
        ITfIdfGroundTruth groundTruth = getTestInformationRetriever(testsToRank,
                endPointInHistory, considerAllTests, changeRequestTerms);

        IScoringOperator scoringOperator = ScoringOperatorFactory.createScoringOperator(
                relatedTestsRequestOptions.scoringOperator,
                groundTruth, changeRequestTerms, relatedTestsRequestOptions.provideTopContributingTerms);

        List<TestMatchingScore> scored = scoreTestsForChangeRequest(
                testsToRank, changeRequestTerms, endPointInHistory, scoringOperator);

        // List.sort is stable, so tests with equal scores keep the order in which the candidates
        // were found.
        scored.sort(Comparator.comparing(TestMatchingScore::score).reversed());
        // The returned query terms are turned back from abbreviated Term keys into plain strings
        // so callers can read them.
        CounterSet<String> queryTerms = pathTermFrequencyIndex.unabbreviateBagOfWords(changeRequestTerms);
        // The limit is applied after sorting, so the best-scoring tests are kept. The reported
        // total is taken from the full list, which already holds only tests with a positive score.
        List<TestMatchingScore> scoredLimited = CollectionUtils.limitList(relatedTestsRequestOptions.limit, scored);
        return new RelatedTestsResult(scoredLimited, scored.size(), queryTerms.getKeys());
    }

    /**
     * Waits for processing only when the caller asked for it and the end commit names a branch.
     * The CSV endpoint calls ensureCommitIsProcessed without the branch condition before it
     * delegates to getRelatedTests.
     */
    private void ensureCommitProcessed(RelatedTestsRequestOptions relatedTestsRequestOptions) throws StorageException {
        ensureCommitIsProcessed(relatedTestsRequestOptions.ensureProcessed &&
                        relatedTestsRequestOptions.endCommit.getBranchName() != null,
                relatedTestsRequestOptions.endCommit);
    }

    /**
     * Checked first by both endpoints, so a disabled toggle returns a bad-request error naming the
     * toggle id before any storage is read.
     */
    private static void assertFeatureToggleEnabled() {
        if (!EFeatureToggle.INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.isEnabled()) {
            throw new BadRequestException(String.format(
                    "The service has not been enabled. Please set the feature toggle '%s' to true to use the service.",
                    EFeatureToggle.INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.getId()));
        }
    }

    /**
     * Builds the same ranking as getRelatedTests and streams it as CSV with three columns: test
     * path, score and the explanation built from the top-contributing terms.
     */
    @Override
    public Response getRelatedTestsCsv(RelatedTestsRequestOptions relatedTestsRequestOptions)
            throws StorageException {
        assertFeatureToggleEnabled();
        ensureCommitIsProcessed(relatedTestsRequestOptions.ensureProcessed, relatedTestsRequestOptions.endCommit);
        DecimalFormat decimalFormat = getScoreDecimalFormat();

        RelatedTestsResult relatedTests = getRelatedTests(relatedTestsRequestOptions);

        return Response
                .ok(IteratorStreaming.createCsvStreamFromStorageIterator(
                        new String[] { "Test Path", "Score", "Explanation" },
                        match -> new String[] {
                                match.uniformPath().getPathSegmentsString(),
                                decimalFormat.format(match.score()),
                                match.matchExplanation() },
                        StorageIterators.asStorageIterator(relatedTests.matchingTestImplementations())))
                .build();
    }

    /**
     * The pattern "###0.00" always gives two decimals with no grouping: 1234.5 becomes "1234.50".
     * Default HALF_EVEN rounding turns 0.125 into "0.12".
     */
    private static DecimalFormat getScoreDecimalFormat() {
        DecimalFormat decimalFormat = new DecimalFormat("###0.00");
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        // The symbols start from the default locale, so the separator is forced to '.' to keep CSV
        // scores the same on every server locale.
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        return decimalFormat;
    }

    /**
     * Each entry's changed files are read from the token element index at that entry's commit.
     * Every changed method then adds the terms of its own tokens and the context terms around its
     * region. If no change source was given, the map is empty and the result is an empty bag.
     */
    private CounterSet<Term> getChangeRequestTerms(
            RelatedTestsRequestOptions requestOptions, PathTermFrequencyIndex pathTermFrequencyIndex)
            throws StorageException {
        Map<CommitDescriptor, Collection<MethodLocation>> methodsWithChangesPerCommit = identifyChangedMethodLocations(
                requestOptions);

        CounterSet<String> counterSet = new CounterSet<>();
        for (Map.Entry<CommitDescriptor, Collection<MethodLocation>> entry : methodsWithChangesPerCommit.entrySet()) {
            HistoryAccessOption commitPointInTime = HistoryAccessOption.readCommit(entry.getKey());
            Collection<MethodLocation> methodsWithChanges = entry.getValue();
            // Distinct paths mean a file with several changed methods is looked up only once.
            List<String> uniformPaths = methodsWithChanges.stream()
                    .map(MethodLocation::getUniformPath)
                    .distinct()
                    .toList();

            TokenElementIndex tokenElementIndex = TokenElementIndex.open(getProjectStorageSystem(),
                    commitPointInTime);
            Map<String, TokenElementInfo> pathToTokenElements =
                    tokenElementIndex.getTokenElementsByUniformPath(uniformPaths);

            for (MethodLocation method : methodsWithChanges) {
                TokenElementInfo fileTokenElement = pathToTokenElements.get(method.getUniformPath());
                // A changed method whose file has no token element at that commit adds no terms.
                // It is skipped with a warning rather than failing the request.
                if (fileTokenElement == null) {
                    LOGGER.warn("Could not find token element for uniform path " + method.getUniformPath());
                    continue;
                }

                CounterSet<String> methodBagOfWords = getMethodBagOfWords(method, fileTokenElement);
                CounterSet<String> importBagOfWords = TokenTermExtractor
                        .getContextBagOfWords(fileTokenElement, method.getRegion());

                // The joined set is assigned back, so terms from every method and every commit
                // build up in one bag.
                counterSet = counterSet.newJoinedWith(methodBagOfWords, importBagOfWords);
            }
        }
        // The terms are abbreviated with the same index that holds the test bags, so
        // change-request keys and test keys can be compared.
        return pathTermFrequencyIndex.abbreviateToBagOfWords(counterSet);
    }

    /**
     * Takes the file's raw tokens lying between the region's start and end and counts each
     * extracted content term, so a word used three times in the method counts three.
     */
    private static CounterSet<String> getMethodBagOfWords(MethodLocation method,
            TokenElementInfo fileTokenElement) {
        List<IToken> methodTokens = TokenStreamUtils.getTokensBetween(
                fileTokenElement.getRawTokens(),
                method.getRegion().getStart(),
                method.getRegion().getEnd());

        return new CounterSet<>(TokenTermExtractor.extractContentAsList(methodTokens));
    }

    /**
     * Finds the test history entries matching the query at the resolved end commit, maps each to
     * its test links, and keeps only tests that have a linked implementation. Tests without one
     * are dropped silently. The result is a list of implementation paths, not test paths.
     */
    private List<UniformPath> queryTestImplementationsToRank(@Nullable String query,
                                                             UnresolvedCommitDescriptor endCommit) throws StorageException {
        CommitDescriptor endCommitResolved = resolve(endCommit);
        List<TestHistoryEntry> testHistoryEntries = TestQueryUtils.getTestHistoryEntries(query, false, false,
                endCommitResolved, serviceInfo);
        List<String> uniformPathStrings = CollectionUtils.map(testHistoryEntries, TestHistoryEntry::getUniformPath);

        TestLinksIndex testLinksIndex = openProjectIndex(TestLinksIndex.class, determineHistoryOption(endCommit));
        List<TestLinks> pathTestLinks = testLinksIndex.getTestLinks(uniformPathStrings, false);

        return pathTestLinks
                .stream()
                .map(TestLinks::getTestImplementation)
                .filter(Objects::nonNull)
                .map(UniformPathCompatibilityUtil::convert)
                .toList();
    }

    /**
     * The bags come back in the same positions as the paths, so index i pairs a path with its bag.
     * A missing bag is scored as an empty bag rather than skipped. Only tests with a score above
     * zero are returned.
     */
    private List<TestMatchingScore> scoreTestsForChangeRequest(
            List<UniformPath> testImplementationPaths, CounterSet<Term> changeRequestTerms,
            HistoryAccessOption historyOptions, IScoringOperator scoringOperator) throws StorageException {

        List<@Nullable CounterSet<Term>> testBagsOfWords = getBagsOfWords(testImplementationPaths, historyOptions);
        List<TestMatchingScore> result = new ArrayList<>();
        for (int i = 0; i < testImplementationPaths.size(); i++) {
            UniformPath testPath = testImplementationPaths.get(i);

            @Nullable CounterSet<Term> testBag = testBagsOfWords.get(i);
            if (testBag == null) {
                testBag = CounterSet.empty();
            }

            double score = scoringOperator.score(testPath, changeRequestTerms, testBag);

            // The top contributors are read with no arguments right after each score call, so each
            // test's explanation is taken before the next test is scored.
            SequencedMap<Term, Double> topContributors = scoringOperator.getTopContributingTerms();

            if (score > 0) {
                // The top terms are expanded from abbreviated keys back to readable strings with
                // the project's abbreviator, and the result is stored as the explanation text.
                result.add(new TestMatchingScore(testPath, score, TermFrequencies.getExpansionOf(
                        topContributors, new StorageStringAbbreviator(getProjectStorageSystem().getAbbreviator()))
                        .toString()));
            }
        }
        return result;
    }

    /**
     * Returns one entry per input path, in input order. An entry may be null, which
     * scoreTestsForChangeRequest replaces with an empty bag.
     */
    private List<@Nullable CounterSet<Term>> getBagsOfWords(
            List<UniformPath> testImplementationPaths, HistoryAccessOption historyOptions)
            throws StorageException {
        PathTermFrequencyIndex pathTermFrequencyIndex = openProjectIndex(PathTermFrequencyIndex.class,
                historyOptions);

        return pathTermFrequencyIndex.getBagsOfWords(testImplementationPaths);
    }

    /**
     * Builds the corpus statistics for tf-idf-style scoring. The document count is always the
     * number of candidate paths. Average length and per-term document frequency use the candidate
     * set, or the whole index when all tests are considered. For example, with 10 candidates and a
     * term found in 3 of them, the operator sees 10 documents and a frequency of 3. Frequencies
     * are computed only for change-request terms.
     */
    private ITfIdfGroundTruth getTestInformationRetriever(
            List<UniformPath> testImplementationPaths,
            HistoryAccessOption historyOptions, boolean consideringAllTests,
            CounterSet<Term> changeRequestTerms) throws StorageException {
        TermPathFrequencyIndex termPathFrequencyIndex = openProjectIndex(TermPathFrequencyIndex.class,
                historyOptions);
        PathTermFrequencyIndex pathTermFrequencyIndex = openProjectIndex(PathTermFrequencyIndex.class,
                historyOptions);

        // null means no restriction, i.e. statistics over all indexed tests
        @Nullable
        Set<UniformPath> testImplementationPathSet =
                consideringAllTests ? null : Set.copyOf(testImplementationPaths);
        // The average term-instance count over the chosen tests is the average document length,
        // used for length normalisation.
        double averageDocumentLength = pathTermFrequencyIndex.getAverageTermInstanceCount(testImplementationPathSet);

        CounterSet<Term> numberOfPathsIncludingTerm = termPathFrequencyIndex.getNumberOfPathsIncludingTerms(
                changeRequestTerms.getKeys(), testImplementationPathSet);
        return new ITfIdfGroundTruth() {
            @Override
            public int totalNumberOfDocuments() {
                return testImplementationPaths.size();
            }

            @Override
            public int getNumberOfDocumentsContaining(Term term) {
                return numberOfPathsIncludingTerm.getValue(term);
            }

            @Override
            public double getAverageDocumentLength() {
                return averageDocumentLength;
            }
        };
    }

    /**
     * Combines up to two change sources in a map from commit to changed method locations. Baseline
     * changes are keyed by the resolved end commit. The insertion-ordered map puts them first, and
     * the insertion-ordered sets drop duplicate locations. With neither a baseline nor an issue,
     * the map stays empty.
     */
    private Map<CommitDescriptor, Collection<MethodLocation>> identifyChangedMethodLocations(
            RelatedTestsRequestOptions requestOptions) throws StorageException {
        Map<CommitDescriptor, Collection<MethodLocation>> result = new LinkedHashMap<>();

        if (requestOptions.baselineCommit != null) {
            CommitDescriptor endCommit = resolve(requestOptions.endCommit);
            Collection<MethodLocation> branchLocations = result.computeIfAbsent(endCommit,
                    branchName -> new LinkedHashSet<>());
            branchLocations.addAll(identifyChangedMethodLocationsForBaseline(requestOptions.baselineCommit,
                    requestOptions.endCommit));

        }

        if (requestOptions.issueId != null) {
            Pair<CommitDescriptor, Collection<MethodLocation>> issueChanges = identifyChangedMethodLocationsForIssue(
                    MelnevoIssueId.fromInternalId(requestOptions.issueId),
                    requestOptions.endCommit);
            // Issue changes are keyed by the last commit of the issue rather than the end commit,
            // so token elements for them are read as of that commit. They are merged into any
            // baseline entry that happens to share the same commit key.
            result.computeIfAbsent(issueChanges.getFirst(), commit -> new LinkedHashSet<>())
                    .addAll(issueChanges.getSecond());
        }
        return result;
    }

    /**
     * Preloads the commit mapping for just this issue and reads its first and last commits. A
     * churn assessment is then run for the issue on the last commit's branch, up to the end
     * commit's timestamp. The locations of the changed methods are returned, keyed by the issue's
     * last commit.
     */
    private Pair<CommitDescriptor, Collection<MethodLocation>> identifyChangedMethodLocationsForIssue(
            MelnevoIssueId issueId, UnresolvedCommitDescriptor endCommit)
            throws StorageException {
        CommitDescriptor resolvedEndCommit = resolve(endCommit);
        RepositoryCommitIssueMappingIndexCache mappingIndexCache =
                TgaRequestUtils.createAndPreloadIssueMappingCache(List.of(issueId),
                        serviceInfo.getProjectStorageSystem());

        FirstLastCommit issueFirstAndLastCommit = mappingIndexCache.getValue(issueId);
        if (issueFirstAndLastCommit == null) {
            // An issue with no mapped commits gives an empty list under the end commit. Merging it
            // then adds no locations, though the key may create an empty entry.
            return Pair.createPair(resolvedEndCommit, List.of());
        }

        CommitDescriptor lastIssueCommit = issueFirstAndLastCommit.lastCommit;
        // The branch comes from the issue's last commit rather than from the end commit, so the
        // assessment follows the branch where the issue's work ended.
        IssueTgaParameters tgaParams = new IssueTgaParameters(false, lastIssueCommit.getBranchName(), false);
        TgaIssueRequest tgaIssueRequest = TgaIssueRequest.createRequest(
                issueId, CoverageSourceQueryParameters.NO_PARTITIONS,
                tgaParams, ETgaAssessmentType.CHURN, resolvedEndCommit.getTimestamp(),
                serviceInfo.getPrimaryPublicId(), getIndexLayer(), mappingIndexCache);

        List<AssessedTgaData.AssessedMethodData> changedMethods =
                tgaIssueRequest.fetchAndAssessData(MethodInfoFilter.INCLUDE_NON_TRIVIAL_AND_TESTS)
                        .getChangedMethods(false);
        return Pair.createPair(lastIssueCommit, changedMethods.stream().map(AssessedTgaData.AssessedMethodData::getLocation).toList());
    }

    /**
     * Runs a churn assessment over the time interval between the baseline and the end commit, at
     * the resolved end commit, and returns the locations of the changed methods.
     */
    private Collection<MethodLocation> identifyChangedMethodLocationsForBaseline(
            UnresolvedCommitDescriptor baselineCommit, UnresolvedCommitDescriptor endCommit)
            throws StorageException {
        // The coverage source is built from two empty lists, and the assessment type is CHURN, so
        // only change information is requested.
        CoverageSourceQueryParameters coverageSource =
                new CoverageSourceQueryParameters(List.of(), List.of(), false);
        TimeIntervalBasedServiceQueryOptions timeInterval = new TimeIntervalBasedServiceQueryOptions(endCommit,
                baselineCommit);
        TgaRequestQueryOptions tgaParams = new TgaRequestQueryOptions();
        CommitDescriptor resolvedEndCommit = resolve(endCommit);
        TgaPathRequest tgaPathRequest = TgaPathRequest.createRequest(
                resolvedEndCommit, coverageSource, timeInterval, tgaParams,
                ETgaAssessmentType.CHURN, getIndexLayer(), serviceInfo.getPrimaryPublicId());

        List<AssessedTgaData.AssessedMethodData> changedMethods =
                tgaPathRequest.fetchAndAssessData(MethodInfoFilter.INCLUDE_NON_TRIVIAL_AND_TESTS)
                        .getChangedMethods(false);
        return changedMethods.stream().map(AssessedTgaData.AssessedMethodData::getLocation).toList();
    }

}
