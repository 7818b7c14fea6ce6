package com.melnevo.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Checks the custom trust store that can be configured with the system property {@value #TRUST_STORE_PROPERTY}, so
 * that a wrong configuration stops the server start instead of failing each connection later.
 */
public final class TrustStoreValidator {

	/** The system property naming the trust store file. */
	private static final String TRUST_STORE_PROPERTY = "javax.net.ssl.trustStore";

	/** The system property holding the password of the trust store. */
	private static final String TRUST_STORE_PASSWORD_PROPERTY = "javax.net.ssl.trustStorePassword";

	/** The system property holding the type of the trust store. */
	private static final String TRUST_STORE_TYPE_PROPERTY = "javax.net.ssl.trustStoreType";

	private TrustStoreValidator() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Checks that the configured trust store (if any) exists and can be loaded with the configured type and password.
	 */
	public static void validateTrustStoreConfiguration() throws ConfigurationException {
		String trustStorePath = System.getProperty(TRUST_STORE_PROPERTY);
		if (trustStorePath == null || trustStorePath.isBlank()) {
			return;
		}
		File trustStoreFile = new File(trustStorePath);
		if (!trustStoreFile.isFile()) {
			throw new ConfigurationException("The trust store " + trustStoreFile.getAbsolutePath() + " configured by "
					+ TRUST_STORE_PROPERTY + " does not exist");
		}
		String password = System.getProperty(TRUST_STORE_PASSWORD_PROPERTY);
		try (InputStream input = new FileInputStream(trustStoreFile)) {
			KeyStore.getInstance(System.getProperty(TRUST_STORE_TYPE_PROPERTY, KeyStore.getDefaultType()))
					.load(input, password == null ? null : password.toCharArray());
		} catch (IOException | GeneralSecurityException e) {
			throw new ConfigurationException(
					"The trust store " + trustStoreFile.getAbsolutePath() + " cannot be loaded: " + e.getMessage(), e);
		}
	}
}
