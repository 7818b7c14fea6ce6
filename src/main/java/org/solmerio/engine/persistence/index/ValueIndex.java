package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Index mapping string keys to values serialized by a given serializer. */
public class ValueIndex<T> extends ValueIndexBase<T> implements IUtilityIndex {

	/** The value serializer. */
	private final ISerializer<T, byte[]> serializer;

	/** Constructor. */
	public ValueIndex(IStore store, ISerializer<T, byte[]> serializer) {
		super(store);
		this.serializer = serializer;
	}

	/** Returns a value index with Java-serialized values. */
	public static <T> ValueIndex<T> forSerializable(IStore store) {
		return new ValueIndex<>(store, ISerializer.forSerializable());
	}

	/** Returns a value index with string values. */
	public static ValueIndex<String> forString(IStore store) {
		return new ValueIndex<>(store, ISerializer.forString());
	}

	@Override
	protected byte[] serializeValue(T value) throws StorageException {
		return serializer.serialize(value);
	}

	@Override
	protected T deserializeValue(byte[] value) throws StorageException {
		return serializer.deserialize(value);
	}
}
