package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The index of the logs of the service calls concerning a project. */
@Index(name = ProjectServiceLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectServiceLogIndex extends LogIndexBase<ShortServiceLog, DetailedServiceLog> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "project-service-log";

	/** Constructor. */
	public ProjectServiceLogIndex(IStore store) {
		super(store);
	}
}
