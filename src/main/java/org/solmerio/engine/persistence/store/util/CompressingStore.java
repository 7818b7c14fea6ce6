package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store that compresses values (with {@link LZ4Utils}) before writing them to the underlying store and decompresses
 * them on reading. Subclasses may replace the transformation.
 */
public class CompressingStore extends DelegatingStore {

	/** Constructor. */
	public CompressingStore(IStore store) {
		super(store);
	}

	/** Transforms a value before it is written. */
	protected byte[] applyTransformation(byte[] value) {
		return LZ4Utils.compress(value);
	}

	/** Reverses {@link #applyTransformation(byte[])} for a read value. */
	protected byte[] reverseTransformation(byte[] value) {
		return LZ4Utils.decompress(value);
	}

	/** Reverses the transformation of a value that may be {@code null}. */
	private byte @Nullable [] reverse(byte @Nullable [] value) {
		if (value == null) {
			return null;
		}
		return reverseTransformation(value);
	}

	@Override
	public byte @Nullable [] get(byte[] key) throws StorageException {
		return reverse(store.get(key));
	}

	@Override
	public List<byte @Nullable []> get(List<byte[]> keys) throws StorageException {
		List<byte @Nullable []> values = new ArrayList<>();
		for (byte[] value : store.get(keys)) {
			values.add(reverse(value));
		}
		return values;
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		store.put(key, applyTransformation(value));
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		store.put(keysValues.mapSecond(this::applyTransformation));
	}

	@Override
	public void scan(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) throws StorageException {
		store.scan(beginKey, endKey, (key, value) -> callback.callback(key, reverse(value)));
	}

	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		store.scan(prefix, (key, value) -> callback.callback(key, reverse(value)));
	}
}
