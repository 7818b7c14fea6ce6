package com.melnevo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the server in-process through its {@code main} on a free port with its data in a temporary folder, and calls
 * its services as a client does.
 */
class MelnevoStarterTest {

	private final HttpClient client = HttpClient.newHttpClient();

	/** The started server answers its probe, refuses an anonymous request, serves the default admin and 404s. */
	@Test
	void startedServerAnswers(@TempDir Path folder) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path config = folder.resolve("melnevo.properties");
		Files.writeString(config, "server.port=" + port + "\nserver.bind-hostname=localhost\ndatabase.directory="
				+ folder.resolve("data").toString().replace('\\', '/') + "\n");
		MelnevoStarter.main(new String[] { "-c", config.toString() });
		String base = "http://localhost:" + port + "/api/";

		assertEquals(200, get(base + "probes/readiness", null).statusCode());

		assertEquals(401, get(base + "users", null).statusCode());
		String accessKey = client.send(HttpRequest.newBuilder(URI.create(base + "auth/login/access-key"))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"admin\",\"password\":\"admin\"}")).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		HttpResponse<String> users = get(base + "users", "admin:" + accessKey);
		assertEquals(200, users.statusCode());
		assertTrue(users.body().contains("\"groupIds\":[\"Administrators\"]"), users.body());
		assertEquals(401, get(base + "users", "admin:wrong").statusCode());
		assertEquals(404, get(base + "no-such-service", null).statusCode());
	}

	private HttpResponse<String> get(String url, String credentials) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		if (credentials != null) {
			request.header("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
