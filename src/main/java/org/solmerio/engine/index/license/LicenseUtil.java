package org.solmerio.engine.index.license;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Utility class for licensing. */
public class LicenseUtil {

	/** Date format. */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");

	/** The secure random algorithm. */
	private static final String SECURE_RANDOM_ALGORITHM = "SHA1PRNG";

	/** The signature algorithm. */
	private static final String SIGNATURE_ALGORITHM = "SHA1withDSA";

	/** The key factory algorithm. */
	private static final String KEY_FACTORY_ALGORITHM = "DSA";

	/** Creates the signature used for signing {@link License} objects. */
	public static Signature createSignature() throws NoSuchAlgorithmException {
		// SHA1withDSA must stay paired with the DSA key factory below. The embedded public key and
		// existing signatures depend on both.
		return Signature.getInstance(SIGNATURE_ALGORITHM);
	}

	/** Creates the key factory used for signing {@link License} objects. */
	public static KeyFactory createKeyFactory() throws NoSuchAlgorithmException {
		return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
	}

	/** Returns the secure random algorithm used for generating keys. */
	public static SecureRandom getSecureRandomAlgorithm()
			throws NoSuchAlgorithmException {
		// This algorithm is used only for generating keys. Verification does not use it.
		return SecureRandom.getInstance(SECURE_RANDOM_ALGORITHM);
	}

	/** Returns the key pair algorithm used for generating keys. */
	public static KeyPairGenerator getKeyPairAlgorithm()
			throws NoSuchAlgorithmException {
		return KeyPairGenerator.getInstance(KEY_FACTORY_ALGORITHM);
	}

	/** Writes license to given file. */
	public static void writeLicenseToFile(License license, File licenseFile)
			throws IOException {
		try (FileOutputStream fos = new FileOutputStream(licenseFile)) {
			license.write(fos);
		}
	}

	/** Formats the date (specified as long) in the license date format. */
	public static String formatDate(long date) {
		// SimpleDateFormat is not thread-safe. All uses of the shared instance synchronize on it.
		synchronized (DATE_FORMAT) {
			// DateFormat.format(Object) accepts a Number and treats it as milliseconds since the
			// epoch.
			return DATE_FORMAT.format(date);
		}
	}

	/** Formats the date in the license date format. */
	public static String formatDate(Date date) {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(date);
		}
	}

	/** Parses a date specified in the license date format. */
	public static Date parseDate(String dateString) throws ParseException {
		synchronized (DATE_FORMAT) {
			// The pattern has no time part, so the parsed date is midnight in the JVM default time
			// zone. parse accepts leading text and ignores trailing characters after a valid date.
			return DATE_FORMAT.parse(dateString);
		}
	}
}
