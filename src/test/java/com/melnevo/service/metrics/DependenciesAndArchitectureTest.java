package com.melnevo.service.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import tools.jackson.databind.JsonNode;

/**
 * A Python Git project whose jobs ran: its pyproject.toml declares the package "shop" under "src", so the import of
 * app/main.py resolves to src/shop/cart.py.
 */
class DependenciesAndArchitectureTest {

	private static final RunningServer SERVER = RunningServer.get();

	private static final String PROJECT = "projects/metrics-deps/";

	@BeforeAll
	static void createProjectAndRunJobs() throws Exception {
		Path directory = Files.createTempDirectory("metrics-deps");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("src/shop"));
			Files.createDirectories(directory.resolve("app"));
			Files.writeString(directory.resolve("pyproject.toml"),
					"[tool.setuptools]\npackages = [\"shop\"]\npackage-dir = {\"\" = \"src\"}\n");
			Files.writeString(directory.resolve("src/shop/cart.py"), "class Cart:\n    pass\n");
			Files.writeString(directory.resolve("app/main.py"), "from shop.cart import Cart\n\ncart = Cart()\n");
			GitProjectMetricsTest.commit(git, "first", System.currentTimeMillis() / 1000 * 1000 - 60_000);
		}
		GitProjectMetricsTest.createProject("metrics-deps", directory, "Python (default)", "**.py, **.toml");
	}

	/** The dependency resolved through the build file's packages is listed. */
	@Test
	void buildFilePackagesResolveImports() throws Exception {
		String dump = GitProjectMetricsTest.get(PROJECT, "dependencies/debug/dump?t=HEAD");
		assertTrue(dump.contains("app/main.py:\n - src/shop/cart.py\n"), dump);
	}

	/**
	 * An uploaded architecture where App may not use Shop (default deny) is assessed with that one violation, which
	 * carries the id of its finding.
	 */
	@Test
	void uploadedArchitectureReportsViolation() throws Exception {
		String architecture = "<solmerio-architecture xmlns=\"http://solmerio.cs.tum.edu/ns/architecture\" file-based="
				+ "\"true\"><component name=\"App\" pos=\"0,0\" dim=\"100,50\"><code-mapping regex=\"app/.*\"/></component>"
				+ "<component name=\"Shop\" pos=\"0,100\" dim=\"100,50\"><code-mapping regex=\"src/shop/.*\"/>"
				+ "</component></solmerio-architecture>";
		HttpResponse<String> uploaded = SERVER.send(SERVER.request(PROJECT + "architectures").header("Content-Type",
				"multipart/form-data; boundary=b4").POST(BodyPublishers.ofString("--b4\r\nContent-Disposition: "
						+ "form-data; name=\"architectures/shop.architecture\"\r\nContent-Type: application/octet-stream"
						+ "\r\n\r\n" + architecture + "\r\n--b4--\r\n")), "admin:" + SERVER.adminKey);
		assertEquals(204, uploaded.statusCode(), uploaded.body());
		ServerWorker.runJobs("metrics-deps", 500);
		JsonNode assessment = JsonUtils.deserializeFromJson(GitProjectMetricsTest.get(PROJECT,
				"architectures/assessments/architectures%2Fshop.architecture"));
		assertEquals(1, assessment.get("violationCount").asInt(), assessment::toString);
		assertEquals("INVALID", assessment.at("/policies/0/assessmentType").asString());
		assertEquals("app/main.py", assessment.at("/policies/0/dependencies/0/from").asString());
		// the violating dependency leads to its finding
		assertTrue(GitProjectMetricsTest.get(PROJECT, "findings/list").matches(".*\"message\":\"Dependency from "
				+ "app/main.py to src/shop/cart.py violates [^}]*},\"id\":\"" + assessment.at(
						"/policies/0/dependencies/0/findingId").asString() + "\".*"), assessment::toString);
	}
}
