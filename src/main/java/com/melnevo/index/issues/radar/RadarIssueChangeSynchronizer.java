package com.melnevo.index.issues.radar;

import com.google.common.collect.Lists;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IWorkItemChangeSynchronizerStrategy;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.WorkItemChangeSynchronizerBase;
import com.melnevo.index.issues.cleanup.OnceEveryDayCleanupStrategy;
import com.melnevo.index.issues.cleanup.WorkItemCleaner;
import com.melnevo.index.issues.radar.client.RadarClient;
import com.melnevo.index.issues.radar.model.RadarProblem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Tool work item change synchronizer for Radar. Takes the specific Radar query ID selected by the user and imports all
 * work items matching that query.
 * <p>
 * The history of each problem is simulated from its current state:
 * <ol>
 *     <li>We find updated problem IDs. On initial sync, this constitutes all IDs from the target query. On subsequent
 *     runs, this constitutes the IDs of only problems modified after the last synchronization.</li>
 *     <li>We fetch the problems based on the problem IDs. For each problem fetched, we simulate its problem history.
 *     For new problems, the problem history begins from the history start timestamp. For updated problems, the
 *     problem history begins from the sync start timestamp + 1.</li>
 * </ol>
 *
 * <h2>Performance and Batching</h2>
 * <p>
 * The problem IDs are processed in batches. The ID list is partitioned into chunks, and for each chunk, problems are
 * fetched and processed sequentially. Melnevo issues are then fetched and updated for the problems in that chunk.
 */
public class RadarIssueChangeSynchronizer extends WorkItemChangeSynchronizerBase<MelnevoIssue> {

	/** Parameter name mapping for the Radar query ID extracted from the connector configuration. */
	public static final String RADAR_QUERY_ID_PARAMETER_NAME = "radarQueryId";

	/** Parameter name mapping Apple A3 option selected in the connector configuration. */
	public static final String A3_OPTION_SELECTOR_PARAMETER = "a3-option-identifier";

	/** Number of problems to process at a time. */
	private static final int PROBLEM_PROCESSING_BATCH_SIZE = 1000;

	private static final Logger LOGGER = LogManager.getLogger();

	/** Defines the cleanup strategy to be executed after importing issue updates. */
	@StepParameterObject
	private final OnceEveryDayCleanupStrategy cleanupStrategy = new OnceEveryDayCleanupStrategy();

	/**
	 * Optional here; the connector's validate normally ensures it is set and numeric.
	 */
	@StepParameter(value = RADAR_QUERY_ID_PARAMETER_NAME, optional = true)
	private String radarQueryId;

	@StepParameter(A3_OPTION_SELECTOR_PARAMETER)
	private String appleA3MultiOptionIdentifier;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private AccessTokenIndex accessTokenIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	@StepParameterObject
	private final IWorkItemChangeSynchronizerStrategy.Issues changeSynchronizerStrategy =
			new IWorkItemChangeSynchronizerStrategy.Issues();

	/**
	 * Set in init; used for all Radar calls afterwards.
	 */
	private RadarClient client;

	/**
	 * @param isNewProblem whether the problem has not been imported before.
	 * @param startTimestamp the history start timestamp used for new problems.
	 * @param syncStartTimestamp the timestamp from which this synchronization fetches modified problems.
	 * @return the timestamp from which historical changes for a problem should be simulated.
	 */
	private static long chooseHistoryStartTimestampForProblem(boolean isNewProblem, long startTimestamp,
			long syncStartTimestamp) {
		// Existing problems restart after the sync start so history already stored is not
		// simulated again.
		if (isNewProblem) {
			// For a new problem, we must start the history from the beginning.
			return startTimestamp;
		} else {
			// For an existing problem, the history only needs to be simulated after the sync start.
			return syncStartTimestamp + 1;
		}
	}

	@Override
	protected IWorkItemChangeSynchronizerStrategy<MelnevoIssue> getStrategy() {
		return changeSynchronizerStrategy;
	}

	@Override
	protected void init() throws BugTrackerException {
		try {
			this.client = RadarClient.create(accessTokenIndex, serverOptionIndex, appleA3MultiOptionIdentifier);
		} catch (StorageException e) {
			throw new BugTrackerException("Could not initialize Radar A3.", e);
		}
	}

	/**
	 * Left empty on purpose; no fields are read from an external account for Radar.
	 */
	@Override
	protected void initializeFieldsFromExternalAccount() {

	}

