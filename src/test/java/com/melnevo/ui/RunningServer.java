package com.melnevo.ui;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.solmerio.engine.core.configuration.EFeatureToggle;

import com.melnevo.core.cdi.ScopedSeContainer;

/**
 * The server, started once per test JVM (in its test mode) through its {@code main} on a free port with its data in a
 * temporary folder, and a client that calls it as an administrator (access key) or anonymously.
 */
public final class RunningServer {

	private static RunningServer instance;

	private final HttpClient client = HttpClient.newHttpClient();

	/** The base URL of the API, ending in {@code /api/}. */
	public final String api;

	/** The access key of the default administrator. */
	public final String adminKey;

	/** The server's CDI container (tests that build containers of their own replace the one current by default). */
	public final ScopedSeContainer container;

	private RunningServer() throws IOException, InterruptedException {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path folder = Files.createTempDirectory("melnevo-server");
		Path config = folder.resolve("melnevo.properties");
		Files.writeString(config, "server.port=" + port + "\nserver.bind-hostname=localhost\ndatabase.directory="
				+ folder.resolve("data").toString().replace('\\', '/') + "\n");
		// the server's test mode offers the artificial merge request connector (a branch as merge request)
		EFeatureToggle.ENABLE_TEST_MODE.setFeatureToggle(true);
		// as started with the legacy API switch, which the merge request finding badge needs
		EFeatureToggle.ENABLE_LEGACY_API.setFeatureToggle(true);
		// and with the audit features, which offer the redundant literal analysis
		EFeatureToggle.AUDIT_FEATURES.setFeatureToggle(true);
		// as started with the Apple features, which offer the Radar connector
		EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES.setFeatureToggle(true);
		// and in the Melnevo.io mode (its analysis profile, GitHub projects with the repository's collaborators)
		EFeatureToggle.MELNEVO_IO_MODE.setFeatureToggle(true);
		MelnevoStarter.main(new String[] { "-c", config.toString() });
		container = ScopedSeContainer.current();
		api = "http://localhost:" + port + "/api/";
		adminKey = send(HttpRequest.newBuilder(URI.create(api + "auth/login/access-key"))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"admin\",\"password\":\"admin\"}")), null)
				.body();
	}

	/** Returns the server, starting it at the first call. */
	public static synchronized RunningServer get() {
		if (instance == null) {
			try {
				instance = new RunningServer();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	/** Sends the request (path relative to {@link #api} or absolute URL) with basic credentials "user:key", if any. */
	public HttpResponse<String> send(HttpRequest.Builder request, String credentials)
			throws IOException, InterruptedException {
		if (credentials != null) {
			request.header("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Builds a request for the path relative to {@link #api}. */
	public HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(api + path));
	}

	/** GETs the path relative to {@link #api} as the administrator. */
	public HttpResponse<String> getAsAdmin(String path) throws IOException, InterruptedException {
		return send(request(path), "admin:" + adminKey);
	}
}
