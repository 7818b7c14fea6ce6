package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;

/** Base of project indexes with dynamic names that map string keys to Java-serialized values. */
public abstract class SerializationBasedValueProjectIndexWithDynamicNameBase<T> extends
		SerializationBasedValueIndexBase<T> implements IProjectIndexWithDynamicName {

	/** Constructor. */
	protected SerializationBasedValueProjectIndexWithDynamicNameBase(IStore store) {
		super(store);
	}
}
