package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The index of the critical events that occurred in service calls concerning a project. */
@Index(name = ProjectCriticalEventLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectCriticalEventLogIndex extends LogIndexBase<ShortCriticalEventLog, DetailedServiceLog> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "project-critical-event-log";

	/** Constructor. */
	public ProjectCriticalEventLogIndex(IStore store) {
		super(store);
	}
}
