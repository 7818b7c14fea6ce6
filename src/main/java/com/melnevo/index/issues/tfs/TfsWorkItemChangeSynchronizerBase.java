package com.melnevo.index.issues.tfs;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.core.tfs.TfsWorkItemUtils;
import com.melnevo.core.tfs.wiql.IWiqlWhereOperator;
import com.melnevo.core.tfs.wiql.WiqlWhereClause;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.WorkItemChangeSynchronizerBase;
import com.melnevo.index.issues.cleanup.OnceEveryDayCleanupStrategy;
import com.melnevo.index.issues.cleanup.WorkItemCleaner;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the synchronizers of the work items of Azure DevOps / TFS. Work items changed since the last run are
 * found by a WIQL query, loaded in batches and, if the history is requested, expanded into their revisions.
 */
public abstract class TfsWorkItemChangeSynchronizerBase<T extends MelnevoIssue> extends WorkItemChangeSynchronizerBase<T> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The fields that are always imported (and therefore not offered as custom fields). */
	public static final Set<String> FIELDS_THAT_ARE_ALWAYS_QUERIED_FROM_TFS = Set.of("System.Id", "System.Title",
			"System.State", "System.AssignedTo", "System.CreatedBy", "System.ChangedBy", "System.Description",
			"System.CreatedDate", "System.ChangedDate", "System.TeamProject", "System.WorkItemType");

	/** The maximum number of work items a WIQL query returns. */
	private static final int MAX_QUERY_RESULTS = 20_000;

	/** The maximum number of work items loaded at once. */
	private static final int BATCH_SIZE = 200;

	@StepParameterObject
	private final TfsWorkItemFilterParameters filterParameters = new TfsWorkItemFilterParameters();

	@StepParameterObject
	private final OnceEveryDayCleanupStrategy cleanupStrategy = new OnceEveryDayCleanupStrategy();

	/** The work item types to import (all if empty). */
	@StepParameter(value = "item-type", optional = true)
	private List<String> itemTypes = new ArrayList<>();

	/** The states in which work items count as closed. */
	@StepParameter(value = "closed-state", optional = true)
	protected List<String> closedStates = new ArrayList<>();

	/** Whether all revisions are imported (else only the current state). */
	@StepParameter(value = "include-history", optional = true)
	private boolean includeHistory = true;

	/** Whether the links (e.g. to the parent) are loaded. */
	@StepParameter(value = "include-links", optional = true)
	private boolean includeLinks;

	/** The REST client, created in {@link #init()}. */
	protected IWorkItemRestClient client;

	@Override
	protected void init() {
		HttpRequestRetryPolicy retryPolicy = new HttpRequestRetryPolicy(
				(int) MelnevoSystemProperties.AZURE_DEVOPS_RETRY_ATTEMPTS.getValue(),
				Duration.ofMillis((int) MelnevoSystemProperties.AZURE_DEVOPS_RETRY_DELAY_MILLIS.getValue()));
		client = new TfsHttpConnection(getUrl(), getUsername(), getPassword(), retryPolicy, LOGGER)
				.createWorkItemRestClient();
		addFieldTypeMapping("created", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated", EKeyedObjectType.DATE);
	}

	@Override
	protected WorkItemUpdateResult<T> retrieveUpdatedItems(long lastScanTimestamp, long startTimestamp,
			long onlyItemsChangedAfterTimestamp) throws BugTrackerException, StorageException {
		long changedAfter = Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp);
		WiqlWhereClause changed = WiqlWhereClause.simple("System.ChangedDate",
				IWiqlWhereOperator.EWiqlSimpleOperator.GREATER_OR_EQUAL,
				TfsWorkItemUtils.convertTimestampToDateString(changedAfter));
		List<Integer> ids = queryIds(changed);
		Set<String> unknownIds = filterToUnknownIssuesByExternalId(ids.stream().map(String::valueOf).toList());
		String expand = includeLinks ? "Relations" : "None";
		WorkItemUpdateResult.Builder<T> result = resultBuilder();
		for (int start = 0; start < ids.size(); start += BATCH_SIZE) {
			String batch = ids.subList(start, Math.min(ids.size(), start + BATCH_SIZE)).stream().map(String::valueOf)
					.collect(Collectors.joining(","));
			for (TfsWorkItem workItem : getWorkItems(batch, expand)) {
				boolean isNew = unknownIds.contains(workItem.getId());
				List<TfsWorkItem> versions = includeHistory
						? new TfsWorkItemRevisionFetcher(client).getRevisionsForIssue(workItem, expand)
						: List.of(workItem);
				addVersions(result, versions, isNew ? startTimestamp : changedAfter, isNew);
			}
		}
		Map<MelnevoIssueId, Long> deletions = new WorkItemCleaner<>(getStrategy(), cleanupStrategy)
				.performCleanupIfNecessary(getCurrentImportStart(), () -> queryIds(WiqlWhereClause.empty()).stream()
						.map(String::valueOf).collect(Collectors.toCollection(HashSet::new)));
		return result.addDeletions(deletions).build();
	}

	/**
	 * Adds the versions changed at or after the boundary; for new work items, the last version before the boundary
	 * is added as well, with the boundary as its time.
	 */
	private void addVersions(WorkItemUpdateResult.Builder<T> result, List<TfsWorkItem> versions, long boundary,
			boolean isNew) {
		TfsWorkItem baseline = null;
		for (TfsWorkItem version : versions) {
			long changed = getTimestamp(version, "System.ChangedDate");
			if (changed >= boundary) {
				result.addItem(createIssue(version, 0), getIdentityName(version, "System.ChangedBy"));
			} else if (isNew && (baseline == null || changed > getTimestamp(baseline, "System.ChangedDate"))) {
				baseline = version;
			}
		}
		if (baseline != null) {
			result.addItem(createIssue(baseline, boundary), getIdentityName(baseline, "System.ChangedBy"));
		}
	}

	/** Returns the IDs of the work items matching the filters and the condition. */
	private List<Integer> queryIds(WiqlWhereClause condition) throws BugTrackerException {
		String query = AzureDevOpsIssueConnectorUtils.buildWorkItemQuery(projects, filterParameters, itemTypes,
				condition);
		try {
			return client.queryByWiql(new IWorkItemRestClient.WiqlQuery(query), MAX_QUERY_RESULTS).getWorkItemIds();
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Could not query work items: " + e.getMessage(), e);
		}
	}

	private List<TfsWorkItem> getWorkItems(String commaSeparatedIds, String expand) throws BugTrackerException {
		try {
			return client.getWorkItems(commaSeparatedIds, expand).getWorkItems();
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Could not load work items: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates the work item for Melnevo from a version of a TFS work item.
	 *
	 * @param overrideModificationTimestamp
	 *            the change time to use instead of the version's, or 0
	 */
	protected abstract T createIssue(TfsWorkItem workItem, long overrideModificationTimestamp);

	/** Returns the value of a date field as timestamp (0 if missing). */
	protected static long getTimestamp(TfsWorkItem workItem, String field) {
		String value = workItem.getFieldAsString(field);
		if (value == null) {
			return 0;
		}
		return TfsWorkItemUtils.convertDateTimeStringToTimestamp(value);
	}

	/** Returns the display name of an identity field ("Name &lt;domain\\user&gt;" or an identity object). */
	protected static @Nullable String getIdentityName(TfsWorkItem workItem, String field) {
		Object value = workItem.getField(field);
		if (value instanceof Map<?, ?> identity && identity.get("displayName") != null) {
			return String.valueOf(identity.get("displayName"));
		}
		if (value == null) {
			return null;
		}
		String text = value.toString();
		int mailStart = text.indexOf(" <");
		if (mailStart > 0) {
			return text.substring(0, mailStart);
		}
		return text;
	}

	/** Returns the names and values of the configured custom fields of the work item. */
	protected PairList<String, String> getCustomFieldValues(TfsWorkItem workItem) {
		PairList<String, String> values = new PairList<>();
		customFields.forEach((field, isUserName) -> {
			String value = isUserName ? getIdentityName(workItem, field) : workItem.getFieldAsString(field);
			values.add(field, value == null ? "" : value);
		});
		return values;
	}

	/** Returns the ID of the parent work item from the relations, if loaded and present. */
	protected static @Nullable String getParentId(TfsWorkItem workItem) {
		for (TfsWorkItem.Relation relation : workItem.getRelations()) {
			String url = relation.getUrl();
			if ("System.LinkTypes.Hierarchy-Reverse".equals(relation.getType()) && url != null) {
				return url.substring(url.lastIndexOf('/') + 1);
			}
		}
		return null;
	}
}
