package org.solmerio.lib.commons.filesystem;

import java.util.Locale;

/** Units of data sizes based on powers of 1024, with conversions between them. */
public enum ByteUnit {

	/** Single bytes. */
	BYTES("B"),

	/** 1024 bytes. */
	KIBIBYTES("KiB"),

	/** 1024 kibibytes. */
	MEBIBYTES("MiB"),

	/** 1024 mebibytes. */
	GIBIBYTES("GiB"),

	/** 1024 gibibytes. */
	TEBIBYTES("TiB");

	/** The abbreviation shown after a value, e.g. "MiB". */
	private final String abbreviation;

	ByteUnit(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	/** Returns the abbreviation of this unit, e.g. "MiB". */
	public String getAbbreviation() {
		return abbreviation;
	}

	/** Returns the number of bytes in one unit. */
	private long getFactor() {
		return 1L << (10 * ordinal());
	}

	/** Converts the value given in this unit to bytes. */
	public long toBytes(long value) {
		return Math.multiplyExact(value, getFactor());
	}

	/** Converts the value given in this unit to mebibytes, rounding down. */
	public long toMebiBytes(long value) {
		return toBytes(value) / MEBIBYTES.getFactor();
	}

	/** Formats the number of bytes with the largest unit that keeps the value at least 1, e.g. "1.5 MiB". */
	public static String formatHumanReadable(long bytes) {
		ByteUnit unit = BYTES;
		for (ByteUnit candidate : values()) {
			if (Math.abs(bytes) >= candidate.getFactor()) {
				unit = candidate;
			}
		}
		if (unit == BYTES) {
			return bytes + " " + BYTES.abbreviation;
		}
		return String.format(Locale.ROOT, "%.1f %s", (double) bytes / unit.getFactor(), unit.abbreviation);
	}
}
