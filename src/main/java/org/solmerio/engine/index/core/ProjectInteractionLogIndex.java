package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortInteractionLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The log of the interactions with external systems (e.g. comments posted to merge requests) of a project. */
@Index(name = ProjectInteractionLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectInteractionLogIndex extends LogIndexBase<ShortInteractionLog, DetailedWorkerLog>
		implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "project-interaction-log";

	/** Constructor. */
	public ProjectInteractionLogIndex(IStore store) {
		super(store);
	}
}
