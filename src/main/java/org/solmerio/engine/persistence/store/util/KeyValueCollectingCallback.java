package org.solmerio.engine.persistence.store.util;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.lib.commons.collections.PairList;

/** Scan callback that adds all scanned entries to a pair list. */
public class KeyValueCollectingCallback implements IKeyValueCallback {

	/** The list to fill. */
	private final PairList<byte[], byte[]> keysValues;

	/** Constructor. */
	public KeyValueCollectingCallback(PairList<byte[], byte[]> keysValues) {
		this.keysValues = keysValues;
	}

	@Override
	public void callback(byte[] key, byte[] value) {
		synchronized (keysValues) {
			keysValues.add(key, value);
		}
	}
}
