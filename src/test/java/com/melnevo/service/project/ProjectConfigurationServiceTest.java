package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

import com.melnevo.ui.AuditLogLines;
import com.melnevo.ui.ServerWorker;

import tools.jackson.databind.node.ObjectNode;

/** Changing and deleting a project with a Git connector, through the running server, with the jobs this queues. */
class ProjectConfigurationServiceTest {

	/**
	 * A changed code scope (an excluded path) is stored and, asked for, re-analyses the project: the project is
	 * marked as re-analysing (also after a name-only change, and can't be deleted without force) until the queued jobs
	 * ran, after which the commits are listed again.
	 */
	@Test
	void changedCodeScopeReanalysesProject() throws Exception {
		var repository = ProjectFixture.gitProject("config-update");
		ServerWorker.runJobs("config-update", 500);
		HttpResponse<String> read = ProjectFixture.send("GET", "projects/config-update/configuration", null);
		assertEquals(200, read.statusCode(), read.body());
		ObjectNode configuration = JsonUtils.deserializeFromJson(read.body(), ObjectNode.class);
		((ObjectNode) configuration.get("codeScopes").get(0)).putArray("pathExcludes").add("two.txt");

		HttpResponse<String> changed = ProjectFixture.send("PUT",
				"projects/config-update/configuration?reanalyze-if-required=true", configuration.toString());
		assertEquals(200, changed.statusCode(), changed.body());
		assertEquals("true", changed.body());
		assertTrue(project("config-update").contains("\"reanalyzing\":true"));
		configuration.put("name", "Config Renamed");
		assertEquals("false", ProjectFixture.send("PUT",
				"projects/config-update/configuration?reanalyze-if-required=true", configuration.toString()).body());
		assertTrue(project("config-update").contains("\"reanalyzing\":true"));
		assertEquals(400, ProjectFixture.send("DELETE", "projects/config-update", null).statusCode());
		assertEquals(1, ServerWorker.runJobs("config-update", 500));
		int jobs = ServerWorker.runJobs("config-update", 500);
		assertTrue(jobs > 0 && jobs < 500, "jobs run: " + jobs);
		assertTrue(project("config-update").contains("\"reanalyzing\":false"));
		assertTrue(ProjectFixture.send("GET", "projects/config-update/configuration", null).body()
				.contains("\"two.txt\""));
		String log = ProjectFixture.send("GET", "projects/config-update/repository-logs", null).body();
		assertTrue(log.contains(repository.four().getName()), log);
	}

