package com.melnevo.index.repository.artifact_store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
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

	/**
	 * The project's JFrog Xray connector imports the builds of its JFrog project with their violations; a build made
	 * from the head of the project's Git repository gives the security violations of that commit.
	 */
	@Test
	void xrayViolationsOfBuildAreThoseOfItsCommit() throws Exception {
		Path directory = Files.createTempDirectory("xray-git");
		String revision;
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.writeString(directory.resolve("Shop.java"), "class Shop {\n}\n");
			git.add().addFilepattern(".").call();
			revision = git.commit().setMessage("shop").call().getName();
		}
		String version = "{\"version\": \"7\", \"violations\": 1, \"scans_status\": {\"overall\": {\"status\": "
				+ "\"DONE\", \"time\": \"2024-01-02T00:00:00Z\"}}}";
		Map<String, String> answers = Map.of("/xray/api/v1/builds", "{\"data\": [{\"name\": \"shop-app\", "
				+ "\"build_repository\": \"shop-build-info\", \"latest_version\": \"7\", \"updated_at\": "
				+ "\"2024-01-02T00:00:00Z\"}], \"offset\": -1}", "/xray/api/v1/builds/"
						+ Base64.getEncoder().encodeToString("shop-app".getBytes(StandardCharsets.UTF_8)) + "/versions",
				"{\"data\": [" + version + "], \"offset\": -1}", "/xray/api/v2/summary/build", "{\"issues\": []}",
				"/xray/ui/unified/userIssues/details", "{\"data\": [{\"issue_id\": \"XRAY-4711\", \"type\": "
						+ "\"security\", \"summary\": \"Remote code execution in log4j\", \"severity\": \"Critical\", "
						+ "\"sources\": [{\"source\": \"log4j-core\", \"source_version\": \"2.14.0\"}]}], "
						+ "\"total_count\": 1}", "/artifactory/api/build/shop-app/7", "{\"buildInfo\": {\"name\": "
						+ "\"shop-app\", \"number\": \"7\", \"vcs\": [{\"revision\": \"" + revision + "\"}]}}");
		HttpServer xray = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		xray.createContext("/", exchange -> answer(exchange, answers.getOrDefault(exchange.getRequestURI().getPath(),
				"{\"data\": []}").getBytes(StandardCharsets.UTF_8)));
		xray.start();
		try {
			assertEquals(204, SERVER.send(SERVER.request("options/server/git.clone.directory").header("Content-Type",
					"application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"cloneDirectory\": \""
							+ Files.createTempDirectory("xray-clones") + "\"}")), "admin:" + SERVER.adminKey)
					.statusCode());
			assertEquals(204, post("external-credentials", "{\"credentialsName\": \"xray-git\", \"uri\": \""
					+ directory.toUri() + "\", \"username\": \"\", \"password\": \"\", \"connectorTypeInfo\": "
					+ "{\"connectorType\": \"SOURCE_CODE_REPOSITORY\", \"connectorEnum\": \"GIT\"}}").statusCode());
			assertEquals(204, post("external-credentials", "{\"credentialsName\": \"xray-local\", \"uri\": "
					+ "\"http://localhost:" + xray.getAddress().getPort() + "/\", \"username\": \"\", \"password\": "
					+ "\"token\"}").statusCode());
			HttpResponse<String> created = post("projects", "{\"name\": \"xray\", \"publicIds\": [\"xray\"], "
					+ "\"codeScopes\": [{\"name\": \"Default\", \"profile\": \"Java (default)\"}], \"connectors\": "
					+ "[{\"type\": \"Git\", \"connectorIdentifierOptionName\": \"Connector Identifier\", \"options\": "
					+ "{\"Connector Identifier\": \"git\", \"Account\": \"xray-git\", \"Included file names\": "
					+ "\"**.java\", \"Default branch name\": \"master\"}}, {\"type\": \"JFrog Xray\", "
					+ "\"connectorIdentifierOptionName\": \"SCA Connector Identifier\", \"options\": "
					+ "{\"SCA Connector Identifier\": \"xray\", \"Account\": \"xray-local\", \"JFrog Project Keys\": "
					+ "\"shop\"}}]}");
			assertEquals(201, created.statusCode(), created.body());
			ServerWorker.runJobs("xray", 300);
			HttpResponse<String> violations = SERVER.getAsAdmin("projects/xray/security/violations/for-commit?t=master:HEAD");
			assertTrue(violations.body().contains("XRAY-4711") && violations.body().contains("shop-app"),
					violations.statusCode() + violations.body());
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
