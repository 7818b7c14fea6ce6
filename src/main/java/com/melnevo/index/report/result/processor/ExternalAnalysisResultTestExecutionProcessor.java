package com.melnevo.index.report.result.processor;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.index.external.result.ExternalAnalysisResultTestExecution;
import com.melnevo.index.issue_reference.CodeToReferenceMappingSynchronizerBase;
import com.melnevo.index.requirements_tracing.index.SpecItemDescriber;
import com.melnevo.index.requirements_tracing.index.SpecItemUnmanagedKeysHistoryIndex;
import com.melnevo.index.tests.SpecItemTestReferenceIndex;
import com.melnevo.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/**
 * Processes test executions from {@link ExternalAnalysisResultTestExecution} and
 * persists them in the {@link TestExecutionIndex}.
 */
public class ExternalAnalysisResultTestExecutionProcessor
		extends ExternalAnalysisResultProcessorBase<ExternalAnalysisResultTestExecution> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The test executions index from the previous revision.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TestExecutionIndex previousTestExecutionIndex;

	/**
	 * The test executions index from the current revision.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionIndex testExecutionIndex;

	/**
	 * The index associating spec items from requirement connectors with tests. We store an association here if a
	 * test execution references a spec item.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemTestReferenceIndex specItemTestReferenceIndex;

	/** Holds the number of referencing tests per spec item ({@link SpecItemDescriber#TEST_REFERENCES_KEY}). */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemUnmanagedKeysHistoryIndex specItemUnmanagedKeysIndex;

	/**
	 * The project meta index, providing the project configuration.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	/**
	 * Test executions extracted from the reports, by partition and uniform path.
	 */
	private final Map<String, Map<String, TestExecution>> newTestExecutions = new HashMap<>();

	/**
	 * Paths where test execution data was merged.
	 */
	private final Set<UniformPath> mergedTestExecutionPaths = new HashSet<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isTestExecutionPath();
	}

	@Override
	public Class<ExternalAnalysisResultTestExecution> getResultClass() {
		return ExternalAnalysisResultTestExecution.class;
	}

	@Override
	public boolean isPartOfPartialReport(String partition, ExternalAnalysisResultTestExecution result) {
		return result.isPartOfPartialReport();
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
						   ExternalAnalysisResultTestExecution analysisResult, CommitDescriptor resultsCommit,
						   CommitDescriptor resultsForCommit, BasicTokenElementInfo element) {
		Map<String, TestExecution> executionsByPath = newTestExecutions.computeIfAbsent(partition,
				s -> new HashMap<>());
		// The execution is copied with the uniform path under which it is stored, so the stored
		// execution and its map key carry the same path.
		TestExecution testExecution = analysisResult.getData().copyWithUniformPath(uniformPath);
		String uniformPathString = uniformPath.toString();
		// A second result for the same partition and path is recorded before merging, so persist
		// can log which tests came from more than one report.
		if (executionsByPath.containsKey(uniformPathString)) {
			mergedTestExecutionPaths.add(uniformPath);
		}
		// Several test executions with identical uniform paths are merged into the best result with the longest
		// duration.
		executionsByPath.merge(uniformPathString, testExecution, TestExecution::mergeWithBestResult);
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// The debug message is built lazily through a supplier, so sorting and joining the merged
		// paths only happens when debug logging is enabled.
		if (!mergedTestExecutionPaths.isEmpty()) {
			LOGGER.debug(
					"Got test executions from more than one report for the following tests. As only one test execution can be stored per test and commit (see TS-30425), they were merged into the best result with the longest duration: {}",
					() -> mergedTestExecutionPaths.stream().sorted().map(UniformPath::toString)
							.collect(Collectors.joining("\n- ", "- ", "")));
		}

		// With no extracted executions there is nothing to store, and neither index is touched,
		// not even by the purge.
		if (newTestExecutions.isEmpty()) {
			return;
		}

		List<PartitionAndPath> updatedPartitionAndPaths = getUpdatedPartitionAndPaths();
		// The previous executions must be read before the purge below, otherwise purging other
		// branches from these partitions could hide the commits that earlier reports came from.
		List<TestExecutionWithPartition> previousTestExecutions = previousTestExecutionIndex
				.getTestExecutionsForPartitionAndPaths(updatedPartitionAndPaths);

		// Only partitions that received new executions in this commit are purged; partitions
		// without new data keep what they already hold.
		deleteDataInPartitionsWithoutPreviousReports(commit);

		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectMetaIndex);
		Map<String, Pattern> connectorSpecItemIdPatterns = getConnectorSpecItemIdPatterns(projectConfiguration);

		PairList<PartitionAndPath, TestExecutionWithPartition> testExecutionsWithPartition = new PairList<>();
		Map<MelnevoIssueId, Set<PartitionAndPath>> verifiedTestsBySpecItem = new HashMap<>();
		for (int i = 0; i < updatedPartitionAndPaths.size(); i++) {
			List<CommitDescriptor> previousReportCommits = Collections.emptyList();
			// previousTestExecutions is aligned index by index with updatedPartitionAndPaths, so a
			// null entry means this test had no stored execution in the previous revision and it
			// gets no previous report commits.
			if (previousTestExecutions.get(i) != null) { // If there was a test execution for this partition and path before
				previousReportCommits = Collections.singletonList(previousTestExecutions.get(i).getCommit());
			}
			PartitionAndPath partitionAndPath = updatedPartitionAndPaths.get(i);
			TestExecution testExecution = newTestExecutions.get(partitionAndPath.getPartition())
					.get(partitionAndPath.getUniformPath());
			TestExecutionWithPartition executionWithPartition = new TestExecutionWithPartition(testExecution,
					partitionAndPath.getPartition(), commit, previousReportCommits);
			testExecutionsWithPartition.add(partitionAndPath, executionWithPartition);
			// A failure to resolve spec items is only logged for that test, so its execution is
			// still stored and the loop continues with the remaining tests.
			try {
				addAssociatedSpecItems(partitionAndPath, executionWithPartition, verifiedTestsBySpecItem,
						connectorSpecItemIdPatterns, projectConfiguration);
			} catch (SolmeRioException e) {
				LOGGER.error("Error associating spec items: " + e, e);
			}
		}
		// Both indexes are written once after the loop, from the full set of executions and spec
		// item references collected for this commit.
		testExecutionIndex.setTestExecutions(testExecutionsWithPartition);
		specItemUnmanagedKeysIndex.setValueForSpecItems(SpecItemDescriber.TEST_REFERENCES_KEY,
				specItemTestReferenceIndex.setTestReferences(verifiedTestsBySpecItem));
	}

	/**
	 * The result has one entry per partition and uniform path pair, and its order is the order
	 * used to look up previous executions and to build the stored list.
	 */
	private List<PartitionAndPath> getUpdatedPartitionAndPaths() {
		return newTestExecutions.entrySet().stream()
				.flatMap(partitionAndExecutions -> partitionAndExecutions.getValue().keySet().stream()
						.map(uniformPath -> new PartitionAndPath(partitionAndExecutions.getKey(), uniformPath)))
				.toList();
	}

	/**
	 * Purges data from other branches in the partitions that received new test executions.
	 */
	private void deleteDataInPartitionsWithoutPreviousReports(CommitDescriptor commit) throws StorageException {
		testExecutionIndex.purgeFromOtherBranches(newTestExecutions.keySet(), commit.getBranchName());
	}

	private static @NonNull Map<String, Pattern> getConnectorSpecItemIdPatterns(ProjectConfiguration projectConfiguration) {
		Map<String, Pattern> connectorToSpecItemIdPattern = new HashMap<>();
		// Without a project configuration no patterns are returned, so only ids that are already
		// valid internal ids could match; retrieveInternalSpecItemIds still throws in that case.
		if (projectConfiguration == null) {
			return connectorToSpecItemIdPattern;
		}
		List<ConnectorConfiguration> connectorConfigurations = projectConfiguration.getConnectors();
		for (ConnectorConfiguration connector : connectorConfigurations) {
			String pattern = connector.getOptionValue("Specification item ID pattern");
			// Connectors without a specification item ID pattern cannot map external ids and are
			// left out.
			if (pattern == null) {
				continue;
			}
			// Each connector's pattern is compiled once per persist call and reused for every
			// associated spec item.
			connectorToSpecItemIdPattern.put(connector.getIdentifier(), Pattern.compile(pattern));
		}
		return connectorToSpecItemIdPattern;
	}

	/**
	 * Creates the references from the test referenced by the given {@link PartitionAndPath} to the specification
	 * items associated with its test execution.
	 */
	private static void addAssociatedSpecItems(PartitionAndPath partitionAndPath,
											   TestExecutionWithPartition executionWithPartition,
											   Map<MelnevoIssueId, Set<PartitionAndPath>> verifiedTestsBySpecItem,
											   Map<String, Pattern> connectorToSpecItemIdPattern,
											   ProjectConfiguration projectConfiguration) throws SolmeRioException {
		List<String> associatedSpecItems = executionWithPartition.getTestExecution().getAssociatedSpecItems();
		// A test execution without associated spec items adds no references.
		if (associatedSpecItems == null) {
			return;
		}

		for (String specItem : associatedSpecItems) {
			for (MelnevoIssueId specItemId : retrieveInternalSpecItemIds(specItem, connectorToSpecItemIdPattern, projectConfiguration)) {
				// A set per spec item keeps a test from being recorded twice when several of its
				// external ids resolve to the same internal id.
				verifiedTestsBySpecItem.computeIfAbsent(specItemId, ignored -> new HashSet<>())
						.add(partitionAndPath);
			}
		}
	}

	/**
	 * Processes an external specification ID and returns the matching internal spec item ids.
	 */
	@VisibleForTesting
	public static @NonNull Set<MelnevoIssueId> retrieveInternalSpecItemIds(String externalId,
																			 Map<String, Pattern> connectorToSpecItemIdPattern,
																			 ProjectConfiguration projectConfiguration) throws SolmeRioException {
		// A missing configuration is reported as an error here rather than as an empty result,
		// because connector existence cannot be checked without it.
		if (projectConfiguration == null) {
			throw new IllegalStateException(
					"Test Execution report upload: No project configuration found when trying to retrieve the requirements connector(s)");
		}

		// If the external id already is a valid internal id, it is used directly.
		if (isValidInternalId(externalId)) {
			// A well-formed internal id whose connector is not configured resolves to no spec item
			// at all, and the patterns are not tried for it.
			if (connectorExists(externalId, projectConfiguration)) {
				return Set.of(MelnevoIssueId.fromInternalId(externalId));
			} else {
				return Set.of();
			}
		}

		// Otherwise, match the id against each connector's specification item pattern and collect all matches.
		Set<MelnevoIssueId> specItemIds = new HashSet<>();
		for (Map.Entry<String, Pattern> entry : connectorToSpecItemIdPattern.entrySet()) {
			String connectorId = entry.getKey();
			// One external id can match several connectors and several groups in one pattern, so a
			// single spec item entry may yield more than one internal id.
			for (String specItemIdMatch : CodeToReferenceMappingSynchronizerBase.getGroupMatches(entry.getValue().matcher(externalId)).keySet()) {
				MelnevoIssueId internalId = new MelnevoIssueId(connectorId, specItemIdMatch);

				// if we matched to an internal id with an existing requirement connector
				if (isValidInternalId(internalId.getInternalId()) && connectorExists(internalId.getInternalId(), projectConfiguration)) {
					specItemIds.add(internalId);
				}
			}
		}
		return specItemIds;
	}

	private static boolean isValidInternalId(String internalId) {
		return MelnevoIssueId.isValidInternalId(internalId);
	}

	private static boolean connectorExists(String internalId, ProjectConfiguration projectConfiguration) {
		String connectorId = MelnevoIssueId.fromInternalId(internalId).getConnectorId();
		return projectConfiguration.getConnectors().stream()
				.anyMatch(connector -> connector.getIdentifier().equals(connectorId));
	}

	@TestOnly
	Map<String, TestExecution> getExtractedTestExecutions(String partition) {
		return newTestExecutions.getOrDefault(partition, Map.of());
	}

	@Override
	public void processDeleted(List<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// Deleted paths are removed from both indexes so that no spec item keeps pointing at a
		// test whose execution is gone, and the spec items' test counts follow as in persist.
		testExecutionIndex.removeTestExecutions(deletedPartitionAndPaths);
		specItemUnmanagedKeysIndex.setValueForSpecItems(SpecItemDescriber.TEST_REFERENCES_KEY,
				specItemTestReferenceIndex.removeTestReferences(deletedPartitionAndPaths));
	}

	@Override
	public void reset() {
		// Both collections collect data for a single commit and must be emptied between commits,
		// or executions and merge notices would carry over into the next persist.
		newTestExecutions.clear();
		mergedTestExecutionPaths.clear();
	}

}
