/*
 * Answers read-only REST queries about uploaded test executions and their partitions. Every method
 * requires VIEW permission. Each method that takes a commit turns it into a history option and
 * opens the index that holds the answer at that state. Single-execution lookups use the test
 * execution index by partition and path. Implementation and partition lookups use test links keyed
 * by the path's string form. Partition listings come from the execution index, the coverage unit
 * index, a cross-branch partition index, or a last-update index combined with the execution index.
 */
package com.melnevo.service.tests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.TestLinks;
import com.melnevo.index.testimpact.TestLinksIndex;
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

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * All method paths below are relative to this root, and the {project} segment is not read by any
 * method shown here.
 */
@Path("api/projects/{project}/test-executions")
public class TestExecutionService extends ApiBase {

	/** Returns a single test execution. */
	@GET
	@Operation(summary = "Get test execution", description = "Retrieves a single test execution.", tags = "Tests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestExecutionWithPartition getTestExecutionWithPartition(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve test executions for") @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "Partition to retrieve test executions for") @QueryParam("partition") String partition)
			throws StorageException {

		// Unlike the other lookups here, a missing execution is not turned into a 404: the index
		// result is returned as is, null included.
		TestExecutionIndex result = openProjectIndex(TestExecutionIndex.class, determineHistoryOptionExact(commit));

		return result.getTestExecution(partition, uniformPath);
	}

	/** Returns a test executions corresponding implementation path. */
	@GET
	@Path("{testExecution}/implementation")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get test implementation path", description = "Returns a test executions corresponding implementation path.", tags = "Tests")
	@ApiResponse(responseCode = "204", description = "There is no test implementation for the given execution")
	public @Nullable String getTestExecutionImplementation(
			@PathParam("testExecution") @Parameter(description = "The path of the test for which to return the test implementation path.") UniformPath testUniformPath,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit)
			throws StorageException {

		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);
		TestLinksIndex testLinksIndex = openProjectIndex(TestLinksIndex.class, historyAccessOption);

		// Test links are keyed by the string form of the path, not by the UniformPath object.
		TestLinks testLinks = testLinksIndex.getTestLinks(testUniformPath.toString());
		if (testLinks == null) {
			// Only a path with no links at all is a 404; links that carry no implementation fall
			// through and return null, which is the documented 204 case.
			throw new NotFoundException();
		}
		return testLinks.getTestImplementation();
	}

	/** Returns all partitions in which the test execution path lies. */
	@GET
	@Path("{testExecution}/partitions")
	@Operation(summary = "Get test execution partitions", description = "Returns all partitions in which the test execution path exists.", tags = "Tests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Set<String> getTestExecutionPartitions(
			@PathParam("testExecution") @Parameter(description = "The path of the test for which to return the partitions.") UniformPath testUniformPath,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit)
			throws StorageException {

		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);
		TestLinksIndex testLinksIndex = openProjectIndex(TestLinksIndex.class, historyAccessOption);

		TestLinks testLinks = testLinksIndex.getTestLinks(testUniformPath.toString());
		if (testLinks == null) {
			// This is the same links lookup as for the implementation: an unknown path is a 404,
			// otherwise the partitions recorded in its links are returned.
			throw new NotFoundException();
		}
		return testLinks.getPartitions();
	}

	/** Returns the path of the execution unit the given test execution belongs to. */
	@GET
	@Path("{testExecution}/partitions/{partition}/execution-unit")
	@Operation(summary = "Get the execution unit", description = "Returns the path of the execution unit the given test belongs to.", tags = "Tests")
	@ApiResponse(responseCode = "204", description = "The given execution is not part of an execution unit")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public @Nullable String getTestExecutionExecutionUnit(
			@PathParam("testExecution") @Parameter(description = "The path of the test for which to return the execution unit.") UniformPath testUniformPath,
			@PathParam("partition") String partition,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit)
			throws StorageException {

		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);
		// The partition comes from the URL path here, not from a query parameter as in the
		// single-execution lookup.
		TestExecutionIndex testLinksIndex = openProjectIndex(TestExecutionIndex.class, historyAccessOption);

		// A missing execution is reported as not found.
		TestExecutionWithPartition execution = testLinksIndex.getTestExecution(partition, testUniformPath);
		if (execution == null) {
			throw new NotFoundException();
		}
		// A null execution unit is passed through unchanged, and the documented 204 response
		// covers that case.
		return execution.getTestExecution().getExecutionUnit();
	}

	/**
	 * Returns a list of all test execution partitions which are found at the given
	 * commit.
	 */
	@GET
	@Path("partitions")
	@Operation(summary = "Get all test execution partitions", description = "Returns all available test execution partitions of the project that have been uploaded and processed up to the given commit.", tags = "Tests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getAllTestExecutionPartitionsForCommit(
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit,
			@QueryParam("require-testwise-coverage") boolean requireTestwiseCoverage) throws StorageException {

		// The flag picks the source. True lists the partitions of the coverage unit to methods
		// index. False, which is also the value when the parameter is absent because it is a
		// primitive boolean, lists every partition of the test execution index.
		if (requireTestwiseCoverage) {
			CoverageUnitToMethodsMapIndex coverageUnitIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
					determineHistoryOptionExact(commit));
			// Both branches read their index at the same commit; only the index class differs.
			return coverageUnitIndex.getPartitions();
		} else {
			TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class,
					determineHistoryOptionExact(commit));
			return testExecutionIndex.getPartitions();
		}
	}

	/**
	 * Returns a list of all test execution partitions which are found in all
	 * branches and commits.
	 */
	@GET
	@Path("partitions/all")
	@Operation(summary = "Get all test execution partitions", description = "Returns the all available test execution partitions of the project across all branches.", tags = "Tests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getAllTestExecutionPartitionsCrossBranch() throws StorageException {
		// There is no commit parameter here and null is passed as the history option, so the
		// answer is not tied to one commit; the names come from the external analysis partition
		// index's test result list.
		ExternalAnalysisPartitionIndex partitionIndex = openProjectIndex(ExternalAnalysisPartitionIndex.class, null);

		return partitionIndex.getTestResultPartitions();
	}

	/**
	 * Returns the name and last upload timestamp of all partitions which are found
	 * at the given commit.
	 */
	@GET
	@Path("partitions/details")
	@Operation(summary = "Get details (name, last updated) for all test execution partitions", description = "Returns all available test execution partitions and their last updated timestamp; of the project that have been uploaded and processed up to the given commit.", tags = "Tests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<PartitionInfo> getAllTestExecutionPartitionDetails(
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// One history option serves both indexes, so partition names and timestamps describe the
		// same commit.
		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);
		ExternalResultsPartitionLastUpdateIndex lastUpdateIndex = openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);

		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyAccessOption);
		// The partition names are taken from the execution index and handed to the last-update
		// index, which returns a map from partition to last upload timestamp.
		List<String> testExecutionPartitions = testExecutionIndex.getPartitions();

		// Each map entry becomes one PartitionInfo of name and timestamp, and the list follows the
		// map's entry order; a partition without an entry in the map does not appear in the
		// result.
		return lastUpdateIndex.getPartitionToLastUploadTimestampMap(testExecutionPartitions).entrySet().stream()
				.map(entry -> new PartitionInfo(entry.getKey(), entry.getValue())).collect(Collectors.toList());
	}

	/** The contained partition details: name and last updated timestamp. */
	record PartitionInfo(@JsonProperty String name, @JsonProperty long lastUpdated) {
	}
}
