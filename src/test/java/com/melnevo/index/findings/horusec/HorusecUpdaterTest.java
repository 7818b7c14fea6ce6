/*
 * Runs the updater as a child process whose HTTPS downloads all land on a local server, then
 * checks the tables and descriptions it writes. A throwaway key pair certified for the GitHub
 * raw-content host serves as the server's key and as the child's trust store, so certificate and
 * host checks pass. The child reaches the server through a CONNECT proxy on another port, which
 * tunnels every request there whatever host it names. The proxy and server must be up before the
 * run and are shut down only after it ends.
 */
package com.melnevo.index.findings.horusec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.index.findings.UpdaterProcess;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Tests {@link HorusecUpdater}. Its main downloads the rules and docs of each engine from fixed GitHub URLs, so the
 * test runs it with a local HTTPS proxy whose tunnel ends at a local server (certified for the GitHub host by a trust
 * store made for the test) that serves a small rules file.
 */
class HorusecUpdaterTest {

	/**
	 * Only HS-JAVA-1 and HS-JAVA-2 appear in the expected tables, so the commented-out function
	 * line yields no rule. The first description is double-quoted and carries the "For more
	 * information" sentence with a CWE link; the second is backtick-quoted and has no link.
	 */
	private static final String RULES = """
			// func NewCommented() text.Rule {
			func NewPassword() *text.Rule {
				return &text.Rule{
					Metadata: engine.Metadata{
						ID:          "HS-JAVA-1",
						Name:        "Hard-coded password",
						Description: "Do not store passwords in code. For more information checkout the CWE-798 (https://cwe.mitre.org/data/definitions/798.html) advisory.",
						Severity:    severities.Critical.ToString(),
						Confidence:  confidence.Medium.ToString(),
					},
				}
			}

			func NewLog() *text.Rule {
				return &text.Rule{
					Metadata: engine.Metadata{
						ID:          "HS-JAVA-2",
						Name:        "Logging",
						Description: `Avoid logging secrets.`,
						Severity:    severities.Low.ToString(),
						Confidence:  confidence.High.ToString(),
					},
				}
			}
			""";

	/**
	 * Outputs are read under root, while the existing mapping is seeded under resources.
	 */
	private static final String CONFIG = "server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/horusec/";

	/**
	 * HS-JAVA-9 is mapped but missing from RULES; HS-JAVA-2 already has a description and an older
	 * backup.
	 */
	private static final String DESCRIPTIONS = "server/com.melnevo.index/check-descriptions/horusec/java/";

