package com.melnevo.service.testimpact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/**
 * Test impact analysis on real data: a Git project with a Java file and a test class (imported as generic test
 * implementation), testwise coverage of one test that covers add(), in a second partition also of a failed test (both
 * located in the test class), and a later commit that changes add() and is picked up by the project's jobs.
 */
class ImpactedTestsTest {

	private static final RunningServer SERVER = RunningServer.get();

	private static final String PROJECT = "tia-git";

	/** Commit time of the first commit (ms). */
	private static final long FIRST = 1_700_000_000_000L;

	@BeforeAll
	static void analyseProjectUploadCoverageAndChangeCode() throws Exception {
		Path directory = Files.createTempDirectory("tia-git");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			commit(git, directory, "return 1;", FIRST);
			assertEquals(204, SERVER.send(SERVER.request("options/server/git.clone.directory")
					.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
							"{\"cloneDirectory\":\"" + Files.createTempDirectory("tia-clones") + "\"}")),
					"admin:" + SERVER.adminKey).statusCode());
			assertEquals(204, post("external-credentials", "application/json", "{\"credentialsName\":\"tia-git\","
					+ "\"uri\":\"" + directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
					+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
			String profile = SERVER.getAsAdmin("analysis-profiles/Java%20(default)").body()
					.replace("\"name\":\"Java (default)\"", "\"name\":\"TIA tests\"")
					.replace("\"Generic test implementation patterns\":\"\"",
							"\"Generic test implementation patterns\":\"**/CartTest.java\"");
			assertEquals(204, post("analysis-profiles", "application/json", profile).statusCode());
			HttpResponse<String> created = post("projects", "application/json", "{\"name\":\"" + PROJECT
					+ "\",\"publicIds\":[\"" + PROJECT + "\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":"
					+ "\"TIA tests\"}],"
					+ "\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchPattern\":\".*\","
					+ "\"timespan\":\"10 years\"}]},\"connectors\":[{\"type\":\"Git\",\"connectorIdentifierOptionName\":"
					+ "\"Connector Identifier\",\"options\":{\"Connector Identifier\":\"git\",\"Account\":\"tia-git\","
					+ "\"Included file names\":\"**.java\",\"Default branch name\":\"master\"}}]}");
			assertEquals(201, created.statusCode(), created.body());
			ServerWorker.runJobs(PROJECT, 500);
			assertEquals(204, upload("TESTWISE_COVERAGE&partition=tia", """
					{"version": 2, "files": [{"path": "src/shop/Cart.java", "coverableLines": "5,9"}],
					 "tests": [{"uniformPath": "CartTest/testAdd", "result": "PASSED", "duration": 1.5,
					 "testLocations": ["src/shop/CartTest.java"], "coverage": {"0": "5"}}]}
					""").statusCode());
			assertEquals(204, upload("TESTWISE_COVERAGE&partition=tia-failing", """
					{"version": 2, "files": [{"path": "src/shop/Cart.java", "coverableLines": "5,9"}],
					 "tests": [{"uniformPath": "CartTest/testAdd", "result": "PASSED", "coverage": {"0": "5"}},
					 {"uniformPath": "CartTest/testRemove", "result": "FAILURE", "coverage": {"0": "5"},
					 "testLocations": ["src/shop/CartTest.java"],
					 "message": "java.lang.AssertionError: expected 1\\n\\tat shop.Cart.remove(Cart.java:9)"}]}
					""").statusCode());
			ServerWorker.runJobs(PROJECT, 500);
			commit(git, directory, "int a = 3;\n\t\treturn a;", FIRST + 7_200_000);
			ServerWorker.runJobs(PROJECT, 500);
		}
	}

	/** The test covering the changed add() is impacted by the later commit. */
	@Test
	void testCoveringChangedMethodIsImpacted() throws Exception {
		HttpResponse<String> impacted = SERVER.getAsAdmin("projects/" + PROJECT + "/impacted-tests?partitions=tia"
				+ "&baseline=" + (FIRST + 3_600_000) + "&end=HEAD");
		assertEquals(200, impacted.statusCode(), impacted.body());
		assertTrue(impacted.body().contains("CartTest/testAdd\",\"partition\":\"tia\",\"selectionReasons\":"
				+ "[\"COVERS_RELEVANT_METHODS\"]"), impacted.body());
	}

	/** Among the available tests, the one covering the changed add() forms an impacted cluster. */
	@Test
	void availableTestCoveringChangedMethodIsImpacted() throws Exception {
		String tests = "[{\"testName\":\"CartTest/testAdd\",\"type\":\"TEST_EXECUTION\",\"partition\":\"tia\","
				+ "\"clusterId\":\"cart\"}]";
		HttpResponse<String> clusters = SERVER.send(SERVER.request("projects/" + PROJECT
				+ "/impacted-tests?partitions=tia&baseline=" + (FIRST + 3_600_000) + "&end=HEAD")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(tests)),
				"admin:" + SERVER.adminKey);
		assertEquals(200, clusters.statusCode(), clusters.body());
		assertTrue(clusters.body().startsWith("[{\"clusterId\":\"cart\"")
				&& clusters.body().contains("COVERS_RELEVANT_METHODS"), clusters.body());
	}

	/** A code change before the (exclusive) baseline impacts no test. */
	@Test
	void changeBeforeBaselineImpactsNoTest() throws Exception {
		HttpResponse<String> impacted = SERVER.getAsAdmin("projects/" + PROJECT + "/impacted-tests?partitions=tia"
				+ "&baseline=" + (FIRST + 7_200_000) + "&end=HEAD");
		assertEquals(200, impacted.statusCode(), impacted.body());
		assertEquals("[]", impacted.body());
	}

	/** The methods executed by the uploaded test are listed in the CSV. */
	@Test
	void executedMethodsOfTestAreListed() throws Exception {
		HttpResponse<String> csv = SERVER.getAsAdmin("projects/" + PROJECT
				+ "/test-query/executed-methods.csv?query=result%20%3D%20'PASSED'");
		assertEquals(200, csv.statusCode(), csv.body());
		assertTrue(csv.body().contains("CartTest/testAdd;src/shop/Cart.java;add;4;7"), csv.body());
	}

	/** Minimization keeps the one test, which covers all methods that tests cover. */
	@Test
	void minimizedTestsKeepCoveringTest() throws Exception {
		HttpResponse<String> minimized = post("projects/" + PROJECT + "/minimized-tests", "application/json",
				"{\"endCommit\":\"HEAD\",\"partitions\":[\"tia\"],\"query\":\"result = 'PASSED'\","
						+ "\"clusteringRegex\":\"(.*)\",\"maxExecTime\":60000,"
						+ "\"coveringPath\":\"\",\"prioritizationStrategy\":\"ADDITIONAL_COVERAGE\"}");
		assertEquals(200, minimized.statusCode(), minimized.body());
		assertTrue(minimized.body().contains("CartTest/testAdd")
				&& minimized.body().contains("\"coveredMethodCount\":1")
				&& minimized.body().contains("\"coverage\":100.0"), minimized.body());
	}

	/** The partitions of both coverage uploads are listed, for the project and (sorted) for a test in both. */
	@Test
	void partitionsOfUploadsAreListed() throws Exception {
		String partitions = SERVER.getAsAdmin("projects/" + PROJECT + "/test-partitions").body();
		assertTrue(partitions.contains("\"tia\"") && partitions.contains("\"tia-failing\""), partitions);
		assertEquals("[\"tia\",\"tia-failing\"]", SERVER.getAsAdmin("projects/" + PROJECT
				+ "/test-partitions/-test-execution-/CartTest/testAdd").body());
		HttpResponse<String> unknown = SERVER.getAsAdmin("projects/no-such-project/test-partitions");
		assertEquals(404, unknown.statusCode());
		assertTrue(unknown.body().contains("Could not find a project with ID no-such-project"), unknown.body());
	}

	/**
	 * The tests service lists the partitions of a test's uploaded executions, and for the test class the executions
	 * located in it (of all or of one partition) and their partitions.
	 */
	@Test
	void testsServiceListsPartitionsOfExecutions() throws Exception {
		String tests = "projects/" + PROJECT + "/tests/-test-execution-%2FCartTest%2F";
		assertEquals("[\"tia\",\"tia-failing\"]", SERVER.getAsAdmin(tests + "testAdd/partitions").body());
		assertEquals("[\"tia-failing\"]", SERVER.getAsAdmin(tests + "testRemove/partitions").body());
		String testClass = "projects/" + PROJECT + "/tests/-test-implementation-%2Fsrc%2Fshop%2FCartTest.java/";
		assertEquals("[\"-test-execution-/CartTest/testRemove\",\"-test-execution-/CartTest/testAdd\"]",
				SERVER.getAsAdmin(testClass + "executions").body());
		assertEquals("[\"-test-execution-/CartTest/testAdd\"]",
				SERVER.getAsAdmin(testClass + "executions?partition=tia").body());
		assertEquals("[\"tia-failing\",\"tia\"]", SERVER.getAsAdmin(testClass + "partitions").body());
	}

	/** The failure message of the failed test is parsed into a stacktrace whose frame points at the project's file. */
	@Test
	void stacktraceOfFailedTestIsParsed() throws Exception {
		HttpResponse<String> stacktrace = SERVER.getAsAdmin("projects/" + PROJECT
				+ "/impacted-tests/stacktrace?partition=tia-failing&uniform-path=-test-execution-/CartTest/testRemove");
		assertEquals(200, stacktrace.statusCode(), stacktrace.body());
		assertTrue(stacktrace.body().contains("\"name\":\"java.lang.AssertionError\"")
				&& stacktrace.body().contains("\"uniformPath\":\"src/shop/Cart.java\""), stacktrace.body());
		HttpResponse<String> passed = SERVER.getAsAdmin("projects/" + PROJECT
				+ "/impacted-tests/stacktrace?partition=tia&uniform-path=-test-execution-/CartTest/testAdd");
		assertEquals(404, passed.statusCode());
		assertTrue(passed.body().contains("does not contain a stacktrace"), passed.body());
	}

	/**
	 * Of the file's two methods, add() is covered by tests and listed, remove() is not; with pretty printing (which
	 * drops the blank line above the class) at its lines in the pretty-printed code.
	 */
	@Test
	void methodsWithTestwiseCoverageAreListed() throws Exception {
		String methods = "projects/" + PROJECT + "/testwise-coverage/src%2Fshop%2FCart.java/methods";
		HttpResponse<String> covered = SERVER.getAsAdmin(methods);
		assertEquals(200, covered.statusCode(), covered.body());
		assertTrue(covered.body().startsWith("[{\"name\":\"add\"") && !covered.body().contains("remove"),
				covered.body());
		assertTrue(covered.body().endsWith("\"lineRegion\":{\"start\":4,\"end\":7}}]"), covered.body());
		String pretty = SERVER.getAsAdmin(methods + "?pretty=true").body();
		assertTrue(pretty.endsWith("\"lineRegion\":{\"start\":3,\"end\":6}}]"), pretty);
		assertEquals(404, SERVER.getAsAdmin("projects/" + PROJECT + "/testwise-coverage/src%2FNo.java/methods")
				.statusCode());
	}

	/**
	 * An execution unit of a testwise upload is served with its result, duration and tests; a later upload of its
	 * partition without the unit removes it.
	 */
	@Test
	void uploadedExecutionUnitIsServedUntilReplaced() throws Exception {
		assertEquals(204, upload("TESTWISE_COVERAGE&partition=eu", """
				{"version": 2, "files": [{"path": "src/shop/Cart.java", "coverableLines": "5,9"}],
				 "executionUnits": [{"uniformPath": "suite/CartSuite", "result": "FAILURE", "duration": 5.0,
				 "coverage": {"0": "5"}, "tests": [{"uniformPath": "shop/CartTest/testAdd", "result": "PASSED"},
				 {"uniformPath": "shop/CartTest/testRemove", "result": "FAILURE"}]}]}
				""").statusCode());
		ServerWorker.runJobs(PROJECT, 500);
		String unit = "projects/" + PROJECT + "/execution-units/-execution-unit-%2Fsuite%2FCartSuite/partitions/eu";
		HttpResponse<String> stored = SERVER.getAsAdmin(unit);
		assertEquals(200, stored.statusCode(), stored.body());
		assertTrue(stored.body().contains("\"result\":\"FAILURE\"") && stored.body().contains("\"duration\":5.0")
				&& stored.body().contains("\"tests\":[\"-test-execution-/suite/CartSuite/shop/CartTest/testAdd\","
						+ "\"-test-execution-/suite/CartSuite/shop/CartTest/testRemove\"]"), stored.body());
		assertEquals(204, upload("TESTWISE_COVERAGE&partition=eu", """
				{"version": 2, "files": [{"path": "src/shop/Cart.java", "coverableLines": "5,9"}],
				 "tests": [{"uniformPath": "OtherTest/testAdd", "result": "PASSED", "coverage": {"0": "5"}}]}
				""").statusCode());
		ServerWorker.runJobs(PROJECT, 500);
		assertEquals(404, SERVER.getAsAdmin(unit).statusCode());
	}

	private static void commit(Git git, Path directory, String add, long time) throws Exception {
		Path file = directory.resolve("src/shop/Cart.java");
		Files.createDirectories(file.getParent());
		Files.writeString(file.resolveSibling("CartTest.java"), "package shop;\n\nclass CartTest {\n}\n");
		Files.writeString(file, "package shop;\n\npublic class Cart {\n\tpublic int add() {\n\t\t" + add
				+ "\n\t}\n\n\tpublic int remove() {\n\t\treturn 0;\n\t}\n}\n");
		git.add().addFilepattern(".").call();
		PersonIdent ident = new PersonIdent(new PersonIdent("dev", "dev@example.org"), new Date(time),
				TimeZone.getTimeZone("UTC"));
		git.commit().setMessage("at " + time).setAuthor(ident).setCommitter(ident).call();
	}

	private static HttpResponse<String> upload(String format, String report) throws Exception {
		String boundary = "tia-boundary";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"report\"; filename=\"report\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n" + report + "\r\n--" + boundary + "--\r\n";
		return post("projects/" + PROJECT + "/external-analysis/session/auto-create/report?format=" + format,
				"multipart/form-data; boundary=" + boundary, body);
	}

	private static HttpResponse<String> post(String path, String type, String body) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", type)
				.POST(HttpRequest.BodyPublishers.ofString(body)), "admin:" + SERVER.adminKey);
	}
}
