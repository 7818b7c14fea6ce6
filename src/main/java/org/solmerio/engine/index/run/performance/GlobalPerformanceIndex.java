package org.solmerio.engine.index.run.performance;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/** The performance data of the maintenance jobs, which belong to no project. */
@Index(name = GlobalPerformanceIndex.INDEX_NAME)
public class GlobalPerformanceIndex extends PerformanceIndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "performance";

	/** Constructor. */
	public GlobalPerformanceIndex(IStore store) {
		super(store);
	}
}
