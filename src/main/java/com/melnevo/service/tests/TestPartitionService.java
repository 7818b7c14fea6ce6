/*
 * Exposes two read-only REST endpoints under a project's test-partitions path that list test
 * execution partition names, either for the whole project or for a single test. Both require VIEW
 * permission, open the test execution index at the history point derived from the optional t
 * parameter using inherited helpers, and return the index's list as the response.
 */
package com.melnevo.service.tests;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import com.melnevo.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The second method's path template {test : .*} also matches slashes, so a nested test path
 * reaches it as one UniformPath. Requests to the bare collection path go to the first method.
 */
@Path("api/projects/{project}/test-partitions")
public class TestPartitionService extends ApiBase {

	/** Returns all available test execution partitions for the project. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all test execution partitions", description = "Returns available partitions for test executions.", tags = {
			"Test Execution" })
	public List<String> getTestPartitions(@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The index is opened anew on each request at the history option built from commit, so the
		// partitions returned are those visible at that point in time.
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class,
				determineHistoryOption(commit));
		// The list is returned exactly as the index supplies it, with no sorting, filtering or
		// copying here.
		return testExecutionIndex.getPartitions();
	}

	/** Returns available test execution partitions for a specific test. */
	@GET
	@Path("{test : .*}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get test execution partitions", description = "Returns available partitions for test executions for a given test.", tags = {
			"Test Execution" })
	public List<String> getTestPartitions(
			@PathParam("test") @Parameter(description = "The path of the test for which to return the partitions.") UniformPath testUniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The index is opened the same way as in the project-wide variant, so both endpoints read
		// the same history point for a given t value.
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class,
				determineHistoryOption(commit));
		// Selecting partitions for the test is left entirely to the index. This method only
		// converts the request into that call.
		return testExecutionIndex.getPartitionsForTest(testUniformPath);
	}

}
