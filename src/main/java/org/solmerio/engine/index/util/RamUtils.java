package org.solmerio.engine.index.util;

import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * Utility methods to handle amounts of RAM, for example for differences in the -Xmx
 * command line argument and the amount of bytes it symbolizes.
 */
public class RamUtils {

	/** The number of bytes it takes to make one kilobyte. */
	private static final int ONE_KILO_BYTE_VALUE = 1024;

	/** Number of bytes contained in one MB */
	public static final int BYTES_PER_MEGABYTE = ONE_KILO_BYTE_VALUE * ONE_KILO_BYTE_VALUE;

	/** Number of bytes contained in one GB */
	public static final int BYTES_PER_GIGABYTE = BYTES_PER_MEGABYTE * ONE_KILO_BYTE_VALUE;

	/** The amount of RAM in MB we require for each processing worker. */
	public static final int MELNEVO_WORKER_REQUIRED_RAM = 2048; // 2 GB

	/** Returns <code>true</code> iff the given amount of RAM is sufficient for the given number of workers. */
	public static boolean hasSufficientRam(int numberWorkers, long ramSizeMB) {
		// Zero or negative workers need no RAM, so any amount counts as enough.
		if (numberWorkers <= 0) {
			return true;
		}
		// Integer division, for example 5000 MB for 2 workers gives 2500 per worker, which is
		// enough against 2048.
		return ramSizeMB / numberWorkers >= MELNEVO_WORKER_REQUIRED_RAM;
	}

	/** Translates the given value of -Xmx to the amount of RAM it symbolizes in Megabytes. */
	public static long getRamSizeMB(String xmxVal) {
		String lowerCasedValue = xmxVal.toLowerCase();
		String strippedVal = lowerCasedValue;
		// The unit suffix is case-insensitive; without a suffix the value is taken as bytes, as
		// when maxMemory is used.
		if (lowerCasedValue.endsWith("m") || lowerCasedValue.endsWith("g") || lowerCasedValue.endsWith("k")) {
			strippedVal = lowerCasedValue.substring(0, lowerCasedValue.length() - 1);
		}
		long toBeConverted = Long.parseLong(strippedVal);
		if (lowerCasedValue.endsWith("m")) {
			return toBeConverted;
		}
		if (lowerCasedValue.endsWith("g")) {
			// Gigabytes to megabytes, for example "4g" gives 4096.
			return toBeConverted * ONE_KILO_BYTE_VALUE;
		}
		if (lowerCasedValue.endsWith("k")) {
			return toBeConverted / ONE_KILO_BYTE_VALUE;
		}
		// Plain bytes round down, so a value under 1 MB gives 0.
		return toBeConverted / ONE_KILO_BYTE_VALUE / ONE_KILO_BYTE_VALUE;
	}

	/** Returns the -Xmx argument that was passed to the running java instance */
	public static String getXmxArgument() {
		List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
		for (String arg : arguments) {
			if (arg.startsWith("-Xmx")) {
				// Drops the "-Xmx" prefix, for example "-Xmx4g" gives "4g".
				return arg.substring(4);
			}
		}
		// fall back to the maximum memory in bytes if no -Xmx argument was passed
		return String.valueOf(Runtime.getRuntime().maxMemory());
	}
}
