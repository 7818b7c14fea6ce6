package org.solmerio.engine.index.run.performance;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/** The performance data of the trigger runs of one project. */
@Index(name = ProjectPerformanceIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class ProjectPerformanceIndex extends PerformanceIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "performance";

	/** Constructor. */
	public ProjectPerformanceIndex(IStore store) {
		super(store);
	}
}
