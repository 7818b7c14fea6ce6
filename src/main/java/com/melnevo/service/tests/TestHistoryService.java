/*
 * Builds the recent execution history of one test in one partition by walking backwards through
 * commits. Starting at the requested commit, it reads the test execution index at each commit and
 * queues the predecessor commits recorded by the execution found. It stops after twenty distinct
 * executions or when nothing is left to visit. The result is sorted by commit in descending order
 * and wrapped with the start commit and a count per result value.
 */
package com.melnevo.service.tests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/test-executions/{testExecution}/history")
public class TestHistoryService extends ApiBase {

	/**
	 * The loop checks this cap before each visit and adds at most one entry per visit, so the
	 * history never exceeds twenty entries.
	 */
	private static final int MAXIMUM_NUMBER_OF_ENTRIES_TO_RETURN = 20;

	/**
	 * Returns a test history for a given test and the given commit.
	 */
	@GET
	@Operation(summary = "Get test history", description = "Retrieves the history of executions of a specific test.", tags = "Tests", responses = {
			@ApiResponse(responseCode = "404", description = "Could not find test executions for given parameters.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestHistoryWrapper getTestHistory(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor unresolvedCommitDescriptor,
			@Parameter(description = "Uniform path to retrieve test history for") @PathParam("testExecution") UniformPath uniformPath,
			@Parameter(description = "Partition to retrieve test history for") @QueryParam("partition") String partition)
			throws StorageException {

		// A path that is not a test execution is rejected with 400 before any commit is resolved
		// or any index is opened.
		if (!uniformPath.isTestExecutionPath()) {
			throw new BadRequestException("The given path is not a test execution.");
		}

		// The resolved commit both seeds the walk and is returned as endCommit.
		CommitDescriptor commit = resolveExact(unresolvedCommitDescriptor);

		List<TestExecutionWithPartition> result = new ArrayList<>();

		// The queue polls commits in reverse natural order (newest first), so the walk follows that
		// ordering rather than discovery order.
		PriorityQueue<CommitDescriptor> commitsForTest = new PriorityQueue<>(Comparator.reverseOrder());
		// Holds every commit already polled; predecessors are queued only if they are not in this
		// set, so a commit queued twice before its first poll is still read twice.
		Set<CommitDescriptor> processedCommits = new HashSet<>();
		commitsForTest.add(commit);

		while (!commitsForTest.isEmpty() && result.size() < MAXIMUM_NUMBER_OF_ENTRIES_TO_RETURN) {
			CommitDescriptor currentCommit = commitsForTest.poll();
			processedCommits.add(currentCommit);
			TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class,
					HistoryAccessOption.readCommit(currentCommit));
			TestExecutionWithPartition testExecutionInfo = testExecutionIndex.getTestExecution(partition, uniformPath);
			if (testExecutionInfo == null) {
				// A commit without an execution for this test adds nothing, and its predecessors
				// are never queued, so the walk does not continue past it along that path.
				continue;
			}
			commitsForTest.addAll(CollectionUtils.differenceSet(testExecutionInfo.getPredecessorCommits(),
					processedCommits));
			// Entries equal to one already collected are skipped, which also covers a commit that
			// was read twice.
			if (!result.contains(testExecutionInfo)) {
				result.add(testExecutionInfo);
			}
		}

		if (result.isEmpty()) {
			throw new NotFoundException("No test execution found for the given parameters.");
		}

		// Poll order follows the commits visited, not the commit each execution records, so the
		// list is re-sorted by that recorded commit in descending order.
		result.sort(Comparator.comparing(TestExecutionWithPartition::getCommit).reversed());

		return new TestHistoryWrapper(result, commit);
	}

	/** Wrapper class for test history. */
	private static class TestHistoryWrapper {

		/** Maps result category to number of occurrences. */
		@JsonProperty
		private final CounterSet<ETestExecutionResult> testResultSummary = new CounterSet<>();

		/** Test history. */
		@JsonProperty
		private final List<TestExecutionWithPartition> testHistory;

		/** The commit from which the test history was explored backwards. */
		@JsonProperty
		private final CommitDescriptor endCommit;

		private TestHistoryWrapper(List<TestExecutionWithPartition> testHistory, CommitDescriptor endCommit) {
			this.testHistory = testHistory;
			this.endCommit = endCommit;
			// Every result value is first incremented by zero, so the summary is seeded with all
			// values of the enum rather than only those seen; with three executions of one result,
			// that value ends at 3.
			testResultSummary.incAll(Arrays.asList(ETestExecutionResult.values()), 0);
			for (TestExecutionWithPartition testExecution : testHistory) {
				testResultSummary.inc(testExecution.getTestExecution().getResult());
			}
		}
	}
}
