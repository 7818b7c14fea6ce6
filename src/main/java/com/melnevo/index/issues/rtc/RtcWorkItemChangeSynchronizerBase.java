package com.melnevo.index.issues.rtc;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.WorkItemChangeSynchronizerBase;
import com.melnevo.index.issues.rtc.client.RtcWorkItemClient;
import com.melnevo.index.issues.rtc.client.model.RtcWorkItem;
import com.melnevo.wia.MelnevoIssue;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Synchronizes changes in RTC issues. A configurable field filter expression allows to filter work items based on
 * additional conditions.
 */
public abstract class RtcWorkItemChangeSynchronizerBase<T extends MelnevoIssue>
		extends WorkItemChangeSynchronizerBase<T> {

	/**
	 * Logs per-item failures that are skipped instead of aborting the scan.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	public static final String FIELD_FILTER_PARAMETER = "field-filter";

	public static final String ITEM_TYPE_PARAMETER_NAME = "item-type";

	/** Filter expression to restrict the work items based on their fields. */
	@StepParameter(FIELD_FILTER_PARAMETER)
	protected String additionalFieldFilter;

	protected static final String CLOSED_STATE_GROUP = "closed";

	protected RtcWorkItemClient client;

	@Override
	protected void init() throws BugTrackerException {
		initClient();
		// The client must exist before synchronization; the created and updated fields are typed
		// as dates.
		determineStandardFieldTypeMappings();
	}

	@VisibleForTesting
	protected void initClient() {
		client = new RtcWorkItemClient(getUrl(), getUsername(), getPassword());
	}

	private void determineStandardFieldTypeMappings() {
		addFieldTypeMapping("created", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated", EKeyedObjectType.DATE);
	}

	/**
	 * Fetches the history of all issues.
	 *
	 * @param lastScanTimestamp Only creates issue snapshots for issue changes after this timestamp.
	 * @param startTimestamp    Creates issue snapshots for the most recent issue before this timestamp for issues
	 *                          appearing in the scan for the first time. This provides a baseline for future changes.
	 * @param workItemLinks     Link types passed on when fetching the history of each work item.
	 */
	protected PairList<T, String> retrieveIssueHistory(List<RtcWorkItem> workItems, long lastScanTimestamp,
													   long startTimestamp, List<String> workItemLinks)
			throws StorageException {
		PairList<T, String> issues = new PairList<>();
		// Issues not yet stored get a baseline snapshot from before startTimestamp instead of only
		// changes after the last scan.
		Set<String> newIssues =
				filterToUnknownIssuesByExternalId(CollectionUtils.map(workItems, workItem -> Long.toString(workItem.getId())));
		for (RtcWorkItem workItem : workItems) {
			try {
				List<RtcWorkItem> history = client.fetchWorkItemHistory(workItem.getId(), customFields, workItemLinks);
				// With no history, the current state is still imported, so the item is not lost.
				if (history == null) {
					LOGGER.error("No history returned for work item {}. Continuing with other items.",
							workItem.getIdAsString());
					issues.add(createIssue(workItem, connectorId), workItem.getModifiedBy());
				} else {
					processAndAddWorkItemHistory(workItem, history, newIssues, lastScanTimestamp, startTimestamp, issues);
				}
			} catch (ServiceCallException e) {
				LOGGER.error("Failed to fetch history of work item {}. Continuing with other items.", workItem.getId(),
						e);
			}
		}
		return issues;
	}

	private void processAndAddWorkItemHistory(RtcWorkItem workItem, List<RtcWorkItem> history,
											  Set<String> newIssues, long lastScanTimestamp, long startTimestamp,
											  PairList<T, String> issues) {
		// Only set for new issues; it is the newest history entry strictly before startTimestamp.
		Optional<RtcWorkItem> startItem = Optional.empty();
		long boundaryTimestamp;
		if (newIssues.contains(Long.toString(workItem.getId()))) {
			boundaryTimestamp = startTimestamp;
			startItem =
					history.stream().filter(item -> item.getModificationTimestamp() < boundaryTimestamp)
							.max(Comparator.comparingLong(RtcWorkItem::getModificationTimestamp));
		} else {
			boundaryTimestamp = lastScanTimestamp;
		}
		for (RtcWorkItem historyItem : history) {
			// Entries older than the boundary are dropped; an entry exactly at the boundary is
			// kept.
			if (historyItem.getModificationTimestamp() < boundaryTimestamp) {
				continue;
			}
			RtcWorkItem itemToImport = historyItem;
			// The history entry matching the current modification time is replaced by the fetched
			// item, which may carry fields the history entry lacks.
			if (historyItem.getModificationTimestamp() == workItem.getModificationTimestamp()) {
				itemToImport = workItem;
			}
			issues.add(createIssue(itemToImport, connectorId), itemToImport.getModifiedBy());
		}
		// The baseline is stamped with startTimestamp rather than its real time, so it marks the
		// state at scan start.
		startItem.ifPresent(item -> issues.add(createIssue(item, connectorId, startTimestamp), item.getModifiedBy()));
	}

	/**
	 * Zero disables the timestamp override.
	 */
	private T createIssue(RtcWorkItem workItem, String connectorId) {
		return createIssue(workItem, connectorId, 0L);
	}

	protected abstract T createIssue(RtcWorkItem workItem, String connectorId, long overrideModificationTimestamp);

	protected abstract Set<String> getItemTypes();
}