	/**
	 * main keeps the hand-made mapping of a known rule, adds new ones as TODO, drops removed ones with their description
	 * and writes confidence, CWE links and descriptions without the "For more information" sentence; a description
	 * from an earlier run becomes the backup, also where an older backup exists.
	 */
	@Test
	void writesMappingsConfidenceLinksAndDescriptions(@TempDir Path root, @TempDir Path resources) throws Exception {
		// keytool must exit with 0 before the file is loaded. The certificate's CN and SAN name
		// the download host, so the child accepts it for that host.
		char[] password = "changeit".toCharArray();
		Path keyStore = root.resolve("host.p12");
		assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keyalg", "RSA", "-alias", "host", "-dname", "CN=raw.githubusercontent.com", "-ext",
				"san=dns:raw.githubusercontent.com", "-keystore", keyStore.toString(), "-storepass", "changeit")
				.inheritIO().start().waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore.toFile())) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		// No trust managers are given, so the server does not check client certificates.
		tls.init(keys.getKeyManagers(), null, null);
		// Port 0 picks a free port; the tunnel reads it back from getAddress.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The rules file, a small doc for .md paths and a minimal Go file for anything else
			// mean every download gets 200.
			byte[] body = (path.endsWith("/java/rules.go") ? RULES : path.endsWith(".md") ? "# Docs\n" : "package x\n")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Closing the proxy after the run makes accept throw, which ends the tunnel loop.
		try (ServerSocket proxy = new ServerSocket(0)) {
			Thread.ofVirtual().start(() -> tunnel(proxy, server.getAddress().getPort()));
			UpdaterProcess.write(resources.resolve("com/melnevo/index/configuration/tools/horusec/check-mappings-java.tsv"),
					"ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\n"
							+ "HS-JAVA-1\tPassword in code\tSecurity\tSecrets\tAUTO\n"
							+ "HS-JAVA-9\tRemoved (HS-JAVA-9)\tSecurity\tOld\tAUTO\n");
			UpdaterProcess.write(root.resolve(DESCRIPTIONS + "HS-JAVA-9.md"), "old");
			UpdaterProcess.write(root.resolve(DESCRIPTIONS + "HS-JAVA-2.md"), "previous");
			UpdaterProcess.write(root.resolve(DESCRIPTIONS + "HS-JAVA-2.md.bak"), "before previous");

			// The proxy properties send all HTTPS traffic through the tunnel, and the trust store
			// is the key store above.
			UpdaterProcess run = UpdaterProcess.run(root, resources, Map.of("https.proxyHost", "127.0.0.1",
					"https.proxyPort", String.valueOf(proxy.getLocalPort()), "javax.net.ssl.trustStore",
					keyStore.toString(), "javax.net.ssl.trustStorePassword", "changeit"), HorusecUpdater.class);

			assertEquals(0, run.exitCode(), run.output());
		} finally {
			server.stop(0);
		}
		assertEquals(List.of("ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\tComments\tUpstream URL",
				"HS-JAVA-1\tPassword in code\tSecurity\tSecrets\tAUTO\t\t",
				"HS-JAVA-2\tLogging (HS-JAVA-2)\tTODO\tTODO\tIGNORED\t\t"),
				Files.readAllLines(root.resolve(CONFIG + "check-mappings-java.tsv")));
		assertEquals(List.of("ID in Tool\tReadable Name\tConfidence\tSeverity",
				"HS-JAVA-1\tHard-coded password (HS-JAVA-1)\tMedium\tCritical", "HS-JAVA-2\tLogging (HS-JAVA-2)\tHigh\tLow"),
				Files.readAllLines(root.resolve(CONFIG + "check-confidence-java.tsv")));
		// Only HS-JAVA-1 has a CWE link, so it has the only row.
		assertEquals(List.of("ID in Tool\tVulnerability\tLink",
				"HS-JAVA-1\t CWE-798\thttps://cwe.mitre.org/data/definitions/798.html"),
				Files.readAllLines(root.resolve(CONFIG + "check-cwe-java.tsv")));
		assertEquals("Do not store passwords in code.\n\n### Links\n\n+  CWE-798 – https://cwe.mitre.org/data/definitions/798.html\n",
				Files.readString(root.resolve(DESCRIPTIONS + "HS-JAVA-1.md")));
		assertFalse(Files.exists(root.resolve(DESCRIPTIONS + "HS-JAVA-9.md")));
		// The earlier description replaces the older backup.
		assertEquals("previous", Files.readString(root.resolve(DESCRIPTIONS + "HS-JAVA-2.md.bak")));
	}

	/** Answers each CONNECT request and joins the connection to the given local port, both ways. */
	private static void tunnel(ServerSocket proxy, int port) {
		while (!proxy.isClosed()) {
			try {
				Socket client = proxy.accept();
				InputStream in = client.getInputStream();
				StringBuilder head = new StringBuilder();
				// Reads the CONNECT head byte by byte until the blank line that ends it, or until
				// the stream ends (read returns -1).
				for (int c = 0; c >= 0 && !head.toString().endsWith("\r\n\r\n"); head.append((char) c)) {
					c = in.read();
				}
				// The requested host is ignored; each tunnel ends at the local server.
				Socket target = new Socket("127.0.0.1", port);
				OutputStream out = client.getOutputStream();
				// The 200 reply must be sent before piping so the client starts its TLS handshake
				// through the tunnel.
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				InputStream back = target.getInputStream();
				OutputStream forth = target.getOutputStream();
				Thread.ofVirtual().start(() -> pipe(back, out));
				Thread.ofVirtual().start(() -> pipe(in, forth));
			} catch (Exception e) {
				// Any failure, including accept on the closed socket, ends the loop.
				return;
			}
		}
	}

	/**
	 * Copies until end of stream, then closes the destination so the other side sees the end too.
	 */
	private static void pipe(InputStream from, OutputStream to) {
		try {
			from.transferTo(to);
			to.close();
		} catch (Exception e) {
			// the other side closed the connection
		}
	}
}
