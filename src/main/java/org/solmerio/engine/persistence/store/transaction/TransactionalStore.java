package org.solmerio.engine.persistence.store.transaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * A store that keeps all changes in an overlay store and reads the overlay over the underlying store. The changes
 * reach the underlying store only by {@link #commitTo(IStore)}. Thread-safe.
 */
class TransactionalStore implements IStore {

	/** Prefix of overlay values that hold a value. */
	private static final byte VALUE_MARKER = 1;

	/** The overlay value of a removed key. */
	private static final byte[] REMOVED = { 0 };

	/** Opens the underlying store. */
	private final IFactory<IStore, StorageException> underlyingStoreOpener;

	/** Creates overlay stores. */
	private final IFactory<? extends IStore, ? extends StorageException> overlayFactory;

	/** The overlay holding the changes. */
	private IStore overlay;

	/** The underlying store, once opened. */
	private @Nullable IStore underlying;

	/** Whether the underlying store counts as empty, since it was removed in the transaction. */
	private boolean underlyingRemoved;

	/** Constructor. */
	TransactionalStore(IFactory<IStore, StorageException> underlyingStoreOpener,
			IFactory<? extends IStore, ? extends StorageException> overlayFactory, boolean underlyingRemoved)
			throws StorageException {
		this.underlyingStoreOpener = underlyingStoreOpener;
		this.overlayFactory = overlayFactory;
		this.overlay = overlayFactory.create();
		this.underlyingRemoved = underlyingRemoved;
	}

	/** Drops all changes; if {@code removed}, the underlying store counts as empty from now on. */
	synchronized void reset(boolean removed) throws StorageException {
		overlay = overlayFactory.create();
		underlyingRemoved = removed;
		underlying = null;
	}

	/** Returns the underlying store, opening it on first use. */
	private synchronized IStore underlying() throws StorageException {
		if (underlying == null) {
			underlying = underlyingStoreOpener.create();
		}
		return underlying;
	}

	/** Writes the changes to the target store and drops them from the overlay. */
	synchronized void commitTo(IStore target) throws StorageException {
		List<byte[]> removedKeys = new ArrayList<>();
		List<byte[][]> entries = new ArrayList<>();
		overlay.scan(new byte[0], null, (key, value) -> {
			if (value[0] == VALUE_MARKER) {
				entries.add(new byte[][] { key, Arrays.copyOfRange(value, 1, value.length) });
			} else {
				removedKeys.add(key);
			}
		});
		target.remove(removedKeys);
		for (byte[][] entry : entries) {
			target.put(entry[0], entry[1]);
		}
		reset(false);
	}

	@Override
	public synchronized byte @Nullable [] get(byte[] key) throws StorageException {
		byte[] overlayValue = overlay.get(key);
		if (overlayValue != null) {
			return decode(overlayValue);
		}
		if (underlyingRemoved) {
			return null;
		}
		return underlying().get(key);
	}

	@Override
	public synchronized void put(byte[] key, byte[] value) throws StorageException {
		byte[] encoded = new byte[value.length + 1];
		encoded[0] = VALUE_MARKER;
		System.arraycopy(value, 0, encoded, 1, value.length);
		overlay.put(key, encoded);
	}

	@Override
	public synchronized void remove(byte[] key) throws StorageException {
		overlay.put(key, REMOVED);
	}

	@Override
	public synchronized void scan(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		List<byte[][]> overlayEntries = new ArrayList<>();
		overlay.scan(beginKey, endKey, (key, value) -> overlayEntries.add(new byte[][] { key, value }));
		int[] next = { 0 };
		if (!underlyingRemoved) {
			underlying().scan(beginKey, endKey, (key, value) -> {
				while (next[0] < overlayEntries.size()
						&& ByteArrayComparator.INSTANCE.compare(overlayEntries.get(next[0])[0], key) < 0) {
					emit(overlayEntries.get(next[0]++), callback);
				}
				if (next[0] < overlayEntries.size()
						&& ByteArrayComparator.INSTANCE.compare(overlayEntries.get(next[0])[0], key) == 0) {
					emit(overlayEntries.get(next[0]++), callback);
				} else {
					callback.callback(key, value);
				}
			});
		}
		while (next[0] < overlayEntries.size()) {
			emit(overlayEntries.get(next[0]++), callback);
		}
	}

	@Override
	public Lock obtainLock(String name) {
		try {
			return underlying().obtainLock(name);
		} catch (StorageException e) {
			throw new IllegalStateException("Cannot open the store to obtain lock " + name, e);
		}
	}

	/** Passes the overlay entry to the callback unless it marks a removed key. */
	private static void emit(byte[][] overlayEntry, IKeyValueCallback callback) throws StorageException {
		byte[] value = decode(overlayEntry[1]);
		if (value != null) {
			callback.callback(overlayEntry[0], value);
		}
	}

	/** Returns the value of an overlay value, {@code null} for a removed key. */
	private static byte @Nullable [] decode(byte[] overlayValue) {
		if (overlayValue[0] != VALUE_MARKER) {
			return null;
		}
		return Arrays.copyOfRange(overlayValue, 1, overlayValue.length);
	}
}
