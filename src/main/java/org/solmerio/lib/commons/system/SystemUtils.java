package org.solmerio.lib.commons.system;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;

/** Information about the machine and JVM the program runs on. */
public final class SystemUtils {

	/** The names the JVM uses for 64-bit ARM architectures. */
	private static final Set<String> ARM64_ARCHITECTURES = Set.of("aarch64", "arm64");

	private SystemUtils() {
		// utility class
	}

	/** Returns the host name of this machine, or "unknown" if it cannot be determined. */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "unknown";
		}
	}

	/** Returns the name of the architecture the JVM runs on (e.g. "amd64" or "aarch64"). */
	public static String getJVMArchitectureName() {
		return System.getProperty("os.arch");
	}

	/** Returns whether the JVM runs on a 64-bit ARM architecture. */
	public static boolean isArm64Architecture() {
		return ARM64_ARCHITECTURES.contains(getJVMArchitectureName());
	}
}
