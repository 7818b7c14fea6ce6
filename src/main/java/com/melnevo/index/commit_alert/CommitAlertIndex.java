/*
 * Declares the project index named commit-alerts, stored compressed and commit-isolated, that maps
 * each commit to its CommitAlerts value; the clone alerter reads and writes it through the
 * inherited getEntry and setEntry.
 */
package com.melnevo.index.commit_alert;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Mapping from commits to commit alerts.
 */
@Index(name = CommitAlertIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.COMMIT_ISOLATED})
public class CommitAlertIndex extends CommitAssociationIndexBase<CommitAlerts> implements IProjectIndex {

	/** Name of the index */
	public static final String INDEX_NAME = "commit-alerts";

	/** Constructor. */
	public CommitAlertIndex(IStore store) {
		// The store is passed to the base class unchanged; this class holds no state of its own
		// beyond the index name constant.
		super(store);
	}

}
