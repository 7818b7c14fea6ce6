/*
 * Serves REST endpoints that read and manage change-independent test suggestion jobs, inheriting
 * job storage, start, stop and option persistence from AsyncTestSuggestionServiceBase. Every
 * result endpoint starts from buildAdditionallyCoveredStream. That method combines the job's
 * stored options, its prioritized test list and a history access option derived from those options
 * into a stream that pairs each selected test with its additionally covered methods.
 * getSelectedTests and getExecutionsAtRank page through that stream, and
 * getAdditionallyCoveredMethods writes it out as JSON. downloadTestSelectionCsv cuts it to a time
 * budget before writing CSV.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.suggestion.ChangeIndependentJobResultSummary;
import com.melnevo.index.testimpact.suggestion.ChangeIndependentSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.service.IteratorStreaming;
import com.melnevo.service.PaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.stream.IIteratorWithException;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.core.stream.StandardGatherers;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NonNull;

/**
 * Service for asynchronously calculating committed test suggestions / change-independent test prioritization
 */
@Path("api/projects/{project}/test-suggestions/change-independent")
public class ChangeIndependentTestSuggestionService
		extends
		AsyncTestSuggestionServiceBase<ChangeIndependentSuggestionJobOptions, ChangeIndependentJobResultSummary>
		implements IChangeIndependentTestSuggestionServiceApi {

	@Override
	public List<SelectedTest> getSelectedTests(
			String jobId,
			PaginationOptions paginationOptions
	) throws StorageException {
		// Collects the paged stream into a list; a job whose test list is empty yields an empty
		// list.
		return getSelectedTestsStream(jobId, paginationOptions).collect(Collectors.toList());
	}

	@Override
	public List<AdditionallyCoveredUtils.TestExecutionAtRank> getExecutionsAtRank(
			String jobId,
			PaginationOptions paginationOptions
	) throws StorageException {
		// Pages exactly like getSelectedTests, then lets AdditionallyCoveredUtils turn the
		// selected tests into per-rank execution entries before collecting.
		return AdditionallyCoveredUtils.toTestExecutionAtRankStream(getSelectedTestsStream(jobId, paginationOptions))
				.collect(Collectors.toList());
	}

	private IStreamWithException<SelectedTest, StorageException> getSelectedTestsStream(
			String jobId,
			PaginationOptions paginationOptions
	) throws StorageException {
		// The coverage sets are dropped because paging only needs the tests. Skipping happens
		// before limiting, so startIndex 10 with maxResults 5 yields the tests at zero-based ranks
		// 10 to 14.
		IStreamWithException<SelectedTest, StorageException> stream =
				buildAdditionallyCoveredStream(jobId).map(pair -> pair.getFirst())
						.skip(paginationOptions.getStartIndex());
		// A maxResults of -1, or any smaller value, applies no limit and returns every test after
		// the start index.
		if (paginationOptions.getMaxResults() > -1) {
			stream = stream.limit(paginationOptions.getMaxResults());
		}
		return stream;
	}

	@Override
	public Response getAdditionallyCoveredMethods(String jobId) throws StorageException {
		// Verifies the job still exists before any stream is opened for it.
		checkJobStillPresent(jobId);

		// Each JSON element holds the suite duration up to and including the test, from
		// suiteDurationInMsUntilAfter, and that test's set of additionally covered methods; the
		// selected test itself is not written.
		return Response
				.ok(IteratorStreaming.createJsonStreamFromStorageIterator(buildAdditionallyCoveredStream(
								jobId)
						.map(pair -> new CoverageAfterTestExecutionInfo(
								pair.getFirst().suiteDurationInMsUntilAfter(),
								pair.getSecond()))
						.toIterator()))
				.build();
	}

	private @NonNull IStreamWithException<Pair<SelectedTest, Set<MethodLocation>>, StorageException> buildAdditionallyCoveredStream(
			String jobId
	) throws StorageException {
		// The stored options supply both the history access option and the covering path used
		// below.
		ChangeIndependentSuggestionJobOptions jobOptions = getJobOptions(jobId);

		PrioritizedTestListIndex jobsIndex = openTestListIndex();
		HistoryAccessOption historyAccessOptions = TestSuggestionEndCommitUtils.historyOptionForJob(
				jobOptions,
				getProjectStorageSystem()
		);

		// The result records are reduced to test-and-methods pairs, the shape that every caller in
		// this class consumes.
		return AdditionallyCoveredUtils.buildAdditionallyCoveredStream(
				historyAccessOptions,
				jobsIndex.getTestListStream(jobId),
				jobOptions.getCoveringPath(),
				serviceInfo.getProjectStorageSystem(),
				// don't calculate the additional method coverage that has been covered during the test run
				Set.of()
		).map(result -> Pair.createPair(result.test(), result.additionallyCoveredMethods()));
	}

	@Override
	public Response downloadTestSelectionCsv(
			String jobId,
			long timeBudgetMillis
	) throws StorageException {
		// Job existence is checked before the download response is assembled.
		checkJobStillPresent(jobId);

		// Writes one CSV row per test kept within the time budget. The coverage unit path is
		// converted to a test name, followed by the partition and the duration with an ms suffix,
		// for example 1500ms. Only the count of additionally covered methods is written, not the
		// methods themselves.
		return ResponseUtils.getFileDownloadResponse(
				IteratorStreaming.createCsvStreamFromIterator(
						new String[] {
								"Test Path", "Partition", "Duration", "Additionally Covered Methods"
						},
						testWithCoverage -> {
							SelectedTest test = testWithCoverage.getFirst();
							return new String[] {
									TestUniformPathUtils.convertCoverageUnitPathToTestName(test.uniformPath().toString()),
									test.partition(),
									test.durationInMs() + "ms",
									Long.toString(testWithCoverage.getSecond().size())
							};
						},
						buildTimeLimitedTestsIterator(jobId, timeBudgetMillis)
				),
				MoreMediaTypes.TEXT_CSV_TYPE,
				"selected-tests.csv"
		);
	}

	private @NonNull IIteratorWithException<Pair<SelectedTest, Set<MethodLocation>>, StorageException> buildTimeLimitedTestsIterator(
			String jobId,
			long timeBudgetMillis
	) throws StorageException {
		// Folds a remaining-budget value over the stream, starting at timeBudgetMillis. Each
		// test's duration is subtracted, and the test is kept only when the result is zero or
		// above. With a budget of 1000 and durations 400, 500 and 200, the remaining values are
		// 600, 100 and -100. The first two tests are kept and the third is filtered out. The last
		// lambda reports true once the remaining budget is zero or below.
		IStreamWithException<Pair<SelectedTest, Set<MethodLocation>>, StorageException> stream =
				buildAdditionallyCoveredStream(jobId).gather(StandardGatherers.filterOnReduce(
						timeBudgetMillis,
						(testWithCoverage, remainingMillis) -> {
							SelectedTest test = testWithCoverage.getFirst();
							remainingMillis -= test.durationInMs();
							return new IStreamWithException.ReductionFilterResult(remainingMillis >= 0, remainingMillis);
						},
						remainingMillis -> remainingMillis <= 0));
		return stream.toIterator();
	}

	@Override
	protected Class<ChangeIndependentJobResultSummary> getJobSummaryClass() {
		return ChangeIndependentJobResultSummary.class;
	}

	@Override
	protected Class<ChangeIndependentSuggestionJobOptions> getJobOptionsClass() {
		return ChangeIndependentSuggestionJobOptions.class;
	}

	/**
	 * This override and the others below that only call super exist to attach the OpenAPI
	 * description and the RequiresProjectPermission requirement to the inherited behaviour.
	 */
	@Override
	@Operation(operationId = "startChangeIndependentTestSuggestionJob", summary = "Starts the given test " + "suggestion job.",
			tags = {
					"Test Intelligence"
			}, responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found.")
	})
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public void startJob(String jobId) throws StorageException {
		super.startJob(jobId);
	}

	@Override
	@Operation(operationId = "stopAndDeleteChangeIndependentTestSuggestionJob", summary = "Stops and deletes the " +
			"given test suggestion job and its results.", tags = {
			"Test Intelligence"
	}, responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
	})
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public void stopAndDeleteJob(String jobId) throws StorageException {
		super.stopAndDeleteJob(jobId);
	}

	@Override
	@Operation(operationId = "getChangeIndependentTestSuggestionJobRun", summary = "Returns the current computation status of " +
			"a test suggestion job.", tags = {
			"Test Intelligence"
	}, responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
	})
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public TestSuggestionJobRun<ChangeIndependentJobResultSummary> getJobRun(String jobId) throws StorageException {
		return super.getJobRun(jobId);
	}

	@Override
	@Operation(operationId = "getChangeIndependentTestSuggestionJobOptions", summary = "Returns the arguments of the test suggestion job.",
			tags = {
					"Test Intelligence"
			}, responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found.")
	})
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public ChangeIndependentSuggestionJobOptions getJobOptions(String jobId) throws StorageException {
		return super.getJobOptions(jobId);
	}

	@Override
	@Operation(operationId = "setupChangeIndependentTestSuggestionJob", summary = "Request preparing the configuration for of a " +
			"test suggestion job; optionally, already start it.", tags = {
			"Test Intelligence"
	}, responses = {
			@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
	})
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public String setupJob(
			ChangeIndependentSuggestionJobOptions jobOptions,
			boolean startImmediately,
			HttpServletRequest servletRequest
	) throws StorageException {
		return super.setupJob(jobOptions, startImmediately, servletRequest);
	}

	@PUT
	@Path("jobs/{jobId}")
	@Operation(operationId = "updateChangeIndependentTestSuggestionJobOptions", summary = "Updates the test suggestion options " +
			"for the given job.", tags = {
			"Test Intelligence"
	}, responses = {
			@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
	})
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public void updateJobOptions(
			@PathParam("jobId")
			String jobId,
			@BeanParam
			ChangeIndependentSuggestionJobOptions jobOptions
	) throws StorageException {
		// Loading the job run yields its owner. The owner check comes before storeJobOptions, so a
		// request from another user throws before that user's options are written.
		TestSuggestionJobRun<ChangeIndependentJobResultSummary> job = getJobRun(jobId);
		if (!job.getUsername().equals(getUser().getUsername())) {
			throw new ForbiddenException("Insufficient permissions to update job. The job was created by another user" +
					".");
		}

		// Options are stored first, then the jobs index entry is rewritten with the current clock
		// time as its start timestamp.
		storeJobOptions(jobId, jobOptions);
		// refresh the job's start timestamp
		this.openJobsIndex().setJob(jobId, job.withStartTimestamp(DateTimeUtils.getClock().millis()));
	}
}
