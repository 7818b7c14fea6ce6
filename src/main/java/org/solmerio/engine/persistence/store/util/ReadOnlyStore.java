/*
 * Wraps another store and leaves reads to the inherited DelegatingStore behaviour, while each
 * write or removal method overridden here throws a StorageException before the wrapped store is
 * reached.
 */
package org.solmerio.engine.persistence.store.util;

import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;

/** Store that allows reading only; all writes fail with a {@link StorageException}. */
public class ReadOnlyStore extends DelegatingStore {

	/** Constructor. */
	public ReadOnlyStore(IStore store) {
		super(store);
	}

	/** Fails a write. */
	private static StorageException writeRefused() {
		// Returns rather than throws, so callers write "throw writeRefused()" and the compiler
		// sees the method end. A new exception per call keeps each stack trace pointing at the
		// refused write.
		return new StorageException("Attempt to write to a read-only store");
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		throw writeRefused();
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		throw writeRefused();
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		throw writeRefused();
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		throw writeRefused();
	}

	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		// Refused as well, so StorageUtils.clearStore, which removes by the empty prefix, fails on
		// this store.
		throw writeRefused();
	}
}
