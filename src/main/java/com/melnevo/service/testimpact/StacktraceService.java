/*
 * Exposes a REST endpoint that returns the parsed stacktrace of a stored test execution. The
 * optional commit parameter determines one history access option, which is used to open both the
 * test execution index and the path lookup index so both reads use the same history setting. The
 * execution is found by partition and uniform path, and its message is treated as the raw
 * stacktrace. That stacktrace is parsed with paths resolved through the path lookup index. A
 * missing execution or message gives 404, while a parse failure is logged and gives 500.
 */
package com.melnevo.service.testimpact;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.Optional;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import com.melnevo.index.stacktrace.component.Stacktrace;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import com.melnevo.index.stacktrace.StacktraceParserFacade;
import com.melnevo.index.stacktrace.parser.StacktraceParser;
import com.melnevo.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/impacted-tests/stacktrace")
public class StacktraceService extends ApiBase {

	/**
	 * Used only to record stacktrace parse failures before they are turned into a server error.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Description of the partition parameter. */
	static final String PARTITION_PARAMETER_DESCRIPTION = "This parameter must be set to the partition in which the test was uploaded.";

	/**
	 * Returns the parsed stacktrace of the failed test execution at the given uniform path.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get stacktrace of failed test execution", description = "Retrieves the stacktrace of the failed test execution at a given uniform path.", tags = {
			"Test Execution" })
	@ApiResponse(responseCode = "404", description = "Test execution could not be found or it did not contain a stacktrace.")
	public Stacktrace getStacktrace(@Parameter(description = "Uniform path to retrieve the stacktrace for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = PARTITION_PARAMETER_DESCRIPTION,
					required = true) @QueryParam("partition") String partition,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// This is computed once and reused for both index openings, so the execution and the path
		// resolution rely on the same history option.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyAccessOption);
		TestExecutionWithPartition testExecutionWithPartition = testExecutionIndex.getTestExecution(partition,
				uniformPath);
		// A null result means no execution was stored for this partition and path. Both values are
		// echoed in the 404 message to help the caller spot a wrong partition.
		if (testExecutionWithPartition == null) {
			throw new NotFoundException(
					"Test execution for partition " + partition + " at " + uniformPath + " could not be found.");
		}

		// Whatever message the execution carries is treated as the stacktrace. Only an absent
		// message is rejected, with a separate 404 message from the missing-execution case.
		Optional<String> failureMessage = testExecutionWithPartition.getTestExecution().getMessage();
		if (failureMessage.isEmpty()) {
			throw new NotFoundException(
					"Test execution for partition " + partition + " at " + uniformPath
							+ " does not contain a stacktrace.");
		}

		// The path lookup index is opened only after both checks pass, so requests without usable
		// data never open it.
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		try {
			return StacktraceParserFacade.parseStacktraceWithUniformPath(failureMessage.get(), pathLookupIndex);
		} catch (StacktraceParser.StacktraceParserException e) {
			// The exception is passed as the last argument so Log4j records its stack trace. It is
			// then rethrown as a 500 that keeps the parser's message and cause.
			LOGGER.error("Could not parse the stacktrace for the test execution at {}.", uniformPath, e);
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}

}
