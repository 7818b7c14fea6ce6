/*
 * Serves read-only REST endpoints for a single test under a project, each resolving the optional t
 * parameter into a history option and reading project indexes at that point in time. The details
 * endpoint looks the test up in the implementation index and builds its details from there. The
 * partitions endpoint merges partitions from the execution index with those recorded for
 * parameterized executions under the same detail path. The executions endpoint lists the execution
 * paths stored for one partition and detail path. Every endpoint requires view permission on the
 * project.
 */
package com.melnevo.service.tests;

import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.tests.TestDetailPathToExecutionPathIndex;
import com.melnevo.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * API resource to fetch data for test elements.
 */
@Path("api/projects/{project}/tests/{test}")
public class TestsService extends ApiBase {

	/**
	 * Returns the test details for a given test element.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get test", description = "Returns a tests details.", tags = { "Tests" })
	public TestDetails getTest(
			@PathParam("test") @Parameter(description = "The path of the test for which to return the partitions.") UniformPath testUniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which "
					+ "the data should be provided. This can optionally be prefixed by the name of the branch, followed by " + "a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// An absent t parameter is handed to determineHistoryOption as is, so the lookup uses
		// whatever default that helper picks rather than failing here.
		TestImplementation test = openProjectIndex(TestImplementationIndex.class, determineHistoryOption(commit))
				.getTestImplementation(testUniformPath);

		// Without this check a missing test would fail on the getName call below instead of
		// reaching the client as a clear error.
		if (test == null) {
			// JAX-RS turns this exception into an HTTP 404 response, with the test path in its
			// message.
			throw new NotFoundException("Test " + testUniformPath + " does not exist!");
		}

		// The details are those of the test's implementation: its source file and implementation hash.
		TestDetails testDetails = new TestDetails(test.getName(), test.getLocation().getUniformPath(),
				test.getImplementationHash());
		// This records when the implementation hash last changed, so clients can tell when the
		// test's code was last edited.
		testDetails.setLastChangedTimestamp(test.getLastImplementationHashChangedTimestamp());
		// The returned object is built fresh for each request, so changing it has no effect on the
		// index.
		return testDetails;
	}

	/**
	 * Returns the partitions for which the test was executed.
	 */
	@GET
	@Path("partitions")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get test execution partitions", description = "Returns available partitions for test executions for a given test.", tags = {
			"Tests" })
	public List<String> getTestPartitions(
			@PathParam("test") @Parameter(description = "The path of the test for which to return the partitions.") UniformPath testUniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. "
					+ "This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// Both indexes in this method are opened with the same commit, so the two partition lists
		// describe the same point in history.
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class,
				determineHistoryOption(commit));

		// Partitions where the test path itself was executed come first in the result.
		List<String> partitions = testExecutionIndex.getPartitionsForTest(testUniformPath);

		// Check if we have parameterized tests details with this test detail path
		TestDetailPathToExecutionPathIndex testDetailPathToExecutionPathIndex = openProjectIndex(
				TestDetailPathToExecutionPathIndex.class, determineHistoryOption(commit));
		// Partitions of parameterized executions grouped under this path as a detail path are
		// appended, and no duplicates are removed, so a partition present in both indexes shows up
		// twice.
		partitions.addAll(testDetailPathToExecutionPathIndex.getPartitionsForDetailPath(testUniformPath));

		// For a path unknown to both indexes, the result is whatever the two lookups return for no
		// matches.
		return partitions;
	}

	/**
	 * Returns all parameterized test executions for this test.
	 */
	@GET
	@Path("executions")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get parameterized test executions", description = "Returns the parameterized test executions for a given test detail path.", tags = {
			"Tests" })
	public List<String> getParameterizedTestExecutions(
			@PathParam("test") @Parameter(description = "The path of the test for which to return the partitions.") UniformPath testUniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for "
					+ "which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@QueryParam("partition") String partition) throws StorageException {

		// Only the detail-path index is read here, so executions recorded directly under the test
		// path are not included.
		TestDetailPathToExecutionPathIndex testDetailPathToExecutionPathIndex = openProjectIndex(
				TestDetailPathToExecutionPathIndex.class, determineHistoryOption(commit));

		// The detail path is passed as its string form, and partition is passed straight from the
		// query, even when it was left out.
		Set<String> parameterizedTestExecutions = testDetailPathToExecutionPathIndex
				.getExecutionPathsForPartitionAndDetailPath(partition, testUniformPath.toString());
		// emptyIfNull turns a missing result into an empty list instead of a null response, and
		// copying into an ArrayList gives the declared List type.
		return new ArrayList<>(CollectionUtils.emptyIfNull(parameterizedTestExecutions));
	}
}
