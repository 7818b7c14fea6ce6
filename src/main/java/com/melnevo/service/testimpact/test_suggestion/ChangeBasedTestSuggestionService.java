/*
 * Serves the REST endpoints for change-based test suggestion jobs of one project: setting up,
 * starting, stopping and inspecting a job is passed to the generic async base class, and the
 * remaining endpoints read a finished job's result. Most result reads go through
 * getChangeRelatedTestsJobResult, which checks that the job is done, loads the stored
 * ChangeBasedTestSelection and hides change words from users without VIEW permission. Risk
 * endpoints recompute the risks with a RisksExtractor from the job's stored options, its end
 * commit and the issue state pinned when the options were stored. Listings are sorted through the
 * two comparator factories and wrapped in the page classes at the end, while CSV exports stream
 * rows from exception-aware iterators.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.testimpact.suggestion.ChangeBasedJobResultSummary;
import com.melnevo.index.testimpact.suggestion.ChangeBasedSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.MethodAtRisk;
import com.melnevo.index.testimpact.suggestion.RisksDefinition;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.change_based.ChangeBasedTestSelection;
import com.melnevo.index.testimpact.suggestion.change_based.ChangeBasedTestSelectionIndex;
import com.melnevo.index.testimpact.suggestion.change_based.TestScoringDetails;
import com.melnevo.service.IteratorStreaming;
import com.melnevo.service.PaginationOptions;
import com.melnevo.service.SortAndPaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.stream.IIteratorWithException;
import org.solmerio.engine.core.stream.IStreamSource;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.core.stream.StandardGatherers;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;

@Path("api/projects/{project}/test-suggestions/change-based")
public class ChangeBasedTestSuggestionService
        extends AsyncTestSuggestionServiceBase<ChangeBasedSuggestionJobOptions, ChangeBasedJobResultSummary>
        implements IChangeBasedTestSuggestionServiceApi {

    /**
     * Column titles of the related-tests CSV; their order has to match the four values built by
     * toRelatedTestCsvRow.
     */
    static final String[] RELATED_TESTS_CSV_HEADERS = {"Test Uniform Path", "Content Relevance", "Change Status",
            "Max. Duration Ms"};

    @Override
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    @Operation(operationId = "startChangeBasedTestSuggestionJob", summary = "Starts the given test suggestion job.", tags = "Test Intelligence", responses = {
            @ApiResponse(responseCode = "404", description = "The requested job has not been found.")})
    public void startJob(String jobId) throws StorageException {
        // The override adds only the permission check and the API metadata; the base class does
        // all the work.
        super.startJob(jobId);
    }

    @Override
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    @Operation(operationId = "getChangeBasedRisks", summary = "Get risk methods along with an origin of the risk", tags = "Test Intelligence", responses = {
            @ApiResponse(responseCode = "404", description = "The requested job has not been found.")})
    public List<MethodAtRisk> getRisks(RisksDefinition risksDefinition,
                                       UnresolvedCommitDescriptor endCommit) throws StorageException {
        // Extracts risks with the calling user's identity and without a pinned issue state, unlike
        // extractRisksOfJob, which uses the job's own user and pinned state.
        RisksExtractor risksExtractor = new RisksExtractor(getIndexLayer(), serviceInfo.getInternalId(),
                serviceInfo.getUser());
        return risksExtractor.extractRisks(risksDefinition, endCommit).methodsAtRisk();
    }

    @GET
    @Path("jobs/{jobId}/risks")
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    @Operation(operationId = "getChangeBasedJobRisks", summary = "Get the risk methods of a job along with an origin of the risk", description = "Returns the methods the given job selected as risks. The job's own risk definition selects them at the commit and the issue state the job pinned at its setup, so they stay the same on every read. Along with each method, we provide the timestamps of the changes that put it at risk, oldest first, and the issue ids in context of that these changes were made.", tags = "Test Intelligence", responses = {
            @ApiResponse(responseCode = "404", description = "The requested job has not been found.")})
    public List<MethodAtRisk> getJobRisks(@PathParam("jobId") String jobId) throws StorageException {
        // Only checks that the job exists, not that it is finished, because the risks are derived
        // from the stored options alone and need no job result.
        assertJobStillPresent(jobId);

        ChangeBasedSuggestionJobOptions jobOptions = getJobOptions(jobId);
        // The end commit is derived from the stored options, so repeated reads of the same job
        // evaluate risks at the same commit.
        return extractRisksOfJob(jobId, jobOptions,
                TestSuggestionEndCommitUtils.endCommitOf(jobOptions, getProjectStorageSystem())).methodsAtRisk();
    }

    @GET
    @Path("jobs/{jobId}/covering-executions/covered-methods")
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    @Operation(summary = "Returns a list of sets of additionally covered methods. ", description = "The set on position i denotes that executing the test corresponding to position i covers additionally (relative to the methods covered by tests 0 to i-1) the methods described in the set.", tags = "Test Intelligence", responses = {
            @ApiResponse(responseCode = "200", description = "A list of lists of additionally covered method IDs (element on position i: additional coverage after executing tests 0 to i-1)", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = IAsyncTestSuggestionServiceApi.CoverageAfterTestExecutionInfo[].class))),
            @ApiResponse(responseCode = "404", description = "The requested job has not been found."),
            @ApiResponse(responseCode = "400", description = "One of the given options is invalid.")})
    public Response getCoveringTestsAdditionallyCoveredMethods(@PathParam("jobId") String jobId) throws StorageException {
        assertJobStillPresent(jobId);

        ChangeBasedSuggestionJobOptions jobOptions = getJobOptions(jobId);
        CommitDescriptor endCommit = TestSuggestionEndCommitUtils.endCommitOf(jobOptions, getProjectStorageSystem());
        // Coverage lookups below read the history at exactly that end commit, the same one the
        // risks are computed for.
        HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(endCommit);

        // Fails unless the job is present and done, so this endpoint needs a finished job even
        // though the risk step alone would not.
        ChangeBasedTestSelection result = getChangeRelatedTestsJobResult(jobId);
        // Wraps the plain Java stream of selected tests in a stream type that may throw
        // StorageException, as the coverage builder reads storage per test.
        var testsStream = IStreamWithException.wrap(result.getCoveringTestExecutions().stream())
                .withException(StorageException.class);

        // Only coverage of these risk locations is counted as additional, so the numbers refer to
        // the same risks that getJobRisks reports.
        Set<MethodLocation> riskLocations = extractRisksOfJob(jobId, jobOptions, endCommit).riskLocations();

        // Each element becomes the cumulative suite duration up to and including that test, paired
        // with the methods it newly covers; the result is handed over as an iterator instead of a
        // collected list.
        var entity = IteratorStreaming.createJsonStreamFromStorageIterator(AdditionallyCoveredUtils.buildAdditionallyCoveredStream(
                historyAccessOption,
                testsStream,
                jobOptions.getRisksDefinition().getCoveringPath(),
                serviceInfo.getProjectStorageSystem(),
                riskLocations).map(testCoverage -> new IAsyncTestSuggestionServiceApi.CoverageAfterTestExecutionInfo(testCoverage.test().suiteDurationInMsUntilAfter(), testCoverage.additionallyCoveredMethods())).toIterator());

        return Response.ok(entity).build();
    }

    @Override
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    @Operation(operationId = "getChangeBasedTestsJobResult", summary = "Retrieve the list of tests that are similar to the defined risk areas.", tags = "Test Intelligence", responses = {})
    public ChangeBasedTestSelection getChangeRelatedTestsJobResult(
            String jobId) throws StorageException {
        // Throws before the index is touched when the job is missing or still running.
        assertJobPresentAndDone(jobId);

        // Opened with a null history option, unlike TestLinksIndex below, which is read at the
        // job's history position.
        ChangeBasedTestSelectionIndex testSelectionIndex = openProjectIndex(ChangeBasedTestSelectionIndex.class, null);
        ChangeBasedTestSelection testSelection = testSelectionIndex.getTestSelection(jobId);
        // The job can be known while its stored selection has been removed; that case is reported
        // as not found instead of returning null.
        if (testSelection == null) {
            throw new NotFoundException(String.format("The result of job %s does no longer exist.", jobId));
        }

        // Selections built with issue text are stripped of change words for callers lacking
        // project VIEW permission; every endpoint that reads results through this method inherits
        // that filtering.
        if (testSelection.includesIssueText() && !getPermissions().userHasProjectPermission(EProjectPermission.VIEW)) {
            return testSelection.withoutChangeWords();
        }
        return testSelection;
    }

    @GET
    @Path("jobs/{jobId}/covering-executions")
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    @Operation(
            summary = "Retrieve the list of test executions that cover the risk area.",
            description = "Sorts by one of rank, duration, partition, additionallyCovered or name. Without a sort field, "
                    + "the tests keep the order in which the job selected them to cover the risks. That order is the one "
                    + "that sorting by ascending rank reproduces.",
            tags = "Test Intelligence",
            responses = @ApiResponse(responseCode = "400", description = "The requested sort field is not one of the supported ones.")
    )
    public CoveringExecutionsPage getCoveringTestExecutions(
            @PathParam("jobId") String jobId,
            @BeanParam SortAndPaginationOptions paginationOptions
    ) throws StorageException {
        // Unsupported sort fields fail inside getSelectedTestComparatorFor with a
        // BadRequestException.
        ChangeBasedTestSelection result = getChangeRelatedTestsJobResult(jobId);

        return paginationOptions.sortAndPaginate(
                result.getCoveringTestExecutions(),
                p -> new CoveringExecutionsPage(p.getEntries(), p.getTotalCount(), p.getStartIndex(), p.getMaxResults()),
                ChangeBasedTestSuggestionService::getSelectedTestComparatorFor
        );
    }

    @GET
    @Path("jobs/{jobId}/covering-executions/csv")
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    @Operation(summary = "Retrieve the list of test executions that cover the risk area as CSV file.", tags = "Test Intelligence", responses = {})
    @Produces("text/csv")
    public Response getCoveringTestExecutionsCsv(
            @PathParam("jobId") String jobId,
            @QueryParam("budget-seconds") double budgetSeconds
    ) throws StorageException {
        ChangeBasedTestSelection result = getChangeRelatedTestsJobResult(jobId);
        // Converts the budget to whole milliseconds, rounding up, e.g. 1.2345 s gives 1234.5 and
        // then 1235 ms; an absent query parameter arrives as 0.0 for this primitive type.
        long budgetMillis = (long) Math.ceil(budgetSeconds * 1000);

        IIteratorWithException<SelectedTest, StorageException> iterator;
        // A budget of zero or less imposes no limit, so every covering test is written.
        if (budgetMillis <= 0) {
            // Streams the stored tests unchanged, in their selection order.
            iterator = IStreamWithException.of(IStreamSource.ofIterable(result.getCoveringTestExecutions(), StorageException.class)).toIterator();
        } else {
            // keep tests while the remaining time budget allows them
            iterator = IStreamWithException.of(IStreamSource.ofIterable(result.getCoveringTestExecutions(), StorageException.class))
                    .gather(StandardGatherers.filterOnReduce(budgetMillis, (test, remainingMillis) -> {
                        // The reduction state starts at the budget and each test subtracts its
                        // duration; with a budget of 1000 ms, a 400 ms test leaves 600 and is
                        // kept, and a following 700 ms test would leave -100 and is flagged as not
                        // kept.
                        remainingMillis -= test.durationInMs();
                        // The keep flag and the new remainder are returned together, so the next
                        // test is judged against the reduced budget.
                        return new IStreamWithException.ReductionFilterResult(remainingMillis >= 0, remainingMillis);
                    }, remainingMillis -> remainingMillis <= 0)).toIterator();
        }

        // Rows carry path, partition, duration and the count of newly covered risk methods; a null
        // count is written as 0 instead of an empty cell.
        var csv = IteratorStreaming.createCsvStreamFromIterator(
                new String[]{"Uniform Path", "Partition", "Duration Ms", "Additional Risk Coverage"},
                test -> new String[]{
                        test.toPartitionAndPath().getUniformPath(),
                        test.toPartitionAndPath().getPartition(),
                        Long.toString(test.durationInMs()),
                        Integer.toString(Optional.ofNullable(test.additionallyCoveredRiskMethods()).orElse(0))
                },
                iterator
        );
        // Sent as a file download named covering-executions.csv with the CSV media type.
        return ResponseUtils.getFileDownloadResponse(csv, MoreMediaTypes.TEXT_CSV_TYPE, "covering-executions.csv");
    }

    @GET
    @Path("jobs/{jobId}/covering-executions/per-rank")
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    @Operation(summary = "Retrieve the list of test executions that cover the risk area, without path and partition information.", tags = "Test Intelligence", responses = {})
    public CoveringExecutionsAtRankPage getCoveringTestExecutionsPerRank(
            @PathParam("jobId") String jobId,
            @BeanParam PaginationOptions paginationOptions
    ) throws StorageException {
        // Needs a finished job, as this call asserts that the job is done.
        ChangeBasedTestSelection result = getChangeRelatedTestsJobResult(jobId);

        // Collects every converted test into memory, because paginate works on a complete list.
        List<AdditionallyCoveredUtils.TestExecutionAtRank> testsAtRank = AdditionallyCoveredUtils.toTestExecutionAtRankStream(
                        IStreamWithException.wrap(result.getCoveringTestExecutions().stream()).withException(StorageException.class)
                ).collect(Collectors.toList());

        // Pages only, without sorting; the order is the one produced by the conversion.
        return paginationOptions.paginate(testsAtRank, p -> new CoveringExecutionsAtRankPage(p.getEntries(), p.getTotalCount(), p.getStartIndex(), p.getMaxResults()));
    }

    @GET
    @Path("jobs/{jobId}/related-implementations")
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    @Operation(
            summary = "Retrieve the list of test implementations that are related to the risk area.",
            description = "Sorts by one of rank, score, duration or name. Without a sort field, the tests keep their relevance "
                    + "ranking, which sorting by ascending rank reproduces. The tests that the change added or modified lead "
                    + "that ranking, and the score orders the rest.",
            tags = "Test Intelligence",
            responses = @ApiResponse(responseCode = "400", description = "The requested sort field is not one of the supported ones.")
    )
    public RelatedImplementationsPage getRelatedTestImplementations(
            @PathParam("jobId") String jobId,
            @QueryParam("excluded-covering-tests") boolean excludeCoveringTests,
            @BeanParam SortAndPaginationOptions sortingAndPagination
    ) throws StorageException {
        // The existence check runs first; processRelatedTestImplementations then also requires the
        // job to be done.
        assertJobStillPresent(jobId);

        Pair<List<TestScoringDetails>, Set<String>> related = processRelatedTestImplementations(jobId, excludeCoveringTests);
        if (related == null) {
            throw new StorageException("No related tests found for job " + jobId);
        }

        // The change terms go into every page unchanged, whichever slice of the tests is returned.
        return sortingAndPagination.sortAndPaginate(
                related.getFirst(),
                p -> new RelatedImplementationsPage(p.getEntries(), p.getTotalCount(), p.getStartIndex(), p.getMaxResults(), related.getSecond()),
                ChangeBasedTestSuggestionService::getScoringDetailsComparatorFor
        );
    }

    @GET
    @Path("jobs/{jobId}/related-implementations/csv")
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    @Operation(summary = "Retrieve the list of test implementations that are related to the risk area, as CSV.", tags = "Test Intelligence", responses = {})
    @Produces("text/csv")
    public Response getRelatedTestImplementationsCsv(
            @PathParam("jobId") String jobId,
            @QueryParam("excluded-covering-tests") boolean excludeCoveringTests,
            @QueryParam("limit-num-tests") int limitNumTests
    ) throws StorageException {
        // Checks existence before any index is opened for the export.
        assertJobStillPresent(jobId);

        Pair<List<TestScoringDetails>, Set<String>> related = processRelatedTestImplementations(jobId, excludeCoveringTests);
        if (related == null) {
            throw new StorageException("No related tests found for job " + jobId);
        }
        // Only negative values lift the cap; an absent parameter arrives as 0 for this primitive
        // type and is used as the limit as given.
        if (limitNumTests < 0) {
            limitNumTests = Integer.MAX_VALUE;
        }

        // The limit applies to the list in its ranking order, re-ranked when covering tests are
        // excluded.
        IIteratorWithException<TestScoringDetails, StorageException> iterator = IStreamWithException.of(IStreamSource.ofIterable(related.getFirst(), StorageException.class)).limit(limitNumTests).toIterator();
        var output = IteratorStreaming.createCsvStreamFromIterator(RELATED_TESTS_CSV_HEADERS, ChangeBasedTestSuggestionService::toRelatedTestCsvRow, iterator);
        return ResponseUtils.getFileDownloadResponse(output, MoreMediaTypes.TEXT_CSV_TYPE, "related-test-implementations.csv");
    }

    /**
     * Produces one CSV row whose cells follow RELATED_TESTS_CSV_HEADERS; the score is printed with
     * Double.toString and the change status with its enum name.
     */
    static String[] toRelatedTestCsvRow(TestScoringDetails test) {
        return new String[]{
                test.getTestImplementation().getPathSegmentsString(),
                Double.toString(test.getScore()),
                test.getChangeStatus().name(),
                Long.toString(test.getMaxTotalPartitionDurationInMs())
        };
    }

    /**
     * Returns the related tests, filtered and re-ranked on request, paired with the job's change
     * terms, so that all three related-implementation endpoints share the same list.
     */
    private Pair<List<TestScoringDetails>, Set<String>> processRelatedTestImplementations(String jobId, boolean excludeCoveringTests) throws StorageException {
        ChangeBasedTestSelection jobResult = getChangeRelatedTestsJobResult(jobId);
        if (jobResult == null) {
            return null;
        }

        List<TestScoringDetails> relatedTests;
        if (excludeCoveringTests) {
            // Reading the options again is needed only here, to find the history position at which
            // the test links are resolved.
            ChangeBasedSuggestionJobOptions jobOptions = getJobOptions(jobId);
            // The links index is read at the job's history position, so the filter sees the same
            // state the job was computed against.
            TestLinksIndex testLinksIndex = openProjectIndex(TestLinksIndex.class, TestSuggestionEndCommitUtils.historyOptionForJob(jobOptions, getProjectStorageSystem()));
            // Passes all related implementations plus the uniform paths of the covering
            // executions, and copies the kept implementations into a set for fast membership
            // checks below.
            var notExecutedRelatedImplementations = Set.copyOf(testLinksIndex.filterNotExecutedTestsOnly(jobResult.getRelatedTestImplementations().stream().map(TestScoringDetails::getTestImplementation).toList(), jobResult.getCoveringTestExecutions().stream().map(SelectedTest::uniformPath).toList()));

            // Filtering keeps the original relevance order; only tests that the links index
            // reports as not executed survive.
            var filteredTests = jobResult.getRelatedTestImplementations().stream()
                    .filter(implementationScoring -> notExecutedRelatedImplementations.contains(implementationScoring.getTestImplementation()))
                    .toList();

            relatedTests = new ArrayList<>(filteredTests.size());
            // after filtering, re-rank from 1 to n to keep the ranking consistent
            int rank = 1;
            for (TestScoringDetails details : filteredTests) {
                relatedTests.add(details.withRank(rank++));
            }
        } else {
            // Without filtering, the stored list and its stored ranks are returned as they are.
            relatedTests = jobResult.getRelatedTestImplementations();
        }
        return Pair.createPair(relatedTests, jobResult.getChangeTerms());
    }

    @GET
    @Path("jobs/{jobId}/related-implementations/max-total-duration")
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    @Operation(summary = "Retrieve maximal total duration time range for executing the top N related tests.", tags = "Test Intelligence", responses = {})
    public DurationRange getRelatedTestImplementationsMaxTotalDuration(
            @PathParam("jobId") String jobId,
            @QueryParam("excluded-covering-tests") boolean excludeCoveringTests,
            @QueryParam("limit-num-tests") int limitNumTests
    ) throws StorageException {
        assertJobStillPresent(jobId);

        Pair<List<TestScoringDetails>, Set<String>> related = processRelatedTestImplementations(jobId, excludeCoveringTests);
        if (related == null) {
            throw new StorageException("No related tests found for job " + jobId);
        }

        // Both bounds start at zero, so a limit of zero or an empty list yields the range from 0
        // to 0.
        double minTotalDurationMs = 0.0;
        double maxTotalDurationMs = 0.0;
        List<TestScoringDetails> relatedTests = related.getFirst();
        // A negative limit means all related tests; otherwise the smaller of limit and list size
        // is used, e.g. limit 5 on 3 tests gives 3.
        int testsToConsider = limitNumTests < 0 ? relatedTests.size() : Math.min(limitNumTests, relatedTests.size());
        // Walks tests in ranking order and stops after testsToConsider tests or at the end of the
        // list.
        for (Iterator<TestScoringDetails> it = relatedTests.iterator(); testsToConsider > 0 && it.hasNext(); testsToConsider--) {
            var details = it.next();
            Optional<Long> testMinMs = Optional.empty();
            Optional<Long> testMaxMs = Optional.empty();
            // Per-partition total durations of one test; the cheapest and the most expensive
            // partition give its lower and upper contribution.
            Map<String, Long> totalPartitionDuration = details.getTotalPartitionDurationInMs();
            // With no partition data both Optionals stay empty, so the test adds nothing to the
            // lower bound.
            if (!totalPartitionDuration.isEmpty()) {
                testMinMs = totalPartitionDuration.values().stream().min(Long::compare);
                testMaxMs = totalPartitionDuration.values().stream().max(Long::compare);
            }
            if (testMinMs.isPresent()) {
                minTotalDurationMs += testMinMs.get();
            }
            // a test without known duration makes the upper bound unbounded
            if (testMaxMs.isPresent()) {
                // Once the upper bound is infinite, later additions keep it infinite; e.g. A with
                // {p1: 100, p2: 300} and B without partitions yield minimum 100 and maximum
                // infinity.
                maxTotalDurationMs += testMaxMs.get();
            } else {
                maxTotalDurationMs = Double.POSITIVE_INFINITY;
            }
        }
        // Both bounds are in milliseconds as doubles, which lets the upper bound hold positive
        // infinity.
        return new DurationRange(minTotalDurationMs, maxTotalDurationMs);
    }

    /**
     * Response body of the max-total-duration endpoint; maxDurationMs may be positive infinity
     * when some test lacks durations.
     */
    public record DurationRange(@JsonProperty double minDurationMs, @JsonProperty double maxDurationMs) {
    }

    /**
     * Maps a sort field, ignoring case, to a comparator over related tests; duration and score
     * break ties by name, so equal values get a stable, readable order.
     */
    static Comparator<TestScoringDetails> getScoringDetailsComparatorFor(String sortBy) {
        if ("duration".equalsIgnoreCase(sortBy)) {
            return Comparator.comparingLong(TestScoringDetails::getMaxTotalPartitionDurationInMs)
                    .thenComparing(TestScoringDetails::getName);
        }
        if ("score".equalsIgnoreCase(sortBy)) {
            return Comparator.comparingDouble(TestScoringDetails::getScore).thenComparing(TestScoringDetails::getName);
        }
        if ("name".equalsIgnoreCase(sortBy)) {
            return Comparator.comparing(TestScoringDetails::getName);
        }
        if ("rank".equalsIgnoreCase(sortBy)) {
            return Comparator.comparingInt(TestScoringDetails::getRank);
        }
        // Rank is the last supported field; any other value, including one differing only in
        // spelling, ends in a bad request.
        throw unknownSortFieldExceptionFor(sortBy, "duration", "score", "name", "rank");
    }

    /**
     * Maps a sort field, ignoring case, to a comparator over covering test executions; duration
     * and partition break ties by uniform path.
     */
    static Comparator<SelectedTest> getSelectedTestComparatorFor(String sortBy) {
        if ("duration".equalsIgnoreCase(sortBy)) {
            return Comparator.comparingLong(SelectedTest::durationInMs).thenComparing(SelectedTest::uniformPath);
        }
        if ("partition".equalsIgnoreCase(sortBy)) {
            // Tests without a partition are allowed and sort before all named partitions instead
            // of causing a null comparison.
            return Comparator.comparing(SelectedTest::partition, Comparator.nullsFirst(String::compareTo)).thenComparing(SelectedTest::uniformPath);
        }
        if ("additionallyCovered".equalsIgnoreCase(sortBy)) {
            // No tie-breaker here, so tests with equal counts keep whatever relative order the
            // sort leaves them in.
            return Comparator.comparingInt(SelectedTest::getNumberOfAdditionalCoveredMethods);
        }
        if ("name".equalsIgnoreCase(sortBy)) {
            return Comparator.comparing(SelectedTest::uniformPath);
        }
        if ("rank".equalsIgnoreCase(sortBy)) {
            return Comparator.comparingInt(SelectedTest::rank);
        }
        // The message lists exactly the five names accepted above.
        throw unknownSortFieldExceptionFor(sortBy, "duration", "partition", "additionallyCovered", "name", "rank");
    }

    /**
     * Returns the exception instead of throwing it, so each factory can end with a throw statement
     * that the compiler accepts as leaving the method.
     */
    private static BadRequestException unknownSortFieldExceptionFor(String sortBy, String... supportedFields) {
        return new BadRequestException("Invalid sort-by value " + sortBy + ", expected one of: " + String.join(", ", supportedFields));
    }

    @Override
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    @Operation(operationId = "stopAndDeleteChangeBasedTestSuggestionJob", summary = "Stops and deletes the given test suggestion job and its results.", tags = "Test Intelligence", responses = {
            @ApiResponse(responseCode = "404", description = "The requested job has not been found."),
            @ApiResponse(responseCode = "400", description = "One of the given options is invalid.")})
    public void stopAndDeleteJob(String jobId) throws StorageException {
        // Adds only the permission check and API metadata; stopping and deleting are done by the
        // base class.
        super.stopAndDeleteJob(jobId);
    }

    @Override
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    @Operation(operationId = "getChangeBasedTestSuggestionJobRun", summary = "Returns the current computation status of a test suggestion job.", tags = "Test Intelligence", responses = {
            @ApiResponse(responseCode = "404", description = "The requested job has not been found."),
            @ApiResponse(responseCode = "400", description = "One of the given options is invalid.")})
    public TestSuggestionJobRun<ChangeBasedJobResultSummary> getJobRun(
            String jobId) throws StorageException {
        // Adds only the permission check and API metadata around the base class lookup.
        return super.getJobRun(jobId);
    }

    @Override
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    @Operation(operationId = "getChangeBasedTestSuggestionJobOptions", summary = "Returns the arguments of the test suggestion job.", tags = "Test Intelligence", responses = {
            @ApiResponse(responseCode = "404", description = "The requested job has not been found.")})
    public ChangeBasedSuggestionJobOptions getJobOptions(String jobId)
            throws StorageException {
        // Also called internally by the risk and filtering code, so those reads see the options as
        // they were stored for the job.
        return super.getJobOptions(jobId);
    }

    @Override
    protected Class<ChangeBasedJobResultSummary> getJobSummaryClass() {
        // Supplies the concrete summary type the generic base class is parameterized with.
        return ChangeBasedJobResultSummary.class;
    }

    @Override
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    @Operation(operationId = "setupChangeBasedTestSuggestionJob", summary = "Request preparing the configuration for of a test suggestion job; optionally, already start it.", tags = "Test Intelligence", responses = {
            @ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
            @ApiResponse(responseCode = "400", description = "One of the given options is invalid.")})
    public String setupJob(
            ChangeBasedSuggestionJobOptions jobOptions,
            boolean startImmediately,
            HttpServletRequest servletRequest) throws StorageException {
        // Stored options pass through storeJobOptions below, so the issue state is pinned before
        // the job can start.
        return super.setupJob(jobOptions, startImmediately, servletRequest);
    }

    private RisksExtractor.ExtractedRisks extractRisksOfJob(String jobId, ChangeBasedSuggestionJobOptions jobOptions, CommitDescriptor endCommit) throws StorageException {
        // Uses the user who set up the job, not the caller, so every reader sees risks extracted
        // under the same identity.
        RisksExtractor risksExtractor = new RisksExtractor(getIndexLayer(), serviceInfo.getInternalId(), readUserWhoSetUpJob(jobId));
        // The issue state comes from the pinned value in the options, matched to the end commit,
        // so risk sets do not drift between reads.
        return risksExtractor.extractRisks(jobOptions.getRisksDefinition(), TestSuggestionEndCommitUtils.issueStateOf(jobOptions, endCommit), endCommit);
    }

    @Override
    protected Class<ChangeBasedSuggestionJobOptions> getJobOptionsClass() {
        // Supplies the concrete options type the generic base class is parameterized with.
        return ChangeBasedSuggestionJobOptions.class;
    }

    /**
     * Pins the issue state before storing the options, so the job sees the same
     * issue data at setup and at every later read.
     */
    @Override
    protected void storeJobOptions(String jobId, ChangeBasedSuggestionJobOptions jobOptions) throws StorageException {
        // The call's result is not used, so pinning has to take effect on the passed options
        // before they are stored.
        TestSuggestionEndCommitUtils.pinIssueState(jobOptions);
        super.storeJobOptions(jobId, jobOptions);
    }

    /**
     * Page of related tests that also carries the change terms of the job, which are the same on
     * every page.
     */
    public static class RelatedImplementationsPage extends PaginationOptions.Paginated<TestScoringDetails> {
        /**
         * Serialized next to the inherited pagination fields.
         */
        @JsonProperty
        private final Set<String> changeTerms;

        /**
         * Lets Jackson rebuild the page from JSON through this constructor, with the change terms
         * as the fifth property.
         */
        @JsonCreator
        public RelatedImplementationsPage(@JsonProperty List<TestScoringDetails> entries,
                                          @JsonProperty int totalCount,
                                          @JsonProperty int startIndex,
                                          @JsonProperty int maxResults,
                                          @JsonProperty Set<String> changeTerms) {
            super(entries, totalCount, startIndex, maxResults);
            this.changeTerms = changeTerms;
        }

        public Set<String> getChangeTerms() {
            return changeTerms;
        }
    }

    /**
     * Page of covering test executions; it adds nothing to the generic paginated type beyond
     * fixing its element type.
     */
    public static class CoveringExecutionsPage extends PaginationOptions.Paginated<SelectedTest> {
        public CoveringExecutionsPage(List<SelectedTest> entries, int totalCount, int startIndex, int maxResults) {
            super(entries, totalCount, startIndex, maxResults);
        }
    }

    /**
     * Page of covering executions reduced to rank data, without path and partition, for the
     * per-rank endpoint.
     */
    public static class CoveringExecutionsAtRankPage extends PaginationOptions.Paginated<AdditionallyCoveredUtils.TestExecutionAtRank> {
        public CoveringExecutionsAtRankPage(List<AdditionallyCoveredUtils.TestExecutionAtRank> entries, int totalCount, int startIndex, int maxResults) {
            super(entries, totalCount, startIndex, maxResults);
        }
    }

}
