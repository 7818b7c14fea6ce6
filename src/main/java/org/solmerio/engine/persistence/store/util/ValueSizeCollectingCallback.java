package org.solmerio.engine.persistence.store.util;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;

/** Scan callback that records the size in bytes of the value of each scanned key. */
public class ValueSizeCollectingCallback implements IKeyValueCallback {

	/** The value sizes by key. */
	private final Map<ByteArrayWrapper, Integer> valueSizes = new HashMap<>();

	@Override
	public synchronized void callback(byte[] key, byte[] value) {
		valueSizes.put(new ByteArrayWrapper(key), value.length);
	}

	/** Returns the value sizes by key. */
	public synchronized Map<ByteArrayWrapper, Integer> getValueSizes() {
		return new HashMap<>(valueSizes);
	}
}
