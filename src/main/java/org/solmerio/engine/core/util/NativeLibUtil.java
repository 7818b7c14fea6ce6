package org.solmerio.engine.core.util;

import java.io.File;
import java.util.Locale;

import com.melnevo.commons.MelnevoInstallationUtils;

/**
 * Locates the native tools shipped with the server: they lie in the directory given by the system property
 * {@value #NATIVE_DIRECTORY_PROPERTY}, by default in {@code lib/native} of the installation directory.
 */
public final class NativeLibUtil {

	/** System property naming the directory of the native tools. */
	public static final String NATIVE_DIRECTORY_PROPERTY = "com.melnevo.native-directory";

	private NativeLibUtil() {
		// static utility
	}

	/** Returns the directory of the native tool. */
	public static File getNative(String name) {
		String configured = System.getProperty(NATIVE_DIRECTORY_PROPERTY);
		File base;
		if (configured != null) {
			base = new File(configured);
		} else {
			base = MelnevoInstallationUtils.getInstallationDirectory().map(directory -> directory.resolve("lib")
					.resolve("native").toFile()).orElseGet(() -> new File("lib/native"));
		}
		return new File(base, name);
	}

	/** Returns the directory of the native library for the current operating system. */
	public static File getNativeLib(String name) {
		return new File(getNative(name), operatingSystem());
	}

	/** Returns the name of the operating system directories. */
	private static String operatingSystem() {
		String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
		if (os.contains("win")) {
			return "windows";
		}
		if (os.contains("mac")) {
			return "macos";
		}
		return "linux";
	}
}
