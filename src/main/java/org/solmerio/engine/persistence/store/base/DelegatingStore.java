/*
 * Store wrapper that forwards every IStore operation straight to the wrapped store, including the
 * batch, prefix and key-only variants that IStore would otherwise implement through single calls.
 * Subclasses such as StoreWithAbbreviationSupport override single methods and call super to reach
 * the delegate. Capability lookup checks the wrapper before the chain beneath it.
 */
package org.solmerio.engine.persistence.store.base;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Store that forwards all calls to another store; subclasses change single operations. */
public class DelegatingStore implements IStore {

	/** The store to delegate to. */
	protected final IStore store;

	/** Constructor. */
	public DelegatingStore(IStore store) {
		this.store = store;
	}

	/** Returns the store this delegates to. */
	public IStore getDelegate() {
		return store;
	}

	@Override
	public byte @Nullable [] get(byte[] key) throws StorageException {
		return store.get(key);
	}

	/**
	 * The batch form is forwarded directly rather than built from single-key calls, so the
	 * delegate's own batch handling is used. A subclass that overrides only single-key get, put or
	 * remove must also override the batch forms, or batch calls bypass it.
	 */
	@Override
	public List<byte @Nullable []> get(List<byte[]> keys) throws StorageException {
		return store.get(keys);
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		store.put(key, value);
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		store.put(keysValues);
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		store.remove(key);
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		store.remove(keys);
	}

	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		store.removeByPrefix(prefix);
	}

	@Override
	public void scan(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) throws StorageException {
		store.scan(beginKey, endKey, callback);
	}

	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		store.scan(prefix, callback);
	}

	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		store.scanKeys(prefix, callback);
	}

	@Override
	public void scanKeys(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		store.scanKeys(beginKey, endKey, callback);
	}

	@Override
	public Lock obtainLock(String name) {
		return store.obtainLock(name);
	}

	/**
	 * Checks this wrapper first, so a subclass that implements a capability interface, as
	 * StoreWithAbbreviationSupport does, is found even when the delegate also offers one.
	 * Otherwise the lookup continues down the delegate chain.
	 */
	@Override
	public <T> Optional<T> getCapability(Class<T> capabilityType) {
		if (capabilityType.isInstance(this)) {
			return Optional.of(capabilityType.cast(this));
		}
		return store.getCapability(capabilityType);
	}
}
