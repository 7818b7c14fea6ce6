/*
 * Creates projects on the shared running server through its REST API as the administrator and
 * checks what the code views answer. The first test creates a project that has no connectors and
 * asks three views for a file it does not hold. The second test commits one C++ file to a
 * temporary Git repository and creates a project for it with the helpers of GitProjectMetricsTest.
 * It then uploads a compilation database, runs the project's jobs so the upload is applied, reads
 * the file's compilation info, and deletes the project.
 */
package com.melnevo.service.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;

import com.melnevo.service.metrics.GitProjectMetricsTest;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/**
 * The code views of the running server: they refuse file paths the project does not hold, and give the compilation
 * info of a C++ file.
 */
class TokenElementServiceTest {

	/**
	 * Both tests use this one server, fetched when the class loads.
	 */
	private static final RunningServer SERVER = RunningServer.get();

	/**
	 * An unknown file is refused: the code outline and the source download answer "not found", the content view
	 * answers without content ("not available").
	 */
	@Test
	void unknownPathIsRefused() throws Exception {
		// The project is created with no connectors, so it holds no files at all.
		String project = "metrics-content-views";
		HttpResponse<String> created = SERVER.send(SERVER.request("projects").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"name\": \"" + project + "\", \"publicIds\": [\""
						+ project + "\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": \"Java (default)\"}]}")),
				"admin:" + SERVER.adminKey);
		assertEquals(201, created.statusCode(), created.body());
		HttpResponse<String> outline = SERVER.getAsAdmin("projects/" + project + "/code-outline/src%2FNoSuch.java");
		assertEquals(404, outline.statusCode(), outline.body());
		HttpResponse<String> download = SERVER.getAsAdmin("projects/" + project + "/source-code-download/src/NoSuch.java");
		assertEquals(404, download.statusCode(), download.body());
		HttpResponse<String> content = SERVER.getAsAdmin("projects/" + project + "/content?uniform-path=src/NoSuch.java");
		// Unlike the other two views, the content view answers 204 rather than 404.
		assertEquals(204, content.statusCode(), content.body());
	}

	/**
	 * After a compilation database upload, the compilation info of the C++ file holds its compile command's define and
	 * include path.
	 */
	@Test
	void compilationInfoFollowsCompilationDatabase() throws Exception {
		String project = "cpp-compilation-info";
		Path directory = Files.createTempDirectory(project);
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("src"));
			Files.writeString(directory.resolve("src/calc.cpp"), "int limit() {\n\treturn CALC_MAX;\n}\n");
			// The commit time is one hour (3,600,000 ms) before now.
			GitProjectMetricsTest.commit(git, "calc", System.currentTimeMillis() - 3_600_000);
		}
		GitProjectMetricsTest.createProject(project, directory, "C++ (default)", "**.cpp");
		// One compile command for the file: its -D define and -I include path are what the final
		// assertion looks for.
		String database = "[{\"directory\": \"/build\", \"file\": \"/build/src/calc.cpp\", \"arguments\": "
				+ "[\"clang++\", \"-DCALC_MAX=10\", \"-Iinclude\", \"-c\", \"src/calc.cpp\"]}]";
		// A multipart body with the boundary "cdb" and a single part named "report", stored in the
		// partition "build".
		HttpResponse<String> uploaded = SERVER.send(SERVER.request("projects/" + project
				+ "/external-analysis/session/auto-create/report?format=COMPILATION_DATABASE&partition=build")
				.header("Content-Type", "multipart/form-data; boundary=cdb").POST(HttpRequest.BodyPublishers.ofString(
						"--cdb\r\nContent-Disposition: form-data; name=\"report\"; filename=\"compile_commands.json\""
								+ "\r\n\r\n" + database + "\r\n--cdb--\r\n")), "admin:" + SERVER.adminKey);
		assertEquals(204, uploaded.statusCode(), uploaded.body());
		// The upload is only applied by the jobs, so they must run before the info is read; the
		// job count is not checked.
		ServerWorker.runJobs(project, 500);
		HttpResponse<String> info = SERVER.getAsAdmin("projects/" + project
				+ "/content/compilation-info?uniform-path=src/calc.cpp");
		assertEquals(200, info.statusCode(), info.body());
		// -DCALC_MAX=10 is expected back as "#define CALC_MAX 10", and -Iinclude as the search
		// path "include".
		assertTrue(info.body().contains("\"#define CALC_MAX 10\"") && info.body().contains("\"searchPath\":\"include\""),
				info.body());
		// The response of the delete is not checked.
		SERVER.send(SERVER.request("projects/" + project).DELETE(), "admin:" + SERVER.adminKey);
	}
}
