package com.melnevo.index.repository.sap.abapsystem.importer.snc;

import java.io.File;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/** Helpers for the library providing Secure Network Communication (SNC) to SAP systems. */
public final class SncUtils {

	/** The environment variable holding the path of the SNC library. */
	public static final String SNC_LIBRARY_VARIABLE = "SNC_LIB";

	/** Base names of the SAP crypto library on the supported operating systems. */
	private static final String SAP_CRYPTO_LIBRARY_NAME = "sapcrypto";

	private SncUtils() {
		throw new AssertionError();
	}

	/** Returns the path of the SNC library given by the environment, or null if none is. */
	public static @Nullable String getSncServiceLibraryFromEnvVar() {
		return System.getenv(SNC_LIBRARY_VARIABLE);
	}

	/** Returns a message describing why the SNC library path is unusable, or empty if it is a readable file. */
	public static Optional<String> validateServiceLibrary(@Nullable String serviceLibrary) {
		if (StringUtils.isEmpty(serviceLibrary)) {
			return Optional.of("No SNC library is configured. Set the environment variable " + SNC_LIBRARY_VARIABLE
					+ " or the SNC library in the global SAP settings.");
		}
		File library = new File(serviceLibrary);
		if (!library.isFile() || !library.canRead()) {
			return Optional.of("The SNC library " + serviceLibrary + " does not exist or is not readable.");
		}
		return Optional.empty();
	}

	/** Returns whether the library is the SAP crypto library (e.g. libsapcrypto.so or sapcrypto.dll). */
	public static boolean isSapCryptoSncOsLibrary(String serviceLibrary) {
		String fileName = new File(serviceLibrary).getName();
		return StringUtils.stripPrefix(fileName, "lib").startsWith(SAP_CRYPTO_LIBRARY_NAME + ".");
	}
}
