package org.solmerio.engine.persistence.store.util;

import java.io.Serializable;
import java.util.Arrays;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/** A store key, wrapped so that it can be used in sets and maps. */
public final class StorageKey implements Serializable, Comparable<StorageKey> {

	private static final long serialVersionUID = 1L;

	/** The key. */
	private final byte[] key;

	/** Constructor. */
	public StorageKey(byte[] key) {
		this.key = key;
	}

	/** Constructor for a string key. */
	public StorageKey(String key) {
		this(StringUtils.stringToBytes(key));
	}

	/** Returns the key. */
	public byte[] getKey() {
		return key;
	}

	/** Returns the key. */
	public byte[] getBytes() {
		return key;
	}

	/** Returns the key as string. */
	public String getAsString() {
		return StringUtils.bytesToString(key);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof StorageKey otherKey && Arrays.equals(key, otherKey.key);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(key);
	}

	@Override
	public int compareTo(StorageKey other) {
		return Arrays.compareUnsigned(key, other.key);
	}

	@Override
	public String toString() {
		return getAsString();
	}
}
