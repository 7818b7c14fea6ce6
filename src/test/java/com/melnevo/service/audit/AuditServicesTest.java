/*
 * Builds, once for the whole class, a Git repository with two Java files and a copy of the default
 * Java analysis profile that switches on redundant literal analysis and 3rd-party dependencies. It
 * then creates a project on this repository through a shared helper. The treemap and dependency
 * tests call non-api endpoints of the running server, parse the JSON, and look files up by uniform
 * path in the returned treemap. The benchmark test downloads a zip of all projects and reads this
 * project's entry.
 */
package com.melnevo.service.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.metrics.GitProjectMetricsTest;
import com.melnevo.ui.RunningServer;

import tools.jackson.databind.JsonNode;

/**
 * The audit services of the older framework on a Java Git project whose benchmark profile (a copy of the Java profile)
 * enables the redundant literal analysis and 3rd-party dependencies: Shop.java imports two outside types and holds
 * "discount" twice, Cart.java holds it once.
 */
class AuditServicesTest {

	private static final RunningServer SERVER = RunningServer.get();

	@BeforeAll
	static void createProjectAndRunJobs() throws Exception {
		Path directory = Files.createTempDirectory("audit-git");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			// Shop.java imports java.util.List and org.junit.Test and uses "discount" in a field
			// initializer and in the return of b().
			Files.writeString(directory.resolve("Shop.java"), "import java.util.List;\nimport org.junit.Test;\n\n"
					+ "public class Shop {\n\tString a = \"discount\";\n\n\t/** Docs. */\n\tpublic String b() {\n"
					+ "\t\treturn \"discount\";\n\t}\n}\n");
			Files.writeString(directory.resolve("Cart.java"), "public class Cart {\n\t/** Docs. */\n\tpublic String c() {\n"
					+ "\t\treturn \"discount\";\n\t}\n}\n");
			// The commit time is the current time cut to whole seconds, then moved one minute
			// back; for example, 125678 ms becomes 125000 and then 65000.
			GitProjectMetricsTest.commit(git, "first", System.currentTimeMillis() / 1000 * 1000 - 60_000);
		}
		// The default Java profile is fetched as JSON and renamed to Audit-Benchmark-Java, the
		// name the project refers to below.
		ObjectNode profile = (ObjectNode) new ObjectMapper().readTree(SERVER.getAsAdmin(
				"analysis-profiles/Java%20(default)").body());
		profile.put("name", "Audit-Benchmark-Java").withObject("options").put("Enable Redundant Literal Analysis",
				"true");
		// Walks the groups of every quality indicator and sets the 3rd-party option only in groups
		// named Architecture Conformance; other groups keep their options.
		for (var indicator : profile.get("qualityIndicators")) {
			for (var group : indicator.get("groups")) {
				if (group.get("name").asText().equals("Architecture Conformance")) {
					((ObjectNode) group).withObject("options").put("Include 3rd-party dependencies", "true");
				}
			}
		}
		// The changed profile is posted as a new profile and must be accepted with 204 before the
		// project can use it.
		HttpResponse<String> created = SERVER.send(SERVER.request("analysis-profiles").header("Content-Type",
				"application/json").POST(HttpRequest.BodyPublishers.ofString(profile.toString())),
				"admin:" + SERVER.adminKey);
		assertEquals(204, created.statusCode(), created.body());
		// The project covers only files matching **.java in the temporary repository.
		GitProjectMetricsTest.createProject("audit-git", directory, "Audit-Benchmark-Java", "**.java");
	}

	/** "discount" occurs three times in the two files, twice in Shop.java, which is colored darker. */
	@Test
	void redundantLiteralTreemap() throws Exception {
		JsonNode wrapper = get("p/audit-git/redundant-literal-treemap/?area-metric=1&color-gradation=true");
		assertEquals(3, wrapper.get("overallHits").asInt(), wrapper::toString);
		assertEquals(2, wrapper.get("affectedFiles").asInt());
		assertEquals(2, wrapper.at("/treemap/children").size(), wrapper::toString);
		assertEquals("2 occurrences of 1 redundant literals.", file(wrapper, "Shop.java").get("metricValue").asString());
		assertEquals("#0000ff", file(wrapper, "Shop.java").get("color").asString());
		assertEquals("1 occurrences of 1 redundant literals.", file(wrapper, "Cart.java").get("metricValue").asString());
		// minOccurrences=4 is above the three occurrences of the only literal, so no file counts
		// as affected.
		JsonNode rare = get("p/audit-git/redundant-literal-treemap/?area-metric=1&minOccurrences=4");
		assertEquals(0, rare.get("affectedFiles").asInt(), rare::toString);
	}

	/** The outside packages of Shop.java are listed (cropped to two segments) and mark it in the treemap. */
	@Test
	void technologyDependenciesAndTreemap() throws Exception {
		// Depth 2 crops org.junit.Test to org.junit and java.util.List to java.util; the
		// comparison is on exact JSON text, so order matters as well.
		assertEquals("[\"java.util\",\"org.junit\"]",
				get("p/audit-git/technology-dependencies?package-depth=2").toString());
		// Filtering by org.junit leaves Shop.java as the only affected path, while Cart.java stays
		// in the treemap with its no-dependency text.
		JsonNode wrapper = get("p/audit-git/technology-treemap/?area-metric=1&dependency=org.junit");
		assertEquals("[\"Shop.java\"]", wrapper.get("affectedPaths").toString(), wrapper::toString);
		assertEquals("Uses org.junit.Test", file(wrapper, "Shop.java").get("metricValue").asString());
		assertEquals("No 3rd-party dependencies.", file(wrapper, "Cart.java").get("metricValue").asString());
	}

	/** The download of all benchmark results holds the project's result with its size. */
	@Test
	void allProjectsBenchmark() throws Exception {
		// The benchmark download is outside the api path, so its URL is made by replacing api/
		// with the endpoint name; Basic credentials are encoded by hand because the request goes
		// through a new HttpClient.
		HttpResponse<byte[]> download = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
				SERVER.api.replace("api/", "all-project-benchmark"))).header("Authorization", "Basic " + Base64
						.getEncoder().encodeToString(("admin:" + SERVER.adminKey).getBytes(StandardCharsets.UTF_8)))
				.build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, download.statusCode());
		// Collects every entry name so the failure message can list what the zip held.
		String entries = "";
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download.body()))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				entries += entry.getName() + " ";
				// The entry name is the project id, a dash, the current version constant and
				// .json.
				if (entry.getName().equals("audit-git-" + EMelnevoVersion.CURRENT_VERSION + ".json")) {
					JsonNode result = JsonUtils.deserializeFromJson(new String(zip.readAllBytes(),
							StandardCharsets.UTF_8));
					// The 13 matches the lines of both files other than blank lines and the Docs
					// comments: 8 in Shop.java and 5 in Cart.java.
					assertEquals(13.0, result.at("/doubleMetricValues/System Size (SLOC)").asDouble(), result::toString);
					// Returns at the first matching entry; if no entry matches, the loop ends and
					// the error below is thrown.
					return;
				}
			}
		}
		throw new AssertionError("no benchmark result of audit-git: " + entries);
	}

	/** Returns the node of the file in the treemap of the wrapper. */
	private static JsonNode file(JsonNode wrapper, String uniformPath) {
		// Scans the treemap's direct children only and compares their uniformPath exactly; a
		// missing file fails with the whole wrapper in the message.
		for (JsonNode file : wrapper.at("/treemap/children")) {
			if (file.get("uniformPath").asString().equals(uniformPath)) {
				return file;
			}
		}
		throw new AssertionError(uniformPath + " not in " + wrapper);
	}

	private static JsonNode get(String path) throws Exception {
		// Strips api/ from the base URL so the given path addresses a non-api endpoint; any status
		// other than 200 fails with the response body shown.
		HttpResponse<String> response = SERVER.send(HttpRequest.newBuilder(URI.create(SERVER.api.replace("api/",
				"") + path)).header("Accept", "application/json"), "admin:" + SERVER.adminKey);
		assertEquals(200, response.statusCode(), response.body());
		return JsonUtils.deserializeFromJson(response.body());
	}
}
