package org.solmerio.engine.service;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import com.melnevo.core.config.ServerConfiguration;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Builds the TLS connector for the Jetty server. Which cipher suites are excluded and whether SNI
 * host checks apply are read from system properties when the connector is built.
 */
public class HTTPSUtils {
	/**
	 * Java system property that can be set to <code>true</code> in order to allow cipher suites that are excluded
	 * by default.
	 */
	private static final String WEAK_CIPHER_SYSTEM_PROPERTY = "com.melnevo.ssl.allow-weak-ciphers";

	/**
	 * Java system property that can be set to <code>true</code> in order to prevent Jetty from enforcing SNI host
	 * checks when performing HTTPS requests. This property should only be set if you need to use network
	 * configuration that makes host checks fail, for
	 * example if you need to access a Melnevo server through a LoadBalancer that uses a certificate resolving to
	 * the LB URL instead of the real one.
	 */
	private static final String SKIP_SNI_HOST_CHECK_SYSTEM_PROPERTY = "com.melnevo.ssl.skip-sni-host-check";

	/**
	 * Turns on SSL in the Jetty server using the key store indicated by the given
	 * {@link ServerConfiguration} instance.
	 */
	@SuppressWarnings("deprecation")
	public static void enableHTTPS(Server server, ServerConfiguration serverConfiguration)
			throws ServerStartFailedException {
		// The cipher exclusions are fixed here, before any key store settings are applied.
		SslContextFactory.Server sslContextFactory = createSslContextFactory();

		// Loading the key store first means a missing file or wrong password stops startup with
		// ServerStartFailedException, before any connector is added to the server.
		validateHttpsKeyStore(serverConfiguration);
		File keyStoreFile = new File(FileSystemUtils.normalizeSeparators(serverConfiguration.getKeyStorePath()));
		String keyStorePassword = serverConfiguration.getKeyStorePassword();
		String certificateAlias = serverConfiguration.getCertificateAlias();

		URI keyStoreUri = keyStoreFile.toURI();
		// Jetty takes the key store location as a resource string, so the local file is handed
		// over as a file URI.
		sslContextFactory.setKeyStorePath(keyStoreUri.toString());
		sslContextFactory.setKeyStorePassword(keyStorePassword);
		sslContextFactory.setCertAlias(certificateAlias);
		// Orders the cipher suites so that HTTP/2-acceptable ones come first; HTTP/2 negotiation
		// can fail if a blacklisted suite is chosen.
		sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);

		HttpConfiguration httpsConfiguration = new HttpConfiguration();
		httpsConfiguration.setSendServerVersion(false);
		httpsConfiguration.setSecurePort(serverConfiguration.getHttpsPort());
		// When the skip property is true, the customizer gets false and no SNI host check is
		// performed.
		httpsConfiguration.addCustomizer(new SecureRequestCustomizer(
				!Boolean.getBoolean(SKIP_SNI_HOST_CHECK_SYSTEM_PROPERTY)));

		HttpConnectionFactory httpFactory = new HttpConnectionFactory(httpsConfiguration);
		HTTP2ServerConnectionFactory http2Factory = new HTTP2ServerConnectionFactory(httpsConfiguration);
		ALPNServerConnectionFactory alpnFactory = new ALPNServerConnectionFactory();

		// As default, use http/1.1 for clients that do not request a protocol via ALPN.
		alpnFactory.setDefaultProtocol(httpFactory.getProtocol());

		// now create the connection factory for TLS
		SslConnectionFactory sslFactory = new SslConnectionFactory(sslContextFactory, alpnFactory.getProtocol());

		// finally, create the connector with the complete chain of protocol handlers.
		ServerConnector serverConnector = new ServerConnector(server,
				sslFactory,
				alpnFactory,
				http2Factory,
				httpFactory);
		// The connector must listen on the same port given as the secure port above; otherwise
		// generated redirects and URLs would point elsewhere.
		serverConnector.setPort(serverConfiguration.getHttpsPort());

		// Set explicitly a hostname under which the app will be reachable
		String host = serverConfiguration.getBindHostname();
		// A null or empty bind host leaves the host unset, so Jetty binds to all interfaces.
		if (!StringUtils.isEmpty(host)) {
			serverConnector.setHost(host);
		}

		server.addConnector(serverConnector);
	}

	/**
	 * With the weak-cipher property set to true, the exclusion list is cleared entirely; otherwise
	 * the two named CBC suites are added on top of Jetty's default exclusions.
	 */
	private static SslContextFactory.Server createSslContextFactory() {
		SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
		if (Boolean.getBoolean(WEAK_CIPHER_SYSTEM_PROPERTY)) {
			sslContextFactory.setExcludeCipherSuites();
		} else {
			sslContextFactory.addExcludeCipherSuites(
					"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
					"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"
			);
		}
		return sslContextFactory;
	}

	/**
	 * Converts the checked IOException into the unchecked start failure so that callers see one
	 * failure type.
	 */
	private static void validateHttpsKeyStore(ServerConfiguration serverConfiguration) {
		try {
			serverConfiguration.loadHttpsKeyStore();
		} catch (IOException e) {
			throw new ServerStartFailedException(e);
		}
	}

}