	/**
	 * Each file lies in the first code scope whose patterns take it, the Default scope last: "Tests" takes test/**,
	 * Default src/** but src/Shop.java and the generated src/Gen.java; files that no scope takes have no content
	 * and no findings. With src/Cart.java added to "Tests", the re-analysis moves it there, leaving Default empty.
	 */
	@Test
	void codeScopePatternsPlaceFiles() throws Exception {
		Path directory = Files.createTempDirectory("code-scopes");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("src"));
			Files.createDirectories(directory.resolve("test"));
			for (String file : new String[] { "src/Shop", "src/Cart", "src/Gen", "test/CartTest" }) {
				Files.writeString(directory.resolve(file + ".java"), (file.endsWith("Gen") ? "// @generated\n" : "")
						+ "import sun.misc.Unsafe;\n\npublic class " + file.substring(file.indexOf('/') + 1) + " {\n}\n");
			}
			git.add().addFilepattern(".").call();
			git.commit().setMessage("files").call();
		}
		ProjectFixture.gitAccount("code-scopes", directory);
		HttpResponse<String> created = ProjectFixture.send("POST", "projects", "{\"name\":\"code-scopes\",\"publicIds\":"
				+ "[\"code-scopes\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\",\"pathIncludes\":"
				+ "[\"src/**\"],\"pathExcludes\":[\"src/Shop.java\"],\"contentExcludes\":[\"@generated\"]},{\"name\":"
				+ "\"Tests\",\"profile\":\"Java (default)\",\"pathIncludes\":[\"test/**\"]}],\"branchingConfiguration\":"
				+ "{\"branchConfigurations\":[{\"branchPattern\":\".*\",\"timespan\":\"10 years\"}]},\"connectors\":["
				+ ProjectFixture.gitConnector("code-scopes").replace("**.txt", "**.java") + "]}");
		assertEquals(201, created.statusCode(), created.body());
		ServerWorker.runJobs("code-scopes", 500);
		assertEquals("{\"src/Cart.java\":\"FILE\"}", get("resource-type/children?uniform-path=src"));
		assertEquals("{\"-code-scopes-/Default/src/Cart.java\":\"FILE\"}",
				get("resource-type/children?uniform-path=-code-scopes-/Default/src"));
		assertEquals("{\"-code-scopes-/Tests/test/CartTest.java\":\"FILE\"}",
				get("resource-type/children?uniform-path=-code-scopes-/Tests/test"));
		String findings = get("findings/list");
		assertTrue(findings.contains("\"src/Cart.java\"") && findings.contains("\"test/CartTest.java\"")
				&& !findings.contains("src/Shop.java") && !findings.contains("src/Gen.java"), findings);

		ObjectNode configuration = JsonUtils.deserializeFromJson(get("configuration"), ObjectNode.class);
		((ObjectNode) configuration.get("codeScopes").get(1)).putArray("pathIncludes").add("test/**")
				.add("src/Cart.java");
		HttpResponse<String> changed = ProjectFixture.send("PUT",
				"projects/code-scopes/configuration?reanalyze-if-required=true", configuration.toString());
		assertEquals(200, changed.statusCode(), changed.body());
		ServerWorker.runJobs("code-scopes", 500);
		ServerWorker.runJobs("code-scopes", 500);
		assertEquals("{\"-code-scopes-/Tests/src/Cart.java\":\"FILE\"}",
				get("resource-type/children?uniform-path=-code-scopes-/Tests/src"));
		assertEquals("{\"-code-scopes-/Tests\":\"CONTAINER\"}", get("resource-type/children?uniform-path=-code-scopes-"));
	}

	/**
	 * A project created without branching configuration gets the default one, so its configuration read back is
	 * accepted: a new name is stored without re-analysis, a changed time span of a branch needs one and is stored once
	 * the request allows it.
	 */
	@Test
	void editsAreStoredUnlessReanalysisIsRequired() throws Exception {
		ProjectFixture.gitAccount("config-edit");
		assertEquals(201, ProjectFixture.send("POST", "projects", "{\"name\":\"config-edit\",\"publicIds\":"
				+ "[\"config-edit\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
				+ "\"connectors\":[" + ProjectFixture.gitConnector("config-edit") + "]}").statusCode());
		ObjectNode configuration = configuration();
		configuration.put("name", "Config Edited");
		assertEquals("false", edit(configuration, false));
		assertEquals("Config Edited", configuration().get("name").asString());

		((ObjectNode) configuration.get("branchingConfiguration").get("branchConfigurations").get(1)).put("startDate",
				"2 years");
		assertEquals("true", edit(configuration, false));
		assertFalse(configuration().toString().contains("2 years"));
		assertEquals("true", edit(configuration, true));
		assertTrue(configuration().toString().contains("2 years"));
	}

	/** A removed excluded path of a code scope needs a re-analysis, as an added one does. */
	@Test
	void removedExcludedPathNeedsReanalysis() throws Exception {
		ProjectFixture.gitAccount("config-excludes");
		assertEquals(201, ProjectFixture.send("POST", "projects", "{\"name\":\"config-excludes\",\"publicIds\":"
				+ "[\"config-excludes\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\","
				+ "\"pathExcludes\":[\"two.txt\"]}],\"connectors\":[" + ProjectFixture.gitConnector("config-excludes")
				+ "]}").statusCode());
		HttpResponse<String> read = ProjectFixture.send("GET", "projects/config-excludes/configuration", null);
		ObjectNode configuration = JsonUtils.deserializeFromJson(read.body(), ObjectNode.class);
		((ObjectNode) configuration.get("codeScopes").get(0)).putArray("pathExcludes");
		assertEquals("true", ProjectFixture.send("PUT", "projects/config-excludes/configuration?reanalyze-if-required="
				+ "false", configuration.toString()).body());
	}

	/**
	 * Included branches and file names written one per line are split as in the comma form: the new project analyses
	 * branch feature, and the edited file names (after a "##" comment line) re-analyse the history, which then holds
	 * src/other/Extra.java from the first commit on. A changed start revision needs a re-analysis as well, a changed
	 * polling interval does not.
	 */
	@Test
	void optionValuesOnePerLineAndChangesThatNeedReanalysis() throws Exception {
		Path directory = Files.createTempDirectory("config-lines");
		long first = System.currentTimeMillis() / 1000 * 1000 - 4 * 3_600_000;
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			Files.createDirectories(directory.resolve("src/main"));
			Files.createDirectories(directory.resolve("src/other"));
			Files.writeString(directory.resolve("src/other/Extra.java"), "class Extra {\n}\n");
			commit(git, directory, "src/main/A.java", first);
			commit(git, directory, "src/main/B.java", first + 3_600_000);
			git.checkout().setCreateBranch(true).setName("feature").call();
			commit(git, directory, "src/main/F.java", first + 7_200_000);
			git.checkout().setName("main").call();
			commit(git, directory, "src/main/C.java", first + 10_800_000);
		}
		ProjectFixture.gitAccount("config-lines", directory);
		String connector = ProjectFixture.gitConnector("config-lines").replace("**.txt", "src/main/**.java\\n"
				+ "src/main/none/**.java").replace("\"master\"", "\"main\",\"Enable branch analysis\":\"true\","
						+ "\"Included branches\":\"main\\nfeature\"");
		HttpResponse<String> created = ProjectFixture.send("POST", "projects", "{\"name\":\"config-lines\","
				+ "\"publicIds\":[\"config-lines\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":"
				+ "\"Java (default)\"}],\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchPattern\":"
				+ "\".*\",\"timespan\":\"10 years\"}]},\"connectors\":[" + connector + "]}");
		assertEquals(201, created.statusCode(), created.body());
		ServerWorker.runJobs("config-lines", 500);
		String lines = "projects/config-lines/";
		String feature = ProjectFixture.send("GET", lines + "resource-type/children?uniform-path=src/main"
				+ "&t=feature:HEAD", null).body();
		assertTrue(feature.contains("\"src/main/F.java\":\"FILE\"") && feature.contains("A.java"), feature);

		ObjectNode configuration = JsonUtils.deserializeFromJson(ProjectFixture.send("GET", lines + "configuration",
				null).body(), ObjectNode.class);
		ObjectNode options = (ObjectNode) configuration.get("connectors").get(0).get("options");
		options.put("Polling interval", "2m");
		assertEquals("false", ProjectFixture.send("PUT", lines + "configuration?reanalyze-if-required=false",
				configuration.toString()).body());
		options.put("Start revision", "2024-01-01");
		assertEquals("true", ProjectFixture.send("PUT", lines + "configuration?reanalyze-if-required=false",
				configuration.toString()).body());
		options.remove("Start revision");
		options.put("Included file names", "## sources and others\nsrc/main/**.java\nsrc/other/**.java");
		assertEquals("true", ProjectFixture.send("PUT", lines + "configuration?reanalyze-if-required=true",
				configuration.toString()).body());
		ServerWorker.runJobs("config-lines", 500);
		ServerWorker.runJobs("config-lines", 500);
		assertEquals("{\"src/other/Extra.java\":\"FILE\"}", ProjectFixture.send("GET", lines
				+ "resource-type/children?uniform-path=src/other&t=main:" + first, null).body());
	}

	/** A "##" comment line is dropped whole: the file name after a comma in it is not included. */
	@Test
	void commentLineWithCommaIncludesNothing() throws Exception {
		ProjectFixture.gitAccount("config-comment");
		HttpResponse<String> created = ProjectFixture.send("POST", "projects", "{\"name\":\"config-comment\","
				+ "\"publicIds\":[\"config-comment\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":"
				+ "\"Java (default)\"}],\"connectors\":[" + ProjectFixture.gitConnector("config-comment")
						.replace("**.txt", "## was one.txt, four.txt\\none.txt") + "]}");
		assertEquals(201, created.statusCode(), created.body());
		ServerWorker.runJobs("config-comment", 500);
		String files = ProjectFixture.send("GET", "projects/config-comment/resource-type/children?uniform-path=",
				null).body();
		assertTrue(files.contains("\"one.txt\"") && !files.contains("four.txt"), files);
	}

	/**
	 * A branching configuration in the form the version 55 migration writes is accepted, and its start date
	 * "no restriction" analyses the whole history, from a commit 800 days old on.
	 */
	@Test
	void migratedBranchingConfigurationAnalysesWholeHistory() throws Exception {
		Path directory = Files.createTempDirectory("config-migrated");
		long now = System.currentTimeMillis();
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("src/main"));
			commit(git, directory, "src/main/A.java", now - 800 * 86_400_000L);
			commit(git, directory, "src/main/B.java", now - 700 * 86_400_000L);
			commit(git, directory, "src/main/C.java", now - 3_600_000);
		}
		ProjectFixture.gitAccount("config-migrated", directory);
		HttpResponse<String> created = ProjectFixture.send("POST", "projects", "{\"name\":\"config-migrated\","
				+ "\"publicIds\":[\"config-migrated\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":"
				+ "\"Java (default)\"}],\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchNamePattern\":"
				+ "\".*\",\"startDate\":\"no restriction\"}]},\"connectors\":["
				+ ProjectFixture.gitConnector("config-migrated").replace("**.txt", "**.java") + "]}");
		assertEquals(201, created.statusCode(), created.body());
		ServerWorker.runJobs("config-migrated", 500);
		String log = ProjectFixture.send("GET", "projects/config-migrated/repository-logs", null).body();
		// the root commit A is the import commit, B is listed as itself
		assertTrue(log.contains("\"message\":\"src/main/B.java\""), log);
	}

	/** Commits the Java class of the file and all other files at the time. */
	private static void commit(Git git, Path directory, String file, long time) throws Exception {
		Files.writeString(directory.resolve(file), "class " + file.substring(9, 10) + " {\n}\n");
		git.add().addFilepattern(".").call();
		PersonIdent person = new PersonIdent("dev", "dev@example.com", new Date(time), TimeZone.getTimeZone("UTC"));
		git.commit().setMessage(file).setAuthor(person).setCommitter(person).call();
	}

	/** An administrator's change of a project is audited with the administrator's name as the request's log user. */
	@Test
	void changeIsAuditedWithActingUser() throws Exception {
		ProjectFixture.gitProject("config-audit");
		ObjectNode configuration = JsonUtils.deserializeFromJson(ProjectFixture.send("GET",
				"projects/config-audit/configuration", null).body(), ObjectNode.class);
		configuration.put("name", "Config Audited");
		try (AuditLogLines audit = new AuditLogLines()) {
			assertEquals("false", ProjectFixture.send("PUT", "projects/config-audit/configuration",
					configuration.toString()).body());
			assertTrue(audit.lines.contains("Changed project configuration of project config-audit without "
					+ "re-analysis (acting user: admin) [admin]"), audit.lines.toString());
		}
	}

	/** A deleted project is gone once the deletion job queued for it ran. */
	@Test
	void deletedProjectIsRemovedByItsJob() throws Exception {
		ProjectFixture.gitProject("config-delete");
		assertEquals(204, ProjectFixture.send("DELETE", "projects/config-delete", null).statusCode());
		ServerWorker.runJobs("config-delete", 50);
		HttpResponse<String> read = ProjectFixture.send("GET", "projects/config-delete", null);
		assertEquals(404, read.statusCode(), read.body());
	}

	/** GETs the path below the code-scopes project (200 OK) and returns the body. */
	private static String get(String path) throws Exception {
		HttpResponse<String> response = ProjectFixture.send("GET", "projects/code-scopes/" + path, null);
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	/** Reads the configuration of the project of the edit test. */
	private static ObjectNode configuration() throws Exception {
		HttpResponse<String> read = ProjectFixture.send("GET", "projects/config-edit/configuration", null);
		assertEquals(200, read.statusCode(), read.body());
		return JsonUtils.deserializeFromJson(read.body(), ObjectNode.class);
	}

	/** Puts the configuration of the project of the edit test; returns the answer (whether re-analysis is required). */
	private static String edit(ObjectNode configuration, boolean reanalyzeIfRequired) throws Exception {
		HttpResponse<String> edited = ProjectFixture.send("PUT",
				"projects/config-edit/configuration?reanalyze-if-required=" + reanalyzeIfRequired,
				configuration.toString());
		assertEquals(200, edited.statusCode(), edited.body());
		return edited.body();
	}

	private static String project(String id) throws Exception {
		HttpResponse<String> response = ProjectFixture.send("GET", "projects/" + id, null);
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}
}
