/*
 * Rebuilds the stored history of each test whose links or executions changed, pairing its name and
 * code location with its executions, and drops the history of tests whose links were deleted.
 * execute unions the keys from the two deltas and hands them to parallel batches, each of which
 * loads links, discards missing ones, loads implementations and executions, and stores the
 * resulting entries under the scheduling commit's timestamp. Several lookups pair results with
 * request keys by position, so each index read must return one result per key in request order.
 * Deletions run only after every batch has been stored.
 */
package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionIndexDelta;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.TestHistoryIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Synchronizes the test history, i.e. per test: test results, test implementation, on disk.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestHistorySynchronizer extends ChangeProcessorAnalysisStep {

    /**
     * Batch size used when the system property com.melnevo.test-history-synchronizer.batch-size is
     * not set.
     */
    private static final int SYNCHRONIZER_BATCH_SIZE_DEFAULT = 1000;

    private static final Logger LOGGER = LogManager.getLogger();

    /** Marker for verbose fault analysis logging. */
    /* package */ static final Marker TS33927_LOG_MARKER = MarkerManager.getMarker("TS-33927");

    /**
     * Appended to the missing-execution error so that it tells how to enable tracing for the
     * fault-analysis marker.
     */
    private static final String OUT_OF_SYNC_REPORTING_HINT =
            "Please enable trace logging for the Log4j marker \"{}\" as described in https://logging" +
                    ".apache.org/log4j/2.x/manual/filters.html (Section MarkerFilter) and report this as a bug, " +
                    "including the trace logs.";

    /**
     * Keys added, changed or deleted in the test links index since the last run; they decide which
     * tests are rebuilt or removed.
     */
    @DeltaSource(TestLinksIndex.class)
    private TestLinksIndexDelta keyDeltaTestLinks;

    /**
     * Only the uniform paths of added or changed executions are used, so a change in any partition
     * rebuilds the whole test entry.
     */
    @DeltaSource(TestExecutionIndex.class)
    private TestExecutionIndexDelta keyDeltaTestExecutions;

    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private TestLinksIndex testLinksIndex;

    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private TestImplementationIndex testImplementationIndex;

    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private TestExecutionIndex testExecutionIndex;

    /**
     * The only index this step writes; the other three are read to assemble the entries.
     */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private TestHistoryIndex testExecutionHistoryIndex;

    public void execute() throws StorageException, ExecutionException {

        LOGGER.trace(TS33927_LOG_MARKER, () -> "Test execution added/changed keys: " +
                keyDeltaTestExecutions.getAddedOrChangedPartitionsAndPaths());
        LOGGER.trace(TS33927_LOG_MARKER, () -> "Test execution deleted keys: " +
                keyDeltaTestExecutions.getDeletedPartitionsAndPaths());
        LOGGER.trace(TS33927_LOG_MARKER, () -> "Test links added/changed keys: " +
                keyDeltaTestLinks.getAddedOrChangedKeysAsStrings());
        LOGGER.trace(TS33927_LOG_MARKER, () -> "Test links deleted keys: " +
                keyDeltaTestLinks.getDeletedKeysAsStrings());

        // Test link keys and execution paths are both plain uniform path strings, so they can be
        // merged into one key set.
        List<String> addedOrChangedTestLinks = keyDeltaTestLinks.getAddedOrChangedKeysAsStrings();
        Set<String> addedOrChangedTestExecutions = CollectionUtils.mapToSet(keyDeltaTestExecutions.getAddedOrChangedPartitionsAndPaths(), PartitionAndPath::getUniformPath);

        // The union makes a test whose links and executions both changed get processed once; for
        // example links {x, y} and executions {y, z} yield three keys.
        List<String> testLinksToRetrieve = new ArrayList<>(CollectionUtils.unionSet(addedOrChangedTestLinks,
                addedOrChangedTestExecutions));

        // Each batch is stored independently, so entries from finished batches are kept even if a
        // later batch fails.
        executeInParallelBatches(testLinksToRetrieve, (List<String> links) -> processTestLinks(links),
                Integer.getInteger("com.melnevo.test-history-synchronizer.batch-size",
                        SYNCHRONIZER_BATCH_SIZE_DEFAULT));

        // Removal uses the same timestamp as the stores, so deleted tests end at the commit that
        // removed their links.
        testExecutionHistoryIndex.removeByIds(keyDeltaTestLinks.getDeletedKeysAsStrings(), getSchedulingCommit().getTimestamp());
    }

    /** Processes a list of test link keys by loading test links, execution history, and updating the test execution history index. */
    private void processTestLinks(List<String> testLinksToRetrieve) throws StorageException {
        // The result is aligned with the requested keys, with null marking a key that has no
        // stored links.
        List<@Nullable TestLinks> retrievedTestLinks = testLinksIndex.getTestLinks(testLinksToRetrieve, false);

        LOGGER.trace(TS33927_LOG_MARKER, () -> "Test links list: " + retrievedTestLinks);

        // From here on every pair holds non-null links, so the loaders below need no null checks
        // on them.
        PairList<String, @NonNull TestLinks> existingTestLinks =
                discardMissingTestLinks(testLinksToRetrieve, retrievedTestLinks);

        // Implementations are fetched once per batch and then looked up by path while building
        // entries.
        Map<String, TestImplementation> testImplementationMap = loadTestImplementations(existingTestLinks.getSecondList());
        Map<String, List<TestExecutionWithPartition>> testExecutionPathToResults = loadTestExecutions(existingTestLinks);

        List<TestHistoryEntry> testsEntries = new ArrayList<>(existingTestLinks.size());
        for (int i = 0; i < existingTestLinks.size(); i++) {
            String changedTestPath = existingTestLinks.getFirst(i);
            // If no executions exist, an empty list is used
            List<TestExecutionWithPartition> executions = testExecutionPathToResults.getOrDefault(changedTestPath, List.of());
            testsEntries.add(buildTestHistoryEntry(testImplementationMap, changedTestPath, existingTestLinks.getSecond(i),
                    executions));
        }

        // All entries of a batch are written in a single call, stamped with the scheduling
        // commit's time.
        testExecutionHistoryIndex.store(getSchedulingCommit().getTimestamp(), testsEntries);
    }

    /** Discards test link paths for which no test link entry was found, logging errors for the missing entries. */
    private static PairList<String, @NonNull TestLinks> discardMissingTestLinks(List<String> testLinksToRetrieve, List<@Nullable TestLinks> retrievedTestLinks) {
        PairList<String, @NonNull TestLinks> existingTestLinks = new PairList<>(testLinksToRetrieve.size());
        // Walks both lists in step, which is why the lookup above must return one result per key
        // in order.
        CollectionUtils.forEach(testLinksToRetrieve, retrievedTestLinks, (testLinkPath, testLinks) -> {
            if (testLinks == null) {
                LOGGER.error("Did not find a TestLinks entry for path \"{}\". " +
                        "This should not happen and means that the TestLinksIndex delta and the " +
                        "TestLinksIndex are out of sync. " +
                        "We're ignoring the missing entry here to prevent the " +
                        "TestHistorySynchronizer from crashing. ", testLinkPath);
                return;
            }
            existingTestLinks.add(testLinkPath, testLinks);
        });
        return existingTestLinks;
    }

    /** Builds a TestHistoryEntry from the test name, code location, and execution history for a single test. */
    private static @NonNull TestHistoryEntry buildTestHistoryEntry(Map<String, TestImplementation> testImplementationMap, String changedTestPath, TestLinks testLinks, List<TestExecutionWithPartition> executions) {
        // Stays null when the links name no implementation, so such entries carry no code
        // location.
        String codeLocation = null;
        String testName;

        if (testLinks.getTestImplementation() != null) {
            TestImplementation testImplementation = testImplementationMap.get(testLinks.getTestImplementation());
            codeLocation = testImplementation.getLocation().getUniformPath();
            // Only keys that are themselves test implementation paths take the implementation's
            // name; coverage unit paths are turned into a name from the path even when an
            // implementation is linked.
            if (changedTestPath.startsWith(UniformPath.EType.TEST_IMPLEMENTATION.getPrefix())) {
                testName = testImplementation.getName();
            } else {
                testName = TestUniformPathUtils.convertCoverageUnitPathToTestName(changedTestPath);
            }
        } else {
            testName = TestUniformPathUtils.convertCoverageUnitPathToTestName(changedTestPath);
        }

        return new TestHistoryEntry(changedTestPath, testName, codeLocation, executions);
    }

    private @NonNull Map<String, TestImplementation> loadTestImplementations(List<TestLinks> testLinksList) throws StorageException {
        // distinct avoids reading the same implementation twice when several tests share it.
        List<String> uniformPaths = testLinksList.stream()
                .map(TestLinks::getTestImplementation)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        List<TestImplementation> testImplementations = testImplementationIndex.getTestImplementations(uniformPaths);
        // Pairs each path with the implementation at the same position of the result list.
        return CollectionUtils.zipAsMap(uniformPaths, testImplementations);
    }

    private Map<String, List<TestExecutionWithPartition>> loadTestExecutions(PairList<String, TestLinks> addedOrChangedTestLinks) throws StorageException {
        List<PartitionAndPath> relevantTestExecutionPartitionAndPaths = new ArrayList<>();

        addedOrChangedTestLinks.forEach((testLinkPath, testLinks) -> {
            // One lookup key per partition, so a test at path p recorded in partitions a and b
            // yields keys (a, p) and (b, p).
            for (String partition : testLinks.getPartitions()) {
                relevantTestExecutionPartitionAndPaths.add(new PartitionAndPath(partition, testLinkPath));
            }
        });

        List<TestExecutionWithPartition> testExecutionsForUniformPathsAndPartitions = testExecutionIndex.getTestExecutionsForPartitionAndPaths(relevantTestExecutionPartitionAndPaths);

        // Tracks the position in the result list, which equals the position of the requested key,
        // so the error names the exact missing partition and path.
        int i = 0;
        List<Integer> indexesToRemove = new ArrayList<>();
        for (TestExecutionWithPartition execution : testExecutionsForUniformPathsAndPartitions) {
            if (execution == null) {
                LOGGER.error(
                        "Did not find a test execution for path and partition \"{}\". " +
                                "This should not happen and means that the TestLinksIndex " +
                                "and the TestExecutionIndex are out of sync. " +
                                "We're ignoring the missing test execution here to prevent the " +
                                "TestHistorySynchronizer from crashing. " + OUT_OF_SYNC_REPORTING_HINT,
                        relevantTestExecutionPartitionAndPaths.get(i),
                        TS33927_LOG_MARKER);
                indexesToRemove.add(i);
            }
            i += 1;
        }

        // Remove from the back so that earlier removals do not shift the remaining indexes
        Collections.reverse(indexesToRemove);
        // The int cast selects remove by position; an Integer argument would call remove by object
        // and delete nothing. With nulls at positions 1 and 3 of five results, removing 3 then 1
        // keeps the originals at 0, 2 and 4.
        indexesToRemove.forEach(index -> testExecutionsForUniformPathsAndPartitions.remove((int) index));

        // Groups the partition-specific executions by test path; tests with no surviving execution
        // are absent from the map, which is why the caller falls back to an empty list.
        return testExecutionsForUniformPathsAndPartitions.stream()
                .collect(Collectors.groupingBy(t -> t.getTestExecution().getUniformPath()));
    }
}
