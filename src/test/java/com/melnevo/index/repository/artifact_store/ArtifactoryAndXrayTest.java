package com.melnevo.index.repository.artifact_store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Projects reading from JFrog services (Artifactory, Xray) served by a local HTTP server. */
class ArtifactoryAndXrayTest {

	private static final RunningServer SERVER = RunningServer.get();

	/** The archive found by the connector's AQL search is downloaded; its file becomes the project's code. */
	@Test
	void archiveInArtifactoryIsProjectsCode() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("src/Cart.java"));
			out.write("class Cart {\n\tint size() {\n\t\treturn 0;\n\t}\n}\n".getBytes(StandardCharsets.UTF_8));
		}
		HttpServer artifactory = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		artifactory.createContext("/artifactory/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("api/repositories")) {
				answer(exchange, "[{\"key\": \"builds\"}]".getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("api/search/aql")) {
				answer(exchange, ("{\"results\": [{\"path\": \"uploads/master/1700000000000/app/code\", \"name\": "
						+ "\"code.zip\", \"size\": " + zip.size() + ", \"created\": \"2023-11-14T22:13:20.000Z\"}]}")
								.getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("/builds/uploads/master/1700000000000/app/code/code.zip")) {
				answer(exchange, zip.toByteArray());
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		artifactory.start();
		try {
			assertEquals(204, post("external-credentials", "{\"credentialsName\": \"artifactory-local\", \"uri\": "
					+ "\"http://localhost:" + artifactory.getAddress().getPort() + "/\", \"username\": \"reader\", "
					+ "\"password\": \"secret\", \"connectorTypeInfo\": {\"connectorType\": \"SOURCE_CODE_REPOSITORY\", "
					+ "\"connectorEnum\": \"ARTIFACTORY\"}}").statusCode());
			HttpResponse<String> created = post("projects", "{\"name\": \"artifactory\", \"publicIds\": "
					+ "[\"artifactory\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": \"Java (default)\"}], "
					+ "\"connectors\": [{\"type\": \"Artifactory\", \"connectorIdentifierOptionName\": "
					+ "\"Connector Identifier\", \"options\": {\"Connector Identifier\": \"artifacts\", \"Account\": "
					+ "\"artifactory-local\", \"Repository\": \"builds\", \"Included file names\": \"**.java\", "
					+ "\"Prefix Extraction Pattern\": \"\"}}]}");
			assertEquals(201, created.statusCode(), created.body());
			int jobs = ServerWorker.runJobs("artifactory", 300);
			assertTrue(jobs > 0 && jobs < 300, "jobs run: " + jobs);
			HttpResponse<String> log = SERVER.getAsAdmin("projects/artifactory/repository-logs");
			assertTrue(log.body().contains("\"repositoryIdentifier\":\"artifacts\""), log.body());
			HttpResponse<String> files = SERVER.getAsAdmin("projects/artifactory/source-code-download/src/Cart.java");
			assertTrue(files.body().contains("class Cart"), files.statusCode() + files.body());
		} finally {
			artifactory.stop(0);
		}
	}

	/** The project's JFrog Xray connector polls the builds and ignore rules of its JFrog project from Xray. */
	@Test
	void xrayConnectorPollsBuildsOfProject() throws Exception {
		Set<String> asked = ConcurrentHashMap.newKeySet();
		HttpServer xray = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		xray.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
			answer(exchange, (exchange.getRequestURI().getPath().endsWith("ignore_rules") ? "{\"data\": []}"
					: "{\"data\": [], \"offset\": -1}").getBytes(StandardCharsets.UTF_8));
		});
		xray.start();
		try {
			assertEquals(204, post("external-credentials", "{\"credentialsName\": \"xray-local\", \"uri\": "
					+ "\"http://localhost:" + xray.getAddress().getPort() + "/\", \"username\": \"\", \"password\": "
					+ "\"token\"}").statusCode());
			HttpResponse<String> created = post("projects", "{\"name\": \"xray\", \"publicIds\": [\"xray\"], "
					+ "\"codeScopes\": [{\"name\": \"Default\", \"profile\": \"Java (default)\"}], \"connectors\": "
					+ "[{\"type\": "
					+ "\"JFrog Xray\", \"connectorIdentifierOptionName\": \"SCA Connector Identifier\", \"options\": "
					+ "{\"SCA Connector Identifier\": \"xray\", \"Account\": \"xray-local\", \"JFrog Project Keys\": "
					+ "\"shop\"}}]}");
			assertEquals(201, created.statusCode(), created.body());
			ServerWorker.runJobs("xray", 300);
			assertTrue(asked.contains("/xray/api/v1/builds?limit=200&offset=0&projectKey=shop"), asked::toString);
			assertTrue(asked.stream().anyMatch(path -> path.startsWith("/xray/api/v1/ignore_rules")), asked::toString);
		} finally {
			xray.stop(0);
		}
	}

	private static void answer(HttpExchange exchange, byte[] body) throws java.io.IOException {
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static HttpResponse<String> post(String path, String json) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + SERVER.adminKey);
	}
}
