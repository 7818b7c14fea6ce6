package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;

/** Base of project indexes with dynamic names that work directly on their store. */
public abstract class ProjectIndexWithDynamicNameBase extends IndexBase implements IProjectIndexWithDynamicName {

	/** Constructor. */
	protected ProjectIndexWithDynamicNameBase(IStore store) {
		super(store);
	}

	/** Constructor. */
	protected ProjectIndexWithDynamicNameBase(IStore store, boolean allowRangeQueries) {
		super(store, allowRangeQueries);
	}
}
