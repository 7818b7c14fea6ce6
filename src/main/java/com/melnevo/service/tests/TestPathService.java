package com.melnevo.service.tests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testimpact.CodeToTestPathsMapIndex;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.index.tests.PartitionAndTestExecutionResult;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestImplementationPathToExecutionPathIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.parameter.ResolveToCodePath;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/code/{uniformPath}/tests")
public class TestPathService extends ApiBase {
	/**
	 * Returns the path of corresponding test implementations for the a given file in an execution.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get test information for a file.", description = "Returns a list of test locations and their execution results for a file.", tags = {
			"Tests" }, responses = {
					@ApiResponse(responseCode = "204", description = "The requested uniformPath does not exist or test case extraction is disabled.") })
	public List<TestPathExecutionWrapper> getTestPathsAndExecResults(
			@PathParam("uniformPath") @Parameter(description = "The path to a file for which we collect test information from.") @ResolveToCodePath UniformPath uniformPath,
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// Documents (non-code paths) get an empty list, not null, so the client gets a 200 with no
		// entries rather than the 204 used when no tests are known.
		if (!uniformPath.isCodePath()) {
			// This is a document and not code.
			return new ArrayList<>();
		}

		// All four indexes are opened with this same history option, so every lookup below reads
		// the same commit and the per-index lists stay consistent.
		HistoryAccessOption historyOption = determineHistoryOptionExact(commit);

		// Code Path --> Applicable Test Paths
		CodeToTestPathsMapIndex codeToTestPathsMapIndex = openProjectIndex(CodeToTestPathsMapIndex.class,
				historyOption);

		// Null, not an empty set, means the index holds nothing for this path; returning null here
		// maps to the documented 204 response.
		Set<String> testImplementationPaths = codeToTestPathsMapIndex.getTestPaths(uniformPath.toString());
		if (testImplementationPaths == null) {
			// cannot determine any tests
			return null;
		}
		// Copied into a list because the following index calls take lists and are matched to it by
		// position, so this order must stay fixed for the rest of the method.
		List<String> testImplementationPathsList = new ArrayList<>(testImplementationPaths);

		// Test Paths -> Test Implementations
		TestImplementationIndex testImplementationIndex = openProjectIndex(TestImplementationIndex.class,
				historyOption);

		List<TestImplementation> testImplementationForUniformPaths = testImplementationIndex
				.getTestImplementations(testImplementationPathsList);

		// Pairs each test path with the implementation at the same index; this relies on
		// getTestImplementations returning one entry per requested path, in request order.
		Map<String, TestImplementation> pathToImplementationsMap = CollectionUtils.zipAsMap(
				testImplementationPathsList, testImplementationForUniformPaths);

		// Test Paths -> Execution Paths

		TestImplementationPathToExecutionPathIndex implementationToExecutionIndex = openProjectIndex(
				TestImplementationPathToExecutionPathIndex.class, historyOption);

		// One set per implementation path, aligned by index with testImplementationPathsList;
		// calculateTestPathsAndExecResults reads it with the same loop counter.
		List<HashSet<String>> executionPaths = implementationToExecutionIndex
				.getExecutionPathsForImplementationPaths(testImplementationPathsList);

		// Execution Paths -> Execution Results

		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyOption);

		SetMap<String, PartitionAndTestExecutionResult> pathToExecResultMap = testExecutionIndex
				.getTestExecutionsFromAllPartitions(executionPaths);

		// The path list, the execution-path list and the map are all passed so the helper can walk
		// them in step by index.
		return calculateTestPathsAndExecResults(testImplementationPathsList, executionPaths, pathToImplementationsMap,
				pathToExecResultMap);
	}

	/**
	 * Zips the test paths and test execution result into a wrapper object to send to the client.
	 *
	 * @param testImplementationPaths    list of test implementation paths as strings
	 * @param executionPaths             list of hash sets of test execution paths as strings
	 * @param pathToImplementationsMap   map with implementation path as key and test implementation as value
	 * @param pathToExecResultMap        map with execution path as key and PartitionAndTestExecutionResult as value
	 * @return                           a list with test implementation, their position and their sorted execution state
	 */
	private static List<TestPathExecutionWrapper> calculateTestPathsAndExecResults(List<String> testImplementationPaths,
			List<HashSet<String>> executionPaths, Map<String, TestImplementation> pathToImplementationsMap,
			SetMap<String, PartitionAndTestExecutionResult> pathToExecResultMap) {
		// Holds at most one entry per distinct start line, in the order the test paths were
		// listed.
		List<TestPathExecutionWrapper> result = new ArrayList<>();

		// Tracks start lines already emitted, so several test paths that start on the same line
		// appear once.
		Set<Integer> usedLinesHashSet = new HashSet<>();

		for (int i = 0; i < testImplementationPaths.size(); i++) {
			String testImplementation = testImplementationPaths.get(i);
			// Assumes every listed path has an implementation in the map; a missing one would
			// throw a NullPointerException here.
			TextRegionLocation location = pathToImplementationsMap.get(testImplementation).getLocation();
			// Shifted by one from the raw line, for example raw line 12 becomes 11, so the value
			// sent to the client is zero-based.
			int startLine = location.getRawStartLine() - 1;

			// Only the first path seen at a line is kept; the execution results of later paths at
			// that line are dropped, not merged.
			if (usedLinesHashSet.contains(startLine)) {
				// aggregate equal implementation locations
				continue;
			}

			usedLinesHashSet.add(startLine);

			List<PartitionAndTestExecutionResult> executionResults = new ArrayList<>();

			HashSet<String> testExecutionPaths = executionPaths.get(i);
			// A null set means no execution paths are known, and the entry is still added with an
			// empty result list.
			if (testExecutionPaths != null) {
				for (String executionPath : testExecutionPaths) {
					executionResults.addAll(pathToExecResultMap.getCollectionOrEmpty(executionPath));
				}
			}
			// Sorted by descending ordinal of the execution result, so values declared later in
			// the enum come first.
			executionResults.sort(
					Comparator.comparing(executionResult -> executionResult.result().ordinal(), Comparator.reverseOrder()));

			result.add(new TestPathExecutionWrapper(testImplementation, executionResults, startLine));
		}

		return result;
	}

	/**
	 * Wraps the test path, its line in the file-view and its sorted and grouped execution states. For a serializable
	 * data transfer over the API.
	 */
	public static final class TestPathExecutionWrapper {

		private static final String PATH_TO_TEST_PROPERTY = "testPath";
		private static final String LINE_PROPERTY = "startLine";

		/** The path of the test implementation. */
		@JsonProperty
		private final String testPath;

		/**
		 * Serialized under the field name, since no explicit property name is given here or in the
		 * constructor.
		 */
		@JsonProperty
		private final List<PartitionAndTestExecutionResult> testExecutionResults;

		@JsonProperty
		private final int startLine;

		/** Constructor. */
		@JsonCreator
		private TestPathExecutionWrapper(@JsonProperty(PATH_TO_TEST_PROPERTY) String path,
										 @JsonProperty List<PartitionAndTestExecutionResult> testExecutionResults,
										 @JsonProperty(LINE_PROPERTY) int line) {
			this.testExecutionResults = testExecutionResults;
			this.testPath = path;
			this.startLine = line;
		}

		/**
		 * Returns the line in the file-view for the test path.
		 */
		public int getStartLine() {
			return this.startLine;
		}

		public String getTestPath() {
			return this.testPath;
		}
	}
}
