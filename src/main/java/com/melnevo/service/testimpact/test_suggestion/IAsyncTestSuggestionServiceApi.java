package com.melnevo.service.testimpact.test_suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobResultSummary;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Asynchronous REST API specification for managing jobs and retrieving test
 * suggestion data.
 */
public interface IAsyncTestSuggestionServiceApi<O extends ITestSuggestionJobOptions, S extends ITestSuggestionJobResultSummary> {

	/**
	 * Starts the job.
	 */
	@POST
	@Path("jobs/{jobId}/start")
	void startJob(@PathParam("jobId") String jobId) throws StorageException;

	/**
	 * Stops and deletes the job.
	 */
	@DELETE
	@Path("jobs/{jobId}")
	void stopAndDeleteJob(@PathParam("jobId") String jobId) throws StorageException;

	/**
	 * Retrieves the job run.
	 */
	@GET
	@Path("jobs/{jobId}")
	TestSuggestionJobRun<S> getJobRun(@PathParam("jobId") String jobId) throws StorageException;

	/**
	 * Retrieves the job options
	 */
	@GET
	@Path("jobs/{jobId}/options")
	O getJobOptions(@PathParam("jobId") String jobId) throws StorageException;

	/**
	 * Creates a new job and returns an id which can be used to access the
	 * job.
	 */
	@POST
	@Path("jobs")
	String setupJob(@BeanParam O options, @QueryParam("start-immediately") boolean startImmediately, @Context HttpServletRequest request)
			throws StorageException;

	/**
	 * Information about the coverage of a test.
	 *
	 * @param durationAfterTestInMillis           duration of the test in millis, after this test has been executed in the sequence.
	 * @param additionalCoverageAfterExecution Methods additionally covered, in relation to running all previous tests.
	 */
	record CoverageAfterTestExecutionInfo(@JsonProperty long durationAfterTestInMillis,
										  @JsonProperty Set<MethodLocation> additionalCoverageAfterExecution) {
		/**
		 * The explicit accessor annotations make Jackson serialize both components by their record
		 * names, in addition to the annotations on the record parameters.
		 */
		@JsonProperty
		@Override
		public long durationAfterTestInMillis() {
			// A duration counts the time after this test has run in the sequence, so along a
			// ranked list the values never decrease if they accumulate as in testsWithinBudget.
			return durationAfterTestInMillis;
		}

		/**
		 * Each set holds only methods not covered by any earlier test in the sequence, so the sets
		 * of one list are pairwise disjoint and their union is the total coverage.
		 */
		@JsonProperty
		@Override
		public Set<MethodLocation> additionalCoverageAfterExecution() {
			// The set is returned as stored; callers that modify it change this record's content.
			return additionalCoverageAfterExecution;
		}
	}
}