	@Override
	protected WorkItemUpdateResult<MelnevoIssue> retrieveUpdatedItems(long lastScanTimestamp,
			long historyStartTimestamp, long onlyItemsChangedAfterTimestamp)
			throws BugTrackerException, StorageException {
		// The later of both timestamps wins, e.g. last scan 500 and change filter 800 give 800.
		long syncStartTimestamp = Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp);
		List<String> problemIds = getUpdatedProblemIds(syncStartTimestamp, lastScanTimestamp);

		LOGGER.debug("There are {} problems to synchronize", problemIds.size());

		WorkItemUpdateResult.Builder<MelnevoIssue> resultBuilder = resultBuilder();

		// Batches of 1000 keep each fetch bounded, e.g. 2500 IDs run as 1000, 1000 and 500.
		List<List<String>> idBatches = Lists.partition(problemIds, PROBLEM_PROCESSING_BATCH_SIZE);

		for (List<String> batchIds : idBatches) {
			List<MelnevoIssue> batchIssues = processProblemIdBatch(batchIds, historyStartTimestamp,
					syncStartTimestamp);
			resultBuilder.addItems(batchIssues);
		}

		// Cleanup runs after all batches and uses the filter timestamp, not the sync start.
		return resultBuilder
				.addDeletions(performCleanupAndReturnDeletedItems(onlyItemsChangedAfterTimestamp))
				.build();
	}

	private List<String> getUpdatedProblemIds(long modifiedAfterTimestamp, long lastScanTimestamp)
			throws BugTrackerException {
		// A last scan timestamp of zero marks the first sync, which fetches all query IDs.
		boolean isInitialSync = lastScanTimestamp == 0;
		return client.findProblemIds(radarQueryId, modifiedAfterTimestamp, isInitialSync);
	}

	private List<MelnevoIssue> processProblemIdBatch(List<String> batchIds, long historyStartTimestamp,
			long syncStartTimestamp) throws StorageException, BugTrackerException {
		List<RadarProblem> batchProblems = fetchProblemData(batchIds);
		Map<String, MelnevoIssue> existingIssuesForBatch = fetchExistingIssuesForBatch(batchIds);

		List<MelnevoIssue> batchIssues = new ArrayList<>();
		for (RadarProblem problem : batchProblems) {
			// Keyed by external ID, so the problem's ID string must match the ID used in
			// fetchExistingIssuesForBatch.
			MelnevoIssue existingIssue = existingIssuesForBatch.get(problem.getIdString());
			boolean isNewProblem = existingIssue == null;

			long problemSyncTimestamp =
					chooseHistoryStartTimestampForProblem(isNewProblem, historyStartTimestamp, syncStartTimestamp);

			RadarProblemHistorySimulator simulator = new RadarProblemHistorySimulator(problemSyncTimestamp,
					getConnectorId(), problem, isNewProblem, existingIssue, customFields.getFirstList());
			List<MelnevoIssue> issueHistoryForProblem = simulator.simulateIssueHistory();

			batchIssues.addAll(issueHistoryForProblem);
		}
		return batchIssues;
	}

	private List<RadarProblem> fetchProblemData(List<String> problemIds) throws BugTrackerException {
		try {
			return client.getProblemData(problemIds, customFields.getFirstList());
		} catch (JsonSerializationException | IOException e) {
			throw new BugTrackerException("API error fetching problem data", e);
		}
	}

	private Map<String, MelnevoIssue> fetchExistingIssuesForBatch(List<String> problemIds)
			throws StorageException {
		List<MelnevoIssueId> issueIds =
				problemIds.stream().map(id -> new MelnevoIssueId(connectorId, id)).toList();

		// Null entries for IDs not yet in the index are dropped, so those problems count as new.
		return issueIndex.getIssues(issueIds)
				.stream()
				.filter(Objects::nonNull)
				.collect(Collectors.toMap(issue -> issue.getId().getExternalId(), Function.identity()));
	}

	private Map<MelnevoIssueId, Long> performCleanupAndReturnDeletedItems(long onlyItemsChangedAfterTimestamp)
			throws BugTrackerException, StorageException {
		return new WorkItemCleaner<>(getStrategy(), cleanupStrategy).performCleanupIfNecessary(
				getCurrentImportStart(),
				() -> {
					try {
						// Always requests the full query result, so the cleaner compares against
						// every problem still in it.
						return new HashSet<>(client.findProblemIds(radarQueryId, onlyItemsChangedAfterTimestamp, true));
					} catch (Throwable e) {
						// The supplier cannot declare checked exceptions, so they are rethrown
						// unchecked with their original type.
						throw sneakyRethrow(e);
					}
				}
		);
	}

	/** Rethrows the given throwable without requiring it to be declared. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
		// The unchecked cast is erased at runtime, so the original throwable propagates unchanged.
		throw (T) thrown;
	}
}
