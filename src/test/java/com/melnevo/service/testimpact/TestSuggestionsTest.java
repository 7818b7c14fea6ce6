package com.melnevo.service.testimpact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.DeleteProjectTrigger;

import tools.jackson.databind.JsonNode;

import com.melnevo.service.testimpact.test_suggestion.TestSuggestionTrigger;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;
import com.melnevo.ui.ServerWorker;

/**
 * Test suggestions and extract-method suggestions on real data: a Git project with a class whose add() changes in the
 * second commit, two test classes (generic test implementations) whose tests (1 s and 1.5 s) a testwise upload before
 * that commit links with them, and a long method whose loops each declare their own variable {@code v}.
 */
class TestSuggestionsTest {

	private static final RunningServer SERVER = RunningServer.get();

	private static final String PROJECT = "test-suggestions-git";

	/** Commit time of the first commit (ms). */
	private static final long FIRST = 1_700_000_000_000L;

	@BeforeAll
	static void analyseProjectUploadCoverageAndChangeCode() throws Exception {
		assertEquals(204, SERVER.send(SERVER.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("suggestion-clones") + "\"}")),
				"admin:" + SERVER.adminKey).statusCode());
		assertEquals(204, post("analysis-profiles", SERVER.getAsAdmin("analysis-profiles/Java%20(default)").body()
				.replace("\"name\":\"Java (default)\"", "\"name\":\"" + PROJECT + "\"").replace(
						"\"Generic test implementation patterns\":\"\"",
						"\"Generic test implementation patterns\":\"**/*Test.java\"")).statusCode());
		try (Git git = createProject(PROJECT)) {
			Path directory = git.getRepository().getWorkTree().toPath();
			String boundary = "suggestion-boundary";
			HttpResponse<String> upload = SERVER.send(SERVER.request("projects/" + PROJECT
					+ "/external-analysis/session/auto-create/report?format=TESTWISE_COVERAGE&partition=unit")
					.header("Content-Type", "multipart/form-data; boundary=" + boundary)
					.POST(HttpRequest.BodyPublishers.ofString("--" + boundary + "\r\nContent-Disposition: form-data; "
							+ "name=\"report\"; filename=\"report\"\r\nContent-Type: application/octet-stream\r\n\r\n"
							+ """
							{"version": 2, "files": [{"path": "src/shop/Cart.java", "coverableLines": "5,9"}],
							 "tests": [{"uniformPath": "CartTest/testAdd", "result": "PASSED", "duration": 1.0,
							 "testLocations": ["src/shop/CartTest.java"], "coverage": {"0": "5"}},
							 {"uniformPath": "OrderTest/testRemove", "result": "PASSED", "duration": 1.5,
							 "testLocations": ["src/shop/OrderTest.java"], "coverage": {"0": "9"}}]}
							""" + "\r\n--" + boundary + "--\r\n")), "admin:" + SERVER.adminKey);
			assertEquals(204, upload.statusCode(), upload.body());
			ServerWorker.runJobs(PROJECT, 500);
			commit(git, directory, "int a = 3;\n\t\treturn a;", FIRST + 7_200_000);
			ServerWorker.runJobs(PROJECT, 500);
		}
	}

	/**
	 * Creates a Git repository with the first commit and its project (the test classes as generic test
	 * implementations), runs the project's jobs and returns the repository.
	 */
	private static Git createProject(String project) throws Exception {
		Path directory = Files.createTempDirectory(project);
		Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call();
		commit(git, directory, "return 1;", FIRST);
		assertEquals(204, post("external-credentials", "{\"credentialsName\":\"" + project + "\",\"uri\":\""
				+ directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		HttpResponse<String> created = post("projects", "{\"name\":\"" + project + "\",\"publicIds\":[\""
				+ project + "\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"" + PROJECT + "\"}],"
				+ "\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchPattern\":\".*\","
				+ "\"timespan\":\"10 years\"}]},\"connectors\":[{\"type\":\"Git\","
				+ "\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{"
				+ "\"Connector Identifier\":\"git\",\"Account\":\"" + project + "\",\"Included file names\":"
				+ "\"**.java\",\"Default branch name\":\"master\"}}]}");
		assertEquals(201, created.statusCode(), created.body());
		ServerWorker.runJobs(project, 500);
		return git;
	}

	@AfterAll
	static void deleteProject() throws Exception {
		assertEquals(204, SERVER.send(SERVER.request("projects/" + PROJECT).DELETE(), "admin:" + SERVER.adminKey)
				.statusCode());
		ServerJobs.run(PROJECT, DeleteProjectTrigger.class);
	}

	/**
	 * A change-based job (no limit of the related tests) ends done; it ranks both test classes, and the test covering
	 * the changed add() is its covering execution, also in the CSV.
	 */
	@Test
	void changeBasedJobRanksRelatedAndCoveringTests() throws Exception {
		String job = runJob("change-based", "&baseline=" + (FIRST + 3_600_000) + "&all-partitions=true");
		assertTrue(SERVER.getAsAdmin(job).body().contains("\"status\":\"DONE\""), SERVER.getAsAdmin(job).body());
		String related = SERVER.getAsAdmin(job + "/related-implementations").body();
		assertTrue(related.contains("\"testImplementation\":\"-test-implementation-/src/shop/CartTest.java\","
				+ "\"rank\":1") && related.contains("OrderTest.java\",\"rank\":2"), related);
		String covering = SERVER.getAsAdmin(job + "/covering-executions").body();
		assertTrue(covering.contains("\"uniformPath\":\"-test-execution-/CartTest/testAdd\",\"partition\":\"unit\","
				+ "\"durationInMs\":1000") && covering.contains("\"totalCount\":1"), covering);
		assertTrue(SERVER.getAsAdmin(job + "/covering-executions/csv").body()
				.contains("\n-test-execution-/CartTest/testAdd;unit;1000;1"));
	}

	/** The tests related to the change: all ranked with no limit or -1, also in the CSV; limit 1 keeps the first. */
	@Test
	void relatedTestsAreAllRankedWithoutLimit() throws Exception {
		String related = "projects/" + PROJECT + "/tests/related-to";
		String query = "?end=HEAD&baseline=" + (FIRST + 3_600_000);
		for (String limit : new String[] { "", "&limit=-1" }) {
			String all = SERVER.getAsAdmin(related + query + limit).body();
			assertTrue(all.contains("CartTest.java") && all.contains("OrderTest.java"), all);
			String csv = SERVER.getAsAdmin(related + "/csv" + query + limit).body();
			assertTrue(csv.contains("CartTest.java") && csv.contains("OrderTest.java"), csv);
		}
		String first = SERVER.getAsAdmin(related + query + "&limit=1").body();
		assertTrue(first.contains("CartTest.java") && !first.contains("OrderTest.java"), first);
	}

	/**
	 * On a project whose test classes have no executions, a requirement text's words but its stop words are
	 * its query terms and the test class sharing them ranks first; a change-independent job of the whole suite (no test
	 * query) ends done with both test classes.
	 */
	@Test
	void requirementTextAndWholeSuiteRankTests() throws Exception {
		String project = PROJECT + "-suite";
		createProject(project).close();
		for (String[] text : new String[][] { { "Remove the order", "remove", "OrderTest" },
				{ "Add to the cart", "cart", "CartTest" } }) {
			String body = SERVER.send(SERVER.request("projects/" + project + "/tests/related-to/requirement?end=HEAD")
					.header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(text[0])),
					"admin:" + SERVER.adminKey).body();
			assertTrue(body.contains("\"" + text[1] + "\"") && !body.contains("\"the\"")
					&& body.contains("\"matchingTestImplementations\":[{\"testImplementation\":"
							+ "\"-test-implementation-/src/shop/" + text[2] + ".java\""), body);
		}
		String jobs = "projects/" + project + "/test-suggestions/change-independent/jobs";
		String job = jobs + "/" + post(jobs + "?start-immediately=true&end=HEAD", "").body().replace("\"", "");
		ServerJobs.run(project, TestSuggestionTrigger.class);
		assertTrue(SERVER.getAsAdmin(job).body().contains("\"status\":\"DONE\""), SERVER.getAsAdmin(job).body());
		String tests = SERVER.getAsAdmin(job + "/tests").body();
		assertTrue(tests.contains("CartTest") && tests.contains("OrderTest"), tests);
		assertEquals(204, SERVER.send(SERVER.request("projects/" + project).DELETE(), "admin:" + SERVER.adminKey)
				.statusCode());
		ServerJobs.run(project, DeleteProjectTrigger.class);
	}

	/**
	 * Within a duration budget, a clustered job answers the test classes whose longest executions fit (1 s and 1.5 s:
	 * one in 2 s, both in 3 s), of all partitions or the ones named; a partition without their executions is refused.
	 */
	@Test
	void clusteredTestsWithinDurationBudgetAreThoseThatFit() throws Exception {
		String tests = runJob("embedding-clustering", "&algorithm=RANDOM_BASELINE&random-seed=1") + "/tests";
		assertEquals(1, JsonUtils.deserializeFromJson(SERVER.getAsAdmin(tests + "?max-suite-duration-millis=2000")
				.body()).size());
		HttpResponse<String> both = SERVER.getAsAdmin(tests + "?max-suite-duration-millis=3000&partition=unit");
		assertEquals(2, JsonUtils.deserializeFromJson(both.body()).size(), both.body());
		assertEquals(400, SERVER.getAsAdmin(tests + "?max-suite-duration-millis=3000&partition=other").statusCode());
	}

	/**
	 * The extract-method suggestions of the long method return the value read after them, not the variable of their
	 * loops, which each later loop declares anew.
	 */
	@Test
	void extractMethodSuggestionsReturnOnlyValuesReadAfterThem() throws Exception {
		String findingId = null;
		for (JsonNode finding : JsonUtils.deserializeFromJson(SERVER.getAsAdmin("projects/" + PROJECT
				+ "/findings/list").body())) {
			if (finding.get("typeId").asString().equals("Metric Violations/LSL")) {
				findingId = finding.get("id").asString();
			}
		}
		String body = SERVER.getAsAdmin("projects/" + PROJECT + "/findings/" + findingId
				+ "/extract-method-suggestions").body();
		JsonNode suggestions = JsonUtils.deserializeFromJson(body).get("refactoringSuggestions");
		assertFalse(suggestions.isEmpty(), body);
		for (JsonNode suggestion : suggestions) {
			assertEquals("[\"result\"]", suggestion.get("returnParameters").toString(), body);
		}
	}

	/** Sets up and starts a test suggestion job of the kind at HEAD, runs it, and returns its path. */
	private static String runJob(String kind, String options) throws Exception {
		String path = "projects/" + PROJECT + "/test-suggestions/" + kind + "/jobs";
		HttpResponse<String> job = post(path + "?start-immediately=true&end=HEAD&test-query=" + options, "");
		assertEquals(200, job.statusCode(), job.body());
		ServerJobs.run(PROJECT, TestSuggestionTrigger.class);
		return path + "/" + job.body().replace("\"", "");
	}

	private static void commit(Git git, Path directory, String add, long time) throws Exception {
		Path file = directory.resolve("src/shop/Cart.java");
		Files.createDirectories(file.getParent());
		Files.writeString(file, "package shop;\n\npublic class Cart {\n\tpublic int add() {\n\t\t" + add
				+ "\n\t}\n\n\tpublic int remove() {\n\t\treturn 0;\n\t}\n}\n");
		for (String test : new String[] { "CartTest testAdd add", "OrderTest testRemove remove" }) {
			String[] names = test.split(" ");
			Files.writeString(file.resolveSibling(names[0] + ".java"), "package shop;\n\nclass " + names[0]
					+ " {\n\tvoid " + names[1] + "() {\n\t\tnew Cart()." + names[2] + "();\n\t}\n}\n");
		}
		StringBuilder stats = new StringBuilder("package shop;\n\npublic class Stats {\n\tpublic int find(int[] "
				+ "values) {\n\t\tint result = 0;\n");
		for (int i = 1; i <= 11; i++) {
			stats.append("\t\tfor (int v : values) {\n\t\t\tresult += v * ").append(i).append(";\n\t\t}\n");
		}
		Files.writeString(file.resolveSibling("Stats.java"), stats + "\t\tfor (int v : values) {\n\t\t\tif (v == "
				+ "result) {\n\t\t\t\treturn v;\n\t\t\t}\n\t\t}\n\t\treturn result;\n\t}\n}\n");
		git.add().addFilepattern(".").call();
		PersonIdent ident = new PersonIdent(new PersonIdent("dev", "dev@example.org"), new Date(time),
				TimeZone.getTimeZone("UTC"));
		git.commit().setMessage("at " + time).setAuthor(ident).setCommitter(ident).call();
	}

	private static HttpResponse<String> post(String path, String body) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body)), "admin:" + SERVER.adminKey);
	}
}
