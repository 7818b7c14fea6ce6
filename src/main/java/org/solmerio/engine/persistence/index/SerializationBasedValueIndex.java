package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;

/** Index mapping string keys to Java-serialized values. */
public class SerializationBasedValueIndex<T> extends SerializationBasedValueIndexBase<T> implements IUtilityIndex {

	/** Constructor. */
	public SerializationBasedValueIndex(IStore store) {
		super(store);
	}
}
