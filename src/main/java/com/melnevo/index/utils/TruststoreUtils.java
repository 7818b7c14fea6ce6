package com.melnevo.index.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Helpers to hand the certificate authorities the JVM trusts to external tools. */
public final class TruststoreUtils {

	/** The name of the CA bundle file. */
	private static final String CA_BUNDLE_FILE_NAME = "ca-bundle.pem";

	private TruststoreUtils() {
		// utility class
	}

	/**
	 * Writes the certificates of all certificate authorities the JVM trusts (its default trust store, including
	 * configured custom stores) as PEM bundle into the directory and returns the file.
	 */
	public static Path createCaBundleFile(Path directory) throws IOException {
		StringBuilder bundle = new StringBuilder();
		Base64.Encoder encoder = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
		try {
			for (X509Certificate certificate : getTrustedCertificates()) {
				bundle.append("-----BEGIN CERTIFICATE-----\n").append(encoder.encodeToString(certificate.getEncoded()))
						.append("\n-----END CERTIFICATE-----\n");
			}
		} catch (CertificateEncodingException | NoSuchAlgorithmException | KeyStoreException e) {
			throw new IOException("Could not read the trusted certificates: " + e.getMessage(), e);
		}
		Path file = directory.resolve(CA_BUNDLE_FILE_NAME);
		Files.writeString(file, bundle, StandardCharsets.US_ASCII);
		return file;
	}

	/** Returns the certificates of the default trust managers. */
	private static X509Certificate[] getTrustedCertificates() throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		for (TrustManager trustManager : factory.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager x509TrustManager) {
				return x509TrustManager.getAcceptedIssuers();
			}
		}
		return new X509Certificate[0];
	}
}
