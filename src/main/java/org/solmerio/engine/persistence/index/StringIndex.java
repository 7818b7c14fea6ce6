/*
 * Lets the value index base store strings by supplying its two conversion hooks, which turn each
 * value into bytes and back.
 */
package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.string.StringUtils;

/** Index mapping string keys to string values. */
public class StringIndex extends ValueIndexBase<String> {

	/** Constructor. */
	public StringIndex(IStore store) {
		super(store);
	}

	@Override
	protected byte[] serializeValue(String value) {
		// Must stay the exact inverse of deserializeValue, or stored strings come back changed.
		return StringUtils.stringToBytes(value);
	}

	@Override
	protected String deserializeValue(byte[] value) {
		return StringUtils.bytesToString(value);
	}
}
