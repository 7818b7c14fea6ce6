package org.solmerio.engine.persistence.store.util;

import java.util.Collection;

import org.solmerio.engine.persistence.store.IKeyValueCallback;

/** Scan callback that adds the keys of all scanned entries to a collection. */
public class KeyCollectingCallback implements IKeyValueCallback {

	/** The collection to fill. */
	private final Collection<byte[]> keys;

	/** Constructor. */
	public KeyCollectingCallback(Collection<byte[]> keys) {
		this.keys = keys;
	}

	@Override
	public void callback(byte[] key, byte[] value) {
		synchronized (keys) {
			keys.add(key);
		}
	}
}
