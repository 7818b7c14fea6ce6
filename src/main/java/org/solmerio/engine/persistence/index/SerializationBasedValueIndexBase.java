package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BinaryOperator;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Index mapping string keys (e.g. uniform paths) to Java-serialized values. */
public abstract class SerializationBasedValueIndexBase<T> extends ValueIndexBase<T> {

	/** Constructor. */
	protected SerializationBasedValueIndexBase(IStore store) {
		super(store);
	}

	@Override
	protected byte[] serializeValue(T value) {
		return StorageUtils.serialize(value);
	}

	@Override
	protected T deserializeValue(byte[] value) throws StorageException {
		return StorageUtils.deserialize(value);
	}

	/** Stores the value, merged with the existing value of the key if there is one. */
	public void setOrMergeValue(String key, T value, BinaryOperator<T> mergeFunction) throws StorageException {
		setOrMergeValues(PairList.from(key, value), mergeFunction);
	}

	/** Stores the values, each merged with the existing value of its key if there is one. */
	public void setOrMergeValues(PairList<String, T> keysAndValues, BinaryOperator<T> mergeFunction)
			throws StorageException {
		runLocked("set-or-merge", () -> {
			List<@Nullable T> existing = getValues(keysAndValues.getFirstList());
			PairList<String, T> merged = new PairList<>(keysAndValues.size());
			for (int i = 0; i < keysAndValues.size(); i++) {
				T old = existing.get(i);
				T value = keysAndValues.getSecond(i);
				merged.add(keysAndValues.getFirst(i), old == null ? value : mergeFunction.apply(old, value));
			}
			setValues(merged);
		});
	}

	/** Returns the values of the uniform paths in their order, {@code null} for missing ones. */
	public List<@Nullable T> getValuesForUniformPaths(List<UniformPath> uniformPaths) throws StorageException {
		return getValues(toStrings(uniformPaths));
	}

	/** Stores the values under their uniform paths. */
	public void setValuesForUniformPaths(PairList<UniformPath, T> uniformPathsAndValues) throws StorageException {
		setValues(uniformPathsAndValues.mapFirst(UniformPath::toString));
	}

	/** Removes the values of the uniform paths. */
	public void removeValuesForUniformPaths(List<UniformPath> uniformPaths) throws StorageException {
		removeValues(toStrings(uniformPaths));
	}

	/** Converts uniform paths to keys. */
	private static List<String> toStrings(List<UniformPath> uniformPaths) {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (UniformPath path : uniformPaths) {
			keys.add(path.toString());
		}
		return keys;
	}
}
