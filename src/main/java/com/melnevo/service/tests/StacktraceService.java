/*
 * Turns the failure message of one stored test execution into a parsed stack trace. The commit is
 * converted once into a history option, and that same option opens two indexes. The test execution
 * index finds the execution by partition and test path, and the path lookup index is handed to the
 * parser. An unknown execution yields 404. An execution without a message, or a message the parser
 * rejects, yields a null result, which JAX-RS answers with the 204 the operation documents.
 */
package com.melnevo.service.tests;

import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.core.PathLookupIndex;
import com.melnevo.index.stacktrace.StacktraceParserFacade;
import com.melnevo.index.stacktrace.component.Stacktrace;
import com.melnevo.index.stacktrace.parser.StacktraceParser;
import com.melnevo.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/tests/{test}/stacktrace")
public class StacktraceService extends ApiBase {

	private static final String PARTITION_PARAMETER_DESCRIPTION = "This parameter must be set to the partition in which the test was uploaded.";

	/** Retrieves the stacktrace of a failed test. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get stacktrace of failed test execution", description = "Retrieves the stacktrace of the failed test execution at a given uniform path.", tags = "Tests", responses = {
			@ApiResponse(responseCode = "404", description = "Test execution could not be found."),
			@ApiResponse(responseCode = "204", description = "Test execution did not contain a stacktrace.") })
	public Stacktrace getStacktrace(
			@Parameter(description = "Uniform path to retrieve the stacktrace for") @PathParam("test") UniformPath uniformPath,
			@Parameter(description = PARTITION_PARAMETER_DESCRIPTION, required = true) @QueryParam("partition") String partition,
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// The option is computed once and reused for both indexes, so the execution and the path
		// lookups come from the same commit.
		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);

		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyAccessOption);
		TestExecutionWithPartition testExecutionWithPartition = testExecutionIndex.getTestExecution(partition,
				uniformPath);

		if (testExecutionWithPartition == null) {
			throw new NotFoundException(
					"Test execution for partition " + partition + " at " + uniformPath + " could not be found.");
		}

		// An execution with an empty message has nothing to parse and ends here with null.
		Optional<String> failureMessage = testExecutionWithPartition.getTestExecution().getMessage();
		if (failureMessage.isEmpty()) {
			return null;
		}

		// This index is opened only after a message is known to exist, so executions without a
		// message never read it.
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);

		try {
			return StacktraceParserFacade.parseStacktraceWithUniformPath(failureMessage.get(), pathLookupIndex);
		} catch (StacktraceParser.StacktraceParserException e) {
			// A message that the parser cannot read as a stack trace is not an error for the
			// caller, who gets the same empty 204 answer as for a missing message.
			return null;
		}
	}
}
