package org.solmerio.engine.service.persistence;

import org.solmerio.engine.persistence.store.IKeyValueCallback;

/**
 * Callback implementation that collects various statistics within the
 * storage system.
 */
/* package */class StatisticsCollectingCallback implements IKeyValueCallback {

	/** The header of the rows produced by {@link #toCsvString()}. */
	public static final String CSV_HEADER = "Entries;Size;Key size;Value size;Average key size;Average value size";

	/** the number of entries */
	private long entryCount = 0;

	/** the size of all keys combined */
	private long keySize = 0;

	/** the size of all value combined */
	private long valueSize = 0;

	/** {@inheritDoc} */
	@Override
	public synchronized void callback(byte[] key, byte[] value) {
		// Access is synchronized so concurrent callbacks do not lose counts.
		entryCount++;
		keySize += key.length;
		// A null value counts as an entry with zero value bytes.
		if (value != null) {
			valueSize += value.length;
		}
	}

	/**
	 * Returns the number of entries.
	 */
	public long getEntryCount() {
		return entryCount;
	}

	/**
	 * Returns the size of all keys combined (in bytes).
	 */
	public long getKeySize() {
		return keySize;
	}

	/**
	 * Returns the size of all values combined (in bytes).
	 */
	public long getValueSize() {
		return valueSize;
	}

	/** Returns a CSV row with all statistics, separated by semicolons (see {@link #CSV_HEADER}). */
	public String toCsvString() {
		return toCsvString(";");
	}

	/** Returns a CSV string with all statistics */
	public String toCsvString(String separator) {
		// Divisor is at least 1, so an empty store prints averages of 0.0 instead of NaN; e.g. 4
		// entries with 10 key bytes give 2.5.
		double divisor = Math.max(1, entryCount);
		// Field order: entries, total bytes, key bytes, value bytes, average key size, average
		// value size.
		return entryCount + separator + (keySize + valueSize) + separator + keySize + separator + valueSize
				+ separator + keySize / divisor + separator + valueSize / divisor;
	}
}
