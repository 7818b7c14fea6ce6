package org.solmerio.engine.persistence.store.util;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * The abbreviation of a string in the storage: a number that the storage system's abbreviation table maps to the
 * string. Serialized, it takes {@value #SERIALIZED_LENGTH} bytes.
 */
public final class StorageAbbreviation implements Serializable, Comparable<StorageAbbreviation> {

	private static final long serialVersionUID = 1L;

	/** Number of bytes of a serialized abbreviation. */
	public static final int SERIALIZED_LENGTH = 4;

	/** The number. */
	private final int id;

	private StorageAbbreviation(int id) {
		this.id = id;
	}

	/** Returns the abbreviation with the given number. */
	public static StorageAbbreviation of(int id) {
		return new StorageAbbreviation(id);
	}

	/** Reads an abbreviation from the bytes at the given offset. */
	public static StorageAbbreviation readFrom(byte[] bytes, int offset) {
		return of(ByteArrayUtils.getIntFromByteArray(bytes, offset));
	}

	/** Reads an abbreviation from the start of the bytes. */
	public static StorageAbbreviation readFromStart(byte[] bytes) {
		return readFrom(bytes, 0);
	}

	/** Returns the number. */
	public int getId() {
		return id;
	}

	/** Returns the serialized abbreviation. */
	public byte[] toByteArray() {
		return ByteArrayUtils.intToByteArray(id);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof StorageAbbreviation abbreviation && abbreviation.id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public int compareTo(StorageAbbreviation other) {
		return Integer.compare(id, other.id);
	}

	@Override
	public String toString() {
		return "#" + id;
	}
}
