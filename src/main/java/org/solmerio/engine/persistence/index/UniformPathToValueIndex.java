package org.solmerio.engine.persistence.index;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Index mapping uniform paths to Java-serialized values. */
public class UniformPathToValueIndex<T> extends SerializationBasedValueIndexBase<T> implements IUtilityIndex {

	/** Constructor. */
	private UniformPathToValueIndex(IStore store) {
		super(store);
	}

	/** Returns the index on the store. */
	public static <T> UniformPathToValueIndex<T> of(IStore store) {
		return new UniformPathToValueIndex<>(store);
	}

	/** Returns the value of the uniform path, or {@code null}. */
	public @Nullable T getValue(UniformPath uniformPath) throws StorageException {
		return getValue(uniformPath.toString());
	}

	/** Stores the value under the uniform path. */
	public void setValue(UniformPath uniformPath, T value) throws StorageException {
		setValue(uniformPath.toString(), value);
	}
}
