package com.melnevo.index.issues.radar;

import com.google.common.base.Preconditions;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IIssueHistoryIndex;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.cleanup.OnceEveryDayCleanupStrategy;
import com.melnevo.index.issues.cleanup.WorkItemCleaner;
import com.melnevo.index.issues.radar.cache.ERadarCachableEntityType;
import com.melnevo.index.issues.radar.cache.RadarEntityNameIdMappingIndex;
import com.melnevo.index.issues.radar.client.RadarClient;
import com.melnevo.index.issues.radar.model.RadarProblem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.jspecify.annotations.NonNull;

/**
 * {ts-analysis-step}
 * <p>
 * Collects all relevant data (= problems) from the Radar API for the given keywords and components
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class RadarIssueSynchronizer extends IssueTrackerSynchronizerBase<MelnevoIssue> {

	/**
	 * These names link the descriptor's trigger parameters to the fields below; renaming one side
	 * alone breaks the wiring.
	 */
	public static final String COMPONENTS_PARAMETER_NAME = "components";
	public static final String COMPONENT_BUNDLES_PARAMETER_NAME = "component bundles";
	public static final String COMPONENT_BUNDLE_GROUPS_PARAMETER_NAME = "component bundle groups";
	public static final String KEYWORDS_PARAMETER_NAME = "keywords";
	public static final String A3_OPTION_SELECTOR_PARAMETER = "a3-option-identifier";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Held as a set, so duplicate keywords from the configuration collapse to one query entry.
	 */
	@StepParameter(value = KEYWORDS_PARAMETER_NAME, optional = true)
	private final Set<String> keywords = new HashSet<>();


	@StepParameterObject
	private final OnceEveryDayCleanupStrategy cleanupStrategy = new OnceEveryDayCleanupStrategy();

	@StepParameter(value = COMPONENTS_PARAMETER_NAME, optional = true)
	private List<String> components = new ArrayList<>();

	@StepParameter(value = COMPONENT_BUNDLES_PARAMETER_NAME, optional = true)
	private List<String> componentBundles = new ArrayList<>();

	@StepParameter(value = COMPONENT_BUNDLE_GROUPS_PARAMETER_NAME, optional = true)
	private List<String> componentBundleGroups = new ArrayList<>();

	/**
	 * The only required parameter; init needs it to create the client.
	 */
	@StepParameter(A3_OPTION_SELECTOR_PARAMETER)
	private String appleA3MultiOptionIdentifier;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private AccessTokenIndex accessTokenIndex;

	/**
	 * Global name-to-id cache shared across runs, so names resolved once are not looked up again.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private RadarEntityNameIdMappingIndex entityIdIndex;

	private RadarClient client;

	@Override
	protected IIssueHistoryIndex<MelnevoIssue> getIssueHistoryIndex() {
		return issueHistoryIndex;
	}

	@Override
	protected IssueIndexBase<MelnevoIssue> getWorkItemIndex() {
		return issueIndex;
	}

	@Override
	protected void init() throws BugTrackerException {
		try {
			client = RadarClient.create(
					accessTokenIndex,
					serverOptionIndex,
					appleA3MultiOptionIdentifier, LOGGER);
		} catch (StorageException e) {
			throw new BugTrackerException("Could not initialize Radar A3.", e);
		}
	}

	@Override
	protected void initializeFieldsFromExternalAccount() {
		// Nothing to initialize for Radar.
	}

	@Override
	protected WorkItemUpdateResult retrieveUpdatedItems(long lastScanTimestamp, long historyStartTimestamp,
														long onlyItemsChangedAfterTimestamp)
			throws BugTrackerException, StorageException {
		// Mirrors the descriptor check: a sync with no component, bundle or group scope is a state
		// error.
		Preconditions.checkState(!components.isEmpty() || !componentBundles.isEmpty()
				|| !componentBundleGroups.isEmpty());

		// Uses the later of the two bounds, e.g. last scan 1000 and change cutoff 5000 give 5000.
		long syncStartTimestamp = Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp);

		// Resolved once and reused for the cleanup query so both use the same ids.
		RadarQueryIds radarQueryIds = lookUpIdsForQuery();
		List<RadarProblem> synchronizedProblems = getUpdatedProblems(
				radarQueryIds,
				historyStartTimestamp,
				syncStartTimestamp,
				lastScanTimestamp
		);

		// Since we already have all the problem data, let's simulate the history of the problems
		// However, we are only interested in those which are in the import range of the current scan or not yet in our index
		Map<String, MelnevoIssue> issuesForKnownProblems = issueIndex.getIssues(
						synchronizedProblems.stream()
								.map(problem -> new MelnevoIssueId(connectorId, problem.getIdString())).toList())

				.stream().filter(Objects::nonNull)
				.collect(Collectors.toMap(issue -> issue.getId().getExternalId(), Function.identity()));

		List<MelnevoIssue> updatedIssueItems = new ArrayList<>();

		for (RadarProblem problem : synchronizedProblems) {
			// Problems absent from the index map to null and are treated as new.
			MelnevoIssue existingIssue = issuesForKnownProblems.get(problem.getIdString());
			boolean isNewProblem = existingIssue == null;

			// New problems get full history from the history start; known ones only the delta
			// after the sync start.
			long problemSyncTimestamp = chooseHistoryStartTimestampForProblem(isNewProblem, historyStartTimestamp, syncStartTimestamp);
			RadarProblemHistorySimulator simulator = new RadarProblemHistorySimulator(problemSyncTimestamp, getConnectorId(), problem,
					isNewProblem, existingIssue, customFields.getFirstList()
			);

			List<MelnevoIssue> issueHistoryForProblem = simulator.simulateIssueHistory();
			updatedIssueItems.addAll(issueHistoryForProblem);
		}

		// Deletions are computed after updates are collected, with the same query ids but the
		// unmodified change cutoff.
		return resultBuilder().addItems(updatedIssueItems)
				.addDeletions(performCleanupAndReturnDeletedItems(radarQueryIds, historyStartTimestamp, onlyItemsChangedAfterTimestamp)).build();

}

	/**
	 * If the problem is not new we need to set the history start timestamp to the sync start timestamp + 1, so that we
	 * use the exist problem and only add the delta history. We digest this history using an @see RadarProblemHistorySimulator
	 * If the problem is new, we can use the history start timestamp, because we need to generate the complete history
	 * from the StatusHistory of the issues.
	 */
	private static long chooseHistoryStartTimestampForProblem(boolean isNewProblem, long startTimestamp,
															  long syncStartTimestamp) {
		// A new problem needs its whole status history rebuilt, so the full history start is used.
		if (isNewProblem) {
			return startTimestamp;
		} else {
			// Adding 1 excludes the sync start itself, e.g. 5000 gives 5001, so only history after
			// the already-covered point is simulated.
			return syncStartTimestamp + 1;
		}
	}

	/**
	 * Finds the IDs of {@link RadarProblem}s for the given query elements,
	 * then downloads the details for each of the found problems and returns them.
	 */
	private List<RadarProblem> getUpdatedProblems(RadarQueryIds radarQueryIds, long startTimestamp,
												   long modifiedAfterTimestamp,
												  long lastScanTimestamp)
			throws BugTrackerException {
		try {
			// A zero last-scan timestamp marks the first run of this connector.
			boolean isInitialSync = lastScanTimestamp == 0L;
			// Modified after is used to only get problems which are modified since the last scan
			List<String> problemIds = client.findProblemIds(
					radarQueryIds.componentIds(),
					radarQueryIds.componentBundleIds(),
					radarQueryIds.componentBundleGroupIds(),
					radarQueryIds.keywordIds(),
					startTimestamp, modifiedAfterTimestamp,
					isInitialSync
			);
			LOGGER.debug("There are {} problems to synchronize", problemIds.size());
			// Custom field names are passed so the problem data includes the configured fields.
			return client.getProblemData(problemIds, customFields.getFirstList());
		} catch (JsonSerializationException | IOException e) {
			throw new BugTrackerException("API error during synchronization", e);
		}
	}

	@NonNull
	private RadarQueryIds lookUpIdsForQuery() throws BugTrackerException {
		try {
			return new RadarQueryIds(
					findRadarEntityIds(components, ERadarCachableEntityType.COMPONENT, client::findComponentId),
					findRadarEntityIds(componentBundles, ERadarCachableEntityType.COMPONENT_BUNDLE,
							client::findComponentBundleId),
					findRadarEntityIds(componentBundleGroups, ERadarCachableEntityType.COMPONENT_BUNDLE_GROUP,
							client::findComponentBundleGroupId),
					findRadarEntityIds(keywords, ERadarCachableEntityType.KEYWORD, client::findKeywordId)
			);
		} catch (ServiceCallException | StorageException e) {
			throw new BugTrackerException("Failed to resolve Radar entity IDs for querying", e);
		}
	}

	/**
	 * Record to bundle the IDs of the entities which are used as query parameters when asking for problems
	 */
	private record RadarQueryIds(List<Long> componentIds, List<Long> componentBundleIds,
								 List<Long> componentBundleGroupIds, List<Long> keywordIds) {
	}

	/**
	 * Resolves the Radar entity IDs for a given list of entity names. It first tries to find the IDs in the cache index,
	 * and if they are not found, it fetches them from the Radar client and stores them in the index.
	 *
	 * @param entityNames     the names of the entities
	 * @param entityType      the type of the entity
	 * @param entityIdFetcher A function that fetches the ID for an entity name from the Radar API.
	 * @return A list of Radar entity IDs corresponding to the {@code entityNames} in the same order.
	 */
	private List<Long> findRadarEntityIds(Collection<String> entityNames, ERadarCachableEntityType entityType,
										  FunctionWithException<String, Long,
												  ServiceCallException> entityIdFetcher)
			throws StorageException, ServiceCallException {
		// Ids are added in input order, one per name, so positions match entityNames.
		List<Long> entityIds = new ArrayList<>();
		for (String entityName : entityNames) {
			// A cached id skips the API call; cached entries are not refreshed here.
			Optional<Long> idFromIndex = entityIdIndex.getEntityId(entityType, entityName);

			long entityId;
			if (idFromIndex.isPresent()) {
				entityId = idFromIndex.get();
			} else {
				entityId = entityIdFetcher.apply(entityName);
				// Stored so later runs resolve this name from the cache.
				entityIdIndex.storeId(entityType, entityName, entityId);
			}

			entityIds.add(entityId);
		}
		return entityIds;
	}

	/**
	 * Perform cleanup to make sure no deleted work items remain in the index.
	 * <p>
	 * The {@link WorkItemCleaner} checks if we already performed the cleanup in this day. If not it'll fetch the problem ids
	 * from radar like we already did for getting any updates and check if the ids present in the index are still in the
	 * wanted ids from melnevo. If not, the item is backed up into the deletion index and removed from the main index.
	 */
	private Map<MelnevoIssueId, Long> performCleanupAndReturnDeletedItems(RadarQueryIds radarQueryIds, long startTimestamp, long onlyItemsChangedAfterTimestamp)
			throws BugTrackerException, StorageException {
		// The cleanup query always passes true for the initial-sync flag, so it is issued like a
		// first-run query; the supplier is only called when the strategy decides a cleanup is due.
		return new WorkItemCleaner<>(getWorkItemIndex(),
				getIssueHistoryIndex(), getConnectorId(), cleanupStrategy).performCleanupIfNecessary(
				getCurrentImportStart(), () -> new HashSet<>(client.findProblemIds(
						radarQueryIds.componentIds(), radarQueryIds.componentBundleIds(), radarQueryIds.componentBundleGroupIds(),
						radarQueryIds.keywordIds(), startTimestamp, onlyItemsChangedAfterTimestamp, true)));
	}
}
