/*
 * Builds a TLS connector for a Jetty server from the keystore path, password, certificate alias,
 * HTTPS port and bind host in ServerConfiguration. TLS hands each connection to ALPN, which picks
 * HTTP/2 or falls back to HTTP/1.1. Two JVM system properties alter the setup: one empties the
 * cipher exclusion list and the other turns off the SNI host check.
 */
package com.melnevo.service.framework.impl.handler;

import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.service.framework.ServerStartFailedException;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

final class HTTPSUtils {

	/**
	 * Both properties are read with Boolean.getBoolean, so only the value true, in any letter
	 * case, turns them on.
	 */
	private static final String WEAK_CIPHER_SYSTEM_PROPERTY = "com.melnevo.ssl.allow-weak-ciphers";
	private static final String SKIP_SNI_HOST_CHECK_SYSTEM_PROPERTY = "com.melnevo.ssl.skip-sni-host-check";

	/** Enable HTTPS support for the given server using the settings from the {@code serverConfiguration}. */
	public static void enableHTTPS(Server server, ServerConfiguration serverConfiguration)
			throws ServerStartFailedException {
		SslContextFactory.Server sslContextFactory = createSslContextFactory();
		// The keystore is loaded once here, so a keystore that cannot be loaded fails startup with
		// ServerStartFailedException before any connector exists.
		validateHttpsKeyStore(serverConfiguration);
		// Jetty takes the keystore location as a resource string, so the normalized path is turned
		// into a file URI.
		File keyStoreFile = new File(FileSystemUtils.normalizeSeparators(serverConfiguration.getKeyStorePath()));
		String keyStorePassword = serverConfiguration.getKeyStorePassword();
		String certificateAlias = serverConfiguration.getCertificateAlias();
		URI keyStoreUri = keyStoreFile.toURI();
		sslContextFactory.setKeyStorePath(keyStoreUri.toString());
		sslContextFactory.setKeyStorePassword(keyStorePassword);

		sslContextFactory.setCertAlias(certificateAlias);
		// HTTP2Cipher.COMPARATOR sorts the suites that HTTP/2 accepts ahead of those it disallows.
		sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);

		HttpConfiguration httpsConfiguration = new HttpConfiguration();
		httpsConfiguration.setSendServerVersion(false);
		httpsConfiguration.setUriCompliance(UriCompliance.UNSAFE);

		httpsConfiguration.setSecurePort(serverConfiguration.getHttpsPort());

		// SNI host checking stays on unless the skip property is true.
		httpsConfiguration.addCustomizer(
				new SecureRequestCustomizer(!Boolean.getBoolean(SKIP_SNI_HOST_CHECK_SYSTEM_PROPERTY)));

		HttpConnectionFactory httpFactory = new HttpConnectionFactory(httpsConfiguration);
		HTTP2ServerConnectionFactory http2Factory = new HTTP2ServerConnectionFactory(httpsConfiguration);
		ALPNServerConnectionFactory alpnFactory = new ALPNServerConnectionFactory();
		// Clients that send no ALPN extension get HTTP/1.1.
		alpnFactory.setDefaultProtocol(httpFactory.getProtocol());

		SslConnectionFactory sslFactory = new SslConnectionFactory(sslContextFactory, alpnFactory.getProtocol());

		// The SSL factory comes first, which makes it the connector's default protocol. It then
		// hands off to ALPN by name, and ALPN chooses h2 or http/1.1.
		ServerConnector serverConnector = new ServerConnector(server,
				new ConnectionFactory[] { sslFactory, alpnFactory, http2Factory, httpFactory });
		serverConnector.setPort(serverConfiguration.getHttpsPort());

		String host = serverConfiguration.getBindHostname();
		// A null or empty host leaves Jetty's default of listening on all interfaces.
		if (!StringUtils.isEmpty(host)) {
			serverConnector.setHost(host);
		}

		server.addConnector(serverConnector);
	}

	private static SslContextFactory.Server createSslContextFactory() {
		SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
		if (Boolean.getBoolean(WEAK_CIPHER_SYSTEM_PROPERTY)) {
			// Called with no arguments, this clears the exclusion list, including Jetty's default
			// exclusions.
			sslContextFactory.setExcludeCipherSuites();
		} else {
			// These two suites are added to Jetty's default exclusions.
			sslContextFactory.addExcludeCipherSuites("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
					"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
		}
		return sslContextFactory;
	}

	private static void validateHttpsKeyStore(ServerConfiguration serverConfiguration) {
		try {
			serverConfiguration.loadHttpsKeyStore();
		} catch (IOException e) {
			throw new ServerStartFailedException(e);
		}
	}

	private HTTPSUtils() {
		// Throws even when the constructor is reached through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}
}
