/*
 * Serves test implementations and the execution paths linked to them over REST, each read at the
 * state chosen by the commit parameter. A single implementation comes from the test implementation
 * index and is a 404 when absent. Execution paths come from a separate index that maps an
 * implementation path, in its string form, to execution paths.
 */
package com.melnevo.service.tests;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.index.tests.TestImplementationPathToExecutionPathIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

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
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Both endpoints share the implementation path segment, and the second one appends /executions.
 */
@Path("api/projects/{project}/test-implementations/{testImplementation}")
public class TestImplementationsService extends ApiBase {

	/** Returns a test implementation. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get test implementation", description = "Returns a test implementation.", tags = "Tests")
	public TestImplementation getTestImplementation(
			@PathParam("testImplementation") @Parameter(description = "The path of the test implementation to return.") UniformPath testUniformPath,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// The commit parameter selects which state of the index is read.
		TestImplementationIndex testImplementationIndex = openProjectIndex(TestImplementationIndex.class,
				determineHistoryOptionExact(commit));
		TestImplementation testImplementation = testImplementationIndex.getTestImplementation(testUniformPath);
		if (testImplementation == null) {
			throw new NotFoundException("Test " + testUniformPath + " does not exist!");
		}
		return testImplementation;
	}

	/** Returns the test executions for a given test implementation path. */
	@GET
	@Path("executions")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get test executions", description = "Returns the test executions for a given test implementation path.", tags = "Tests")
	public List<String> getTestImplementationTestExecutions(
			@PathParam("testImplementation") @Parameter(description = "The path of the test implementation for which to return the test executions.") UniformPath testUniformPath,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit)
			throws StorageException {

		TestImplementationPathToExecutionPathIndex testImplementationPathToExecutionPathIndex = openProjectIndex(
				TestImplementationPathToExecutionPathIndex.class, determineHistoryOptionExact(commit));

		// This index is keyed by the string form of the path, and a path with no entry is handled
		// by the emptyIfNull step below.
		Set<String> testExecutions = testImplementationPathToExecutionPathIndex
				.getExecutionPathsForImplementationPath(testUniformPath.toString());
		// A null set becomes an empty list, so an unknown implementation path yields an empty list
		// with status 200 rather than the 404 of the single lookup; the copied list keeps the
		// set's iteration order.
		return new ArrayList<>(CollectionUtils.emptyIfNull(testExecutions));
	}
}
