/*
 * Serves REST endpoints for embedding-clustering test suggestion jobs. It adds option validation,
 * an owner check on updates and a query for a configured embedding model on top of the job
 * lifecycle inherited from AsyncTestSuggestionServiceBase. Both result endpoints share
 * loadRankedTestsWithinBudget, which reads the job's ranked tests and optionally drops those with
 * testwise coverage. It then resolves per-implementation durations through the
 * implementation-to-execution index and the test execution index, and cuts the list to the count
 * and duration budgets. getSelectedTests pages that in-memory list, while downloadTestSelectionCsv
 * writes all of it as CSV.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.EmbeddingModelParameters;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.suggestion.EmbeddingClusteringJobResultSummary;
import com.melnevo.index.testimpact.suggestion.EmbeddingClusteringSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestImplementationPathToExecutionPathIndex;
import com.melnevo.service.IteratorStreaming;
import com.melnevo.service.PaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.stream.IIteratorWithException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Asynchronously calculates embedding-clustering-based test suggestions
 */
@Path("api/projects/{project}/test-suggestions/embedding-clustering")
public class EmbeddingClusteringBasedTestSuggestionService
		extends
		AsyncTestSuggestionServiceBase<EmbeddingClusteringSuggestionJobOptions, EmbeddingClusteringJobResultSummary>
		implements IEmbeddingClusteringBasedTestSuggestionServiceApi {

	/**
	 * Used in this class only by isEmbeddingModelConfigured.
	 */
	@Inject
	private IAiModelProvider aiModelProvider;

	@Override
	@Operation(
			operationId = "setupEmbeddingClusteringTestSuggestionJob",
			summary = "Sets up an embedding-clustering test suggestion job; optionally starts it immediately.",
			tags = {"Test Intelligence"},
			responses = {
					@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public String setupJob(
			EmbeddingClusteringSuggestionJobOptions jobOptions,
			boolean startImmediately,
			HttpServletRequest servletRequest
	) throws StorageException {
		// Validation throws before super.setupJob runs, so options with a zero cluster count never
		// reach job setup.
		validateJobOptions(jobOptions);
		return super.setupJob(jobOptions, startImmediately, servletRequest);
	}

	@Override
	@Operation(
			operationId = "startEmbeddingClusteringTestSuggestionJob",
			summary = "Starts the given embedding-clustering test suggestion job.",
			tags = {"Test Intelligence"},
			responses = @ApiResponse(responseCode = "404", description = "The requested job has not been found.")
	)
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public void startJob(String jobId) throws StorageException {
		super.startJob(jobId);
	}

	@Override
	@Operation(
			operationId = "stopAndDeleteEmbeddingClusteringTestSuggestionJob",
			summary = "Stops and deletes the given embedding-clustering test suggestion job and its results.",
			tags = {"Test Intelligence"},
			responses = {
					@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public void stopAndDeleteJob(String jobId) throws StorageException {
		super.stopAndDeleteJob(jobId);
	}

	@Override
	@Operation(
			operationId = "getEmbeddingClusteringTestSuggestionJobRun",
			summary = "Returns the current computation status of an embedding-clustering test suggestion job.",
			tags = {"Test Intelligence"},
			responses = {
					@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public TestSuggestionJobRun<EmbeddingClusteringJobResultSummary> getJobRun(String jobId) throws StorageException {
		return super.getJobRun(jobId);
	}

	@Override
	@Operation(
			operationId = "getEmbeddingClusteringTestSuggestionJobOptions",
			summary = "Returns the arguments of the embedding-clustering test suggestion job.",
			tags = {"Test Intelligence"},
			responses = @ApiResponse(responseCode = "404", description = "The requested job has not been found.")
	)
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public EmbeddingClusteringSuggestionJobOptions getJobOptions(String jobId) throws StorageException {
		return super.getJobOptions(jobId);
	}

	@PUT
	@Path("jobs/{jobId}")
	@Operation(
			operationId = "updateEmbeddingClusteringTestSuggestionJobOptions",
			summary = "Updates the options of an embedding-clustering test suggestion job.",
			tags = {"Test Intelligence"},
			responses = {
					@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public void updateJobOptions(
			@PathParam("jobId") String jobId,
			@BeanParam EmbeddingClusteringSuggestionJobOptions jobOptions
	) throws StorageException {
		// Validation and the owner check both come before storeJobOptions, so a rejected request
		// leaves the stored options as they were.
		validateJobOptions(jobOptions);
		TestSuggestionJobRun<EmbeddingClusteringJobResultSummary> job = getJobRun(jobId);
		if (!job.getUsername().equals(getUser().getUsername())) {
			throw new ForbiddenException("Insufficient permissions to update job. The job was created by another user" +
					".");
		}

		storeJobOptions(jobId, jobOptions);
		// After the new options are stored, the job entry gets the current clock time as its start
		// timestamp.
		this.openJobsIndex().setJob(jobId, job.withStartTimestamp(DateTimeUtils.getClock().millis()));
	}

	@GET
	@Path("embedding-model-configured")
	@Operation(
			operationId = "isEmbeddingModelConfigured",
			summary = "Returns whether at least one AI embedding model is configured on this Melnevo server. "
					+ "Content-based test suggestions are only available if so.",
			tags = {"Test Intelligence"}
	)
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public boolean isEmbeddingModelConfigured() {
		// Asks the provider for an embedding model registered for the TEST_CLUSTERING task, with
		// this project's primary public id set as the project.
		return aiModelProvider.hasEmbeddingModel(
				EmbeddingModelParameters.builder(EAiTask.TEST_CLUSTERING)
						.setProject(serviceInfo.getPrimaryPublicId())
						.build()
		);
	}

	@Override
	public List<SelectedTest> getSelectedTests(
			String jobId,
			PaginationOptions paginationOptions,
			int maxNumTests,
			long maxSuiteDurationMillis,
			List<String> partitions,
			boolean excludeTestsWithCoverage
	) throws StorageException {
		// The whole budgeted list is built before paging, so page positions refer to the list
		// after coverage filtering and budget cuts.
		List<SelectedTest> truncated =
				loadRankedTestsWithinBudget(jobId, maxNumTests, maxSuiteDurationMillis, partitions,
						excludeTestsWithCoverage);

		// Clamps both ends into the list. With 8 tests, startIndex 5 and maxResults 10 give from 5
		// and to 5 + min(10, 3) = 8. A startIndex of 20 gives from 8 and an empty page, and a
		// negative start is treated as 0.
		int from = Math.min(Math.max(0, paginationOptions.getStartIndex()), truncated.size());
		int to = truncated.size();
		// A maxResults of -1, or anything smaller, leaves to at the list size, so the page runs to
		// the end.
		if (paginationOptions.getMaxResults() > -1) {
			to = from + Math.min(paginationOptions.getMaxResults(), truncated.size() - from);
		}

		// By the List contract, subList returns a view backed by the budgeted list.
		return truncated.subList(from, to);
	}

	@Override
	public Response downloadTestSelectionCsv(
			String jobId,
			int maxNumTests,
			long maxSuiteDurationMillis,
			List<String> partitions,
			boolean excludeTestsWithCoverage
	) throws StorageException {
		// Unlike getSelectedTests, no pagination applies here: the full budgeted list is written.
		List<SelectedTest> tests =
				loadRankedTestsWithinBudget(jobId, maxNumTests, maxSuiteDurationMillis, partitions,
						excludeTestsWithCoverage);

		// The columns hold the raw uniform path, the duration without a unit (blank when not
		// positive) and the count of additionally covered methods stored on the test.
		return ResponseUtils.getFileDownloadResponse(
				IteratorStreaming.createCsvStreamFromIterator(
						new String[] { "Test Implementation Path", "Max. Duration", "Additional Coverage" },
						test -> new String[] {
								test.uniformPath().toString(),
								formattedDurationOrEmptyForNull(test.durationInMs()),
								Integer.toString(test.additionallyCoveredMethods())
						},
						IIteratorWithException.ofIterator(tests.iterator(), null)
				),
				MoreMediaTypes.TEXT_CSV_TYPE,
				"embedding-clustering-tests.csv"
		);
	}

	/**
	 * A duration of zero or below becomes an empty cell; 1500 is written as 1500 with no unit.
	 */
	private static String formattedDurationOrEmptyForNull(long durationInMs) {
		if (durationInMs <= 0) {
			return "";
		}
		return Long.toString(durationInMs);
	}

	@Override
	protected Class<EmbeddingClusteringJobResultSummary> getJobSummaryClass() {
		return EmbeddingClusteringJobResultSummary.class;
	}

	@Override
	protected Class<EmbeddingClusteringSuggestionJobOptions> getJobOptionsClass() {
		return EmbeddingClusteringSuggestionJobOptions.class;
	}

	/**
	 * Loads the job's ranked tests, optionally drops the tests that have testwise coverage, and cuts them to the
	 * budget. Test durations are only looked up if a duration budget is given, and then only for the list prefix
	 * within the maximum number of tests.
	 */
	private List<SelectedTest> loadRankedTestsWithinBudget(
			String jobId,
			int maxNumTests,
			long maxSuiteDurationMillis,
			List<String> partitions,
			boolean excludeTestsWithCoverage
	) throws StorageException {
		// Checks that the job still exists before any index is opened.
		checkJobStillPresent(jobId);
		List<SelectedTest> ranked = openTestListIndex().getTestList(jobId);
		if (excludeTestsWithCoverage) {
			ranked = RankedTestListUtils.testsWithoutTestwiseCoverage(ranked);
		}
		// A budget of zero or below disables the duration budget: no durations are looked up and
		// an empty map is passed on.
		boolean durationBudgetActive = maxSuiteDurationMillis > 0;
		List<SelectedTest> rankedForLookup = ranked;
		// With 200 ranked tests and maxNumTests 50, durations are resolved only for the first 50.
		// A maxNumTests of zero or below, or one at least the list size, keeps the full list for
		// lookup.
		if (durationBudgetActive && maxNumTests > 0 && maxNumTests < ranked.size()) {
			rankedForLookup = ranked.subList(0, maxNumTests);
		}
		Map<UniformPath, Long> maxDurationByPath = Map.of();
		if (durationBudgetActive) {
			// The ranked tests are test implementations, the index holds their executions: as in the ranking, a test
			// takes the longest duration of its executions.
			List<HashSet<String>> executionPaths = openProjectIndex(TestImplementationPathToExecutionPathIndex.class,
					TestSuggestionEndCommitUtils.historyOptionForJob(getJobOptions(jobId), getProjectStorageSystem()))
					.getExecutionPathsForImplementationPaths(
							CollectionUtils.map(rankedForLookup, test -> test.uniformPath().toString()));
			// The index answer is parallel to the input paths, so executionPaths.get(i) belongs to
			// rankedForLookup.get(i). The loop inverts it into an execution-to-implementation map.
			// If two implementations share an execution path, the one ranked later overwrites the
			// earlier entry.
			Map<UniformPath, UniformPath> implementationByExecution = new HashMap<>();
			for (int i = 0; i < rankedForLookup.size(); i++) {
				for (String executionPath : executionPaths.get(i)) {
					implementationByExecution.put(UniformPath.parse(executionPath),
							rankedForLookup.get(i).uniformPath());
				}
			}
			TestExecutionIndex durationIndex = openTestExecutionIndexForJob(jobId);
			Map<UniformPath, Long> durations = new HashMap<>();
			// Durations come back per execution path for the given partitions and are folded onto
			// the owning implementation with Math::max. Executions of 300 ms and 500 ms under one
			// implementation yield 500.
			durationIndex.getMaxDurationByPathInMs(implementationByExecution.keySet(), partitions)
					.forEach((execution, duration) -> durations.merge(implementationByExecution.get(execution),
							duration, Math::max));
			maxDurationByPath = durations;
		}
		// The full ranked list is passed together with maxNumTests; the shorter lookup prefix only
		// limited which durations were fetched.
		return RankedTestListUtils.testsWithinBudget(ranked, maxNumTests, maxSuiteDurationMillis, maxDurationByPath);
	}

	/** Opens the test execution index with the history options of the given job. */
	private TestExecutionIndex openTestExecutionIndexForJob(String jobId) throws StorageException {
		return openProjectIndex(TestExecutionIndex.class,
				TestSuggestionEndCommitUtils.historyOptionForJob(getJobOptions(jobId), getProjectStorageSystem()));
	}

	/** Ensures that the given job options are valid. */
	private static void validateJobOptions(EmbeddingClusteringSuggestionJobOptions jobOptions) {
		// Zero is the one value this check rejects. BadRequestException makes the request fail
		// with status 400.
		if (jobOptions.getHacTargetClusterCount() == 0) {
			throw new BadRequestException("hacTargetClusterCount must be a positive number or -1 (auto); " +
					"0 is not a valid target.");
		}
	}

}
