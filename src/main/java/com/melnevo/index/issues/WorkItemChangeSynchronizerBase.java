package com.melnevo.index.issues;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.index.requirements_tracing.index.WorkItemChange;
import com.melnevo.index.requirements_tracing.index.WorkItemDeletion;
import com.melnevo.index.requirements_tracing.index.WorkItemUpdate;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Base class of the steps that synchronize the work items of an issue tracker or requirements management tool. Each
 * run retrieves the items changed since the last run from the tool ({@link #retrieveUpdatedItems}), groups the changes
 * by time (optionally into work sessions, see {@link WorkItemChangeAggregationGrouper}) and hands them to the
 * {@link IWorkItemChangeSynchronizerStrategy} that stores them. The trigger is scheduled periodically, so a failed
 * run is repeated with the next period.
 */
public abstract class WorkItemChangeSynchronizerBase<T extends MelnevoIssue> extends ChangeSynchronizerAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the parameter with the connector's identifier. */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	/** Name of the parameter with the history start (items unchanged since then are imported with that time). */
	public static final String START_TIMESTAMP_PARAMETER = "start-timestamp";

	/** Name of the parameter with the time before which changes are not imported at all. */
	public static final String ONLY_ITEMS_CHANGED_AFTER_PARAMETER = "only-items-changed-after";

	/** Name of the parameter with the polling interval. */
	public static final String POLLING_INTERVAL_PARAMETER = "polling-interval";

	/** The identifier of the connector; the first part of the IDs of the imported items. */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	protected String connectorId;

	/** The name of the external account with the tool's URL and credentials. */
	@StepParameter(value = "account-identifier", optional = true)
	protected String accountIdentifier;

	/** The custom fields to import, with whether their values are user names. */
	@StepParameter(value = "custom-field", optional = true)
	protected PairList<String, Boolean> customFields = new PairList<>();

	/** The projects of the tool to import items from (all if empty). */
	@StepParameter(value = "project", optional = true)
	protected List<String> projects = new ArrayList<>();

	/** The interval in which the tool is polled. */
	@StepParameter(value = POLLING_INTERVAL_PARAMETER, optional = true)
	protected Duration pollingInterval = Duration.ofMinutes(5);

	/** Items whose last change lies before this time are imported with this time as their change time. */
	@StepParameter(value = START_TIMESTAMP_PARAMETER, optional = true)
	private long startTimestamp;

	/** Changes before this time are not imported. */
	@StepParameter(value = ONLY_ITEMS_CHANGED_AFTER_PARAMETER, optional = true)
	private long onlyItemsChangedAfterTimestamp;

	/** Groups the changes of one author into work sessions, if enabled. */
	@StepParameterObject
	private final WorkItemChangeAggregationGrouper aggregationGrouper = new WorkItemChangeAggregationGrouper();

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAccountIndex externalAccountIndex;

	/** The types of the fields of the imported items, registered with the strategy's describer. */
	private final Map<String, EKeyedObjectType> fieldTypeMappings = new HashMap<>();

	private @Nullable String url;

	private @Nullable String username;

	private @Nullable String password;

	/** The time the current run started. */
	private long currentImportStart;

	@Override
	protected Collection<? extends IPostTriggerAction.IChangeSynchronizerPostTriggerAction> executeChangeSynchronizer()
			throws Exception {
		currentImportStart = System.currentTimeMillis();
		NavigableMap<Long, SupplierWithException<List<WorkItemChange<T>>, StorageException>> changes;
		try {
			initializeFieldsFromExternalAccount();
			init();
			long lastScanTimestamp = getStrategy().getLastChange().orElse(0L);
			WorkItemUpdateResult<T> result = retrieveUpdatedItems(lastScanTimestamp, startTimestamp,
					onlyItemsChangedAfterTimestamp);
			changes = aggregationGrouper.performAggregation(result.getChanges(), resultBuilder());
		} catch (BugTrackerException e) {
			LOGGER.atError().withMarker(LoggingUtils.ERROR_CONNECTOR_STATUS).withThrowable(e).log(
					"Could not synchronize work items of connector {}: {}. Waiting for the next periodic run.",
					connectorId, e.getMessage());
			return Collections.emptyList();
		}
		getStrategy().addFieldTypeMappings(fieldTypeMappings);
		List<IPostTriggerAction.IChangeSynchronizerPostTriggerAction> actions = new ArrayList<>();
		if (!changes.isEmpty()) {
			actions.addAll(getStrategy().updateWorkItemIndex(changes));
		}
		actions.add(new IPostTriggerAction.MarkTriggerExhausted());
		return actions;
	}

	/**
	 * Reads URL and credentials from the external account named by the "account-identifier" parameter. Connectors
	 * that authenticate otherwise override this.
	 */
	protected void initializeFieldsFromExternalAccount() throws BugTrackerException, StorageException {
		ExternalAccount account = externalAccountIndex.getExternalAccount(accountIdentifier).orElseThrow(
				() -> new BugTrackerException("External account not found: " + accountIdentifier));
		url = account.uri;
		username = account.username;
		password = account.password;
	}

	/** Prepares the synchronization (e.g. creates the client of the tool); called before each run. */
	protected abstract void init() throws BugTrackerException;

	/** Returns the strategy that stores the synchronized items. */
	protected abstract IWorkItemChangeSynchronizerStrategy<T> getStrategy();

	/**
	 * Retrieves the changes of the items from the tool.
	 *
	 * @param lastScanTimestamp
	 *            the time of the last stored change (0 on the first run); earlier changes are already stored
	 * @param startTimestamp
	 *            the history start: for items imported the first time, the last state before this time is imported
	 *            with this time
	 * @param onlyItemsChangedAfterTimestamp
	 *            changes before this time are not imported
	 */
	protected abstract WorkItemUpdateResult<T> retrieveUpdatedItems(long lastScanTimestamp, long startTimestamp,
			long onlyItemsChangedAfterTimestamp) throws BugTrackerException, StorageException;

	/** Returns a new builder for the result of {@link #retrieveUpdatedItems}. */
	protected WorkItemUpdateResult.Builder<T> resultBuilder() {
		return new WorkItemUpdateResult.Builder<>();
	}

	/** Registers the type of a field of the imported items. */
	protected void addFieldTypeMapping(String fieldName, EKeyedObjectType type) {
		fieldTypeMappings.put(fieldName, type);
	}

	/** Registers the types of fields of the imported items. */
	protected void addFieldTypeMappings(Map<String, EKeyedObjectType> mappings) {
		fieldTypeMappings.putAll(mappings);
	}

	/** Returns the IDs among the given ones of items that are not stored yet. */
	protected Set<MelnevoIssueId> filterToUnknownIssues(List<MelnevoIssueId> ids) throws StorageException {
		return getStrategy().filterToUnknown(ids);
	}

	/** Returns the external IDs among the given ones of items of this connector that are not stored yet. */
	protected Set<String> filterToUnknownIssuesByExternalId(Collection<String> externalIds) throws StorageException {
		Set<MelnevoIssueId> unknown = getStrategy()
				.filterToUnknown(CollectionUtils.map(externalIds, id -> new MelnevoIssueId(connectorId, id)));
		return unknown.stream().map(MelnevoIssueId::getExternalId).collect(Collectors.toSet());
	}

	/** Returns the connector's identifier. */
	public String getConnectorId() {
		return connectorId;
	}

	/** Returns the time the current run started. */
	protected long getCurrentImportStart() {
		return currentImportStart;
	}

	/** Returns the URL of the tool. */
	protected @Nullable String getUrl() {
		return url;
	}

	/** Returns the user name to authenticate with. */
	protected @Nullable String getUsername() {
		return username;
	}

	/** Returns the password or token to authenticate with. */
	protected @Nullable String getPassword() {
		return password;
	}

	/** Sets the password or token to authenticate with. */
	protected void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The changes retrieved from a tool, by the time they happened.
	 */
	public static final class WorkItemUpdateResult<T extends MelnevoIssue> {

		private final NavigableMap<Long, List<WorkItemChange<T>>> changes;

		private WorkItemUpdateResult(NavigableMap<Long, List<WorkItemChange<T>>> changes) {
			this.changes = changes;
		}

		/** Returns the changes by the time they happened, each list loaded on demand. */
		public NavigableMap<Long, SupplierWithException<List<WorkItemChange<T>>, StorageException>> getChanges() {
			NavigableMap<Long, SupplierWithException<List<WorkItemChange<T>>, StorageException>> result = new TreeMap<>();
			changes.forEach((timestamp, list) -> result.put(timestamp, () -> list));
			return result;
		}

		/** Returns the IDs of the items changed or deleted. */
		public Set<MelnevoIssueId> getChangedIds() {
			Set<MelnevoIssueId> ids = new HashSet<>();
			changes.values().forEach(list -> list.forEach(change -> ids.add(change.getWorkItemId())));
			return ids;
		}

		/**
		 * Builder of a {@link WorkItemUpdateResult}. Updates are filed under the item's update time unless a time is
		 * given.
		 */
		public static final class Builder<T extends MelnevoIssue> {

			private final NavigableMap<Long, List<WorkItemChange<T>>> changes = new TreeMap<>();

			/** Adds an update of the item (without author). */
			public Builder<T> addItem(T item) {
				return addItem(item, null);
			}

			/** Adds an update of the item by the given author. */
			public Builder<T> addItem(T item, @Nullable String author) {
				return addChange(item.getUpdated(), new WorkItemUpdate<>(item, author));
			}

			/** Adds updates of the items (without author). */
			public Builder<T> addItems(Collection<? extends T> items) {
				items.forEach(this::addItem);
				return this;
			}

			/** Adds updates of the items, each by the author paired with it. */
			public Builder<T> addItemsWithAuthor(PairList<? extends T, String> items) {
				items.forEach((item, author) -> addItem(item, author));
				return this;
			}

			/** Adds updates of the items at the times paired with them, each by the author paired with it. */
			public Builder<T> addItemsWithTimestampAndAuthor(PairList<Long, ? extends Pair<? extends T, String>> items) {
				items.forEach((timestamp, itemAndAuthor) -> addChange(timestamp,
						new WorkItemUpdate<>(itemAndAuthor.getFirst(), itemAndAuthor.getSecond())));
				return this;
			}

			/** Adds deletions of the items at the times mapped to them. */
			public Builder<T> addDeletions(Map<MelnevoIssueId, Long> deletionTimestamps) {
				deletionTimestamps.forEach((id, timestamp) -> addChange(timestamp, new WorkItemDeletion<>(id, timestamp)));
				return this;
			}

			/** Adds the changes at the given time. */
			public Builder<T> addChanges(long timestamp, Collection<WorkItemChange<T>> changesToAdd) {
				changesToAdd.forEach(change -> addChange(timestamp, change));
				return this;
			}

			private Builder<T> addChange(long timestamp, WorkItemChange<T> change) {
				changes.computeIfAbsent(timestamp, ignored -> new ArrayList<>()).add(change);
				return this;
			}

			/** Builds the result. */
			public WorkItemUpdateResult<T> build() {
				return new WorkItemUpdateResult<>(changes);
			}
		}
	}
}
