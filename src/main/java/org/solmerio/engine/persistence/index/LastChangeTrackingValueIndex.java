package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;

/** Value index with Java-serialized values that records the time of its last change. */
public class LastChangeTrackingValueIndex<T> extends ChangeTrackingValueIndexBase<T> implements IUtilityIndex {

	/** The store the index was created on. */
	private final IStore wrappedStore;

	/** Constructor. */
	public LastChangeTrackingValueIndex(IStore store) {
		super(store);
		this.wrappedStore = store;
	}

	/** Returns the store the index was created on. */
	public IStore getWrappedStore() {
		return wrappedStore;
	}
}
