package org.solmerio.engine.persistence.store.hist;

import java.util.Arrays;

import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Layout of the historized stores of earlier versions, which are migrated to branched stores: every value was stored
 * under its key followed by the timestamp of the change (8 bytes); the newest value was also kept under a head key
 * (the key followed by the head marker), and removals were stored as deletion values.
 */
public abstract class HistorizingStoreBase {

	/** Marker ending head keys. */
	private static final byte[] HEAD_MARKER = { -1, -1, -1, -1, -1, -1, -1, -1, 'H' };

	/** Value marking a removal. */
	private static final byte[] DELETION_VALUE = {};

	/** Whether the key is a head key. */
	public static boolean isHeadKey(byte[] key) {
		return key.length >= HEAD_MARKER.length && Arrays.equals(key, key.length - HEAD_MARKER.length, key.length,
				HEAD_MARKER, 0, HEAD_MARKER.length);
	}

	/** Returns the timestamp at the end of a historized key. */
	public static long extractTimestampFromKey(byte[] key) {
		return ByteArrayUtils.getLongFromByteArray(key, key.length - 8);
	}

	/** Returns the key without its timestamp suffix. */
	public static byte[] stripTimestampSuffix(byte[] key) {
		return Arrays.copyOf(key, key.length - 8);
	}

	/** Whether the value marks a removal. */
	public static boolean isDeletionValue(byte[] value) {
		return Arrays.equals(DELETION_VALUE, value);
	}
}
