package com.melnevo.index.resource.retrieval_strategy;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.wia.WiaUtils;

/**
 * Expands an access option of the code (branch and time) to the work items of a connector, which are imported into a
 * branch of their own ({@link WiaUtils#getWorkItemConnectorBranchName(String)}).
 */
public class WorkItemHistoryAccessOptionExpander {

	/**
	 * Constructor for the work items of the project with the given storage (the connector branches are found by name,
	 * so the storage is not read).
	 */
	public WorkItemHistoryAccessOptionExpander(@SuppressWarnings("unused") ProjectStorageSystem projectStorageSystem) {
		// the branches of the connectors follow from their IDs
	}

	/**
	 * Returns the access option that reads the work items of the connector as of the time the given option reads.
	 * Options that already read a work item connector branch are returned unchanged.
	 */
	public HistoryAccessOption resolveHistoryAccessOptionForConnector(HistoryAccessOption historyAccessOption,
			String connectorId) {
		if (!historyAccessOption.isUnbranched()
				&& WiaUtils.isWorkItemConnectorBranch(historyAccessOption.getBranchName())) {
			return historyAccessOption;
		}
		String connectorBranch = WiaUtils.getWorkItemConnectorBranchName(connectorId);
		if (historyAccessOption.isReadHead()) {
			return HistoryAccessOption.readHead(connectorBranch);
		}
		return HistoryAccessOption.readTimestamp(connectorBranch, historyAccessOption.getTimestamp());
	}
}
