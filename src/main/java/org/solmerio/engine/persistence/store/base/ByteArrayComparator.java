package org.solmerio.engine.persistence.store.base;

import java.util.Arrays;
import java.util.Comparator;

/** Orders byte arrays lexicographically, comparing the bytes as unsigned values (the key order of all stores). */
public class ByteArrayComparator implements Comparator<byte[]> {

	/** The single instance. */
	public static final ByteArrayComparator INSTANCE = new ByteArrayComparator();

	@Override
	public int compare(byte[] first, byte[] second) {
		return Arrays.compareUnsigned(first, second);
	}
}
