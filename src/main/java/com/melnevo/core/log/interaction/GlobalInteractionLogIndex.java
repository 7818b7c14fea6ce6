package com.melnevo.core.log.interaction;

import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.shared.ShortInteractionLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The global log of the interactions with external systems (e.g. comments posted to merge requests). */
@Index(name = GlobalInteractionLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class GlobalInteractionLogIndex extends LogIndexBase<ShortInteractionLog, DetailedWorkerLog> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "global-interaction-log";

	/** Constructor. */
	public GlobalInteractionLogIndex(IStore store) {
		super(store);
	}
}
