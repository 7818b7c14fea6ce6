package com.melnevo.service.testgap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

import tools.jackson.databind.JsonNode;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/**
 * Test gap and test impact on real data: a Git project with a Java file whose two methods change in the second
 * commit, analysed by its jobs; then line coverage and testwise coverage for the changed file are uploaded and
 * integrated by the project's jobs, and the services answer from them.
 */
class GitProjectTestGapTest {

	private static final RunningServer SERVER = RunningServer.get();

	private static final String PROJECT = "tga-git";

	/** Commit time of the first commit (ms). */
	private static final long FIRST = 1_700_000_000_000L;

	/** A JaCoCo report covering the lines 5-6 of Cart.java (in add()) and not its lines 10-11 (in remove()). */
	private static final String JACOCO = """
			<?xml version="1.0" encoding="UTF-8"?>
			<report name="r"><package name="shop"><sourcefile name="Cart.java">
			<line nr="5" mi="0" ci="2" mb="0" cb="0"/><line nr="6" mi="0" ci="2" mb="0" cb="0"/>
			<line nr="10" mi="2" ci="0" mb="0" cb="0"/><line nr="11" mi="2" ci="0" mb="0" cb="0"/>
			</sourcefile></package></report>""";

	@BeforeAll
	static void analyseProjectAndUploadCoverage() throws Exception {
		Path directory = Files.createTempDirectory("tga-git");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			commit(git, directory, "return 1;", "return 2;", FIRST);
			commit(git, directory, "int a = 3;\n\t\treturn a;", "int b = 4;\n\t\treturn b;", FIRST + 60_000);
		}
		assertEquals(204, SERVER.send(SERVER.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("tga-clones") + "\"}")),
				"admin:" + SERVER.adminKey).statusCode());
		// the profile computes the line coverage metric
		assertEquals(204, post("analysis-profiles", "application/json", SERVER.getAsAdmin("analysis-profiles/Java%20"
				+ "(default)").body().replace("\"Java (default)\"", "\"" + PROJECT + "\"").replace("\"Testing\",\"groups\""
						+ ":[]", "\"Testing\",\"groups\":[{\"name\":\"Test Coverage\",\"options\":{\"Line Coverage\":\"true\"}}]"))
				.statusCode());
		createProject(PROJECT, directory, PROJECT, "**.java");
		// add() (lines 4-7) is covered, remove() (lines 9-12) is not
		assertEquals(204, upload(PROJECT, "JACOCO&partition=unit", JACOCO).statusCode());
		assertEquals(204, upload(PROJECT, "TESTWISE_COVERAGE&partition=tia", """
				{"version": 2, "files": [{"path": "src/shop/Cart.java", "coverableLines": "5-6,10-11"}],
				 "tests": [{"uniformPath": "CartTest/testAdd", "result": "PASSED", "duration": 1.5,
				 "coverage": {"0": "5-6"}}]}
				""").statusCode());
		assertEquals(204, upload(PROJECT, "TESTWISE_COVERAGE&partition=tia-bad", "{\"version\": 2, \"tests\": [")
				.statusCode());
		ServerWorker.runJobs(PROJECT, 500);
	}

	/** The changed, covered add() is tested churn, the changed, uncovered remove() an untested change. */
	@Test
	void testGapSummaryReportsChangedMethodsAsTestedAndUntested() throws Exception {
		HttpResponse<String> summary = SERVER.getAsAdmin("projects/" + PROJECT + "/test-gaps/summary?partitions=unit"
				+ "&baseline=" + (FIRST + 1000) + "&end=HEAD");
		assertEquals(200, summary.statusCode(), summary.body());
		assertTrue(summary.body().contains("\"TESTED_CHURN\":1") && summary.body().contains("\"UNTESTED_CHANGE\":1"),
				summary.body());
	}

	/**
	 * The line coverage derived from the testwise upload makes the changed add(), which its test covers, tested churn
	 * at the upload's time; the changed remove(), of which it covers no line, stays untested. The malformed testwise
	 * report marks its upload with errors.
	 */
	@Test
	void testwiseUploadMakesCoveredChangedMethodTested() throws Exception {
		String query = "?partitions=tia&baseline=" + (FIRST + 1000) + "&end=HEAD";
		String summary = SERVER.getAsAdmin("projects/" + PROJECT + "/test-gaps/summary" + query).body();
		assertTrue(summary.contains("\"TESTED_CHURN\":1") && summary.contains("\"UNTESTED_CHANGE\":1"), summary);
		String uploads = SERVER.getAsAdmin("projects/" + PROJECT + "/external-analysis/status/uploads").body();
		Matcher upload = Pattern.compile("\"tia\":\\[\\{\"commit\":\\{[^}]*\"timestamp\":(\\d+)").matcher(uploads);
		assertTrue(upload.find() && uploads.matches("(?s).*\"tia-bad\":\\[\\{[^]]*\"hasErrors\":true.*"), uploads);
		String treemap = SERVER.getAsAdmin("projects/" + PROJECT + "/test-gaps/treemap" + query).body();
		assertTrue(treemap.matches("(?s).*\"lastTestTimestamp\":" + upload.group(1) + ",[^}]*},\"methodName\":\"add\","
				+ "[^}]*\"state\":\"TESTED_CHURN\".*") && treemap.matches("(?s).*\"lastTestTimestamp\":null,[^}]*},"
						+ "\"methodName\":\"remove\",[^}]*\"state\":\"UNTESTED_CHANGE\".*"), treemap);
	}

	/** The line coverage metric of Cart.java: 2 of its 4 coverable lines are covered. */
	@Test
	void lineCoverageMetricIsComputed() throws Exception {
		HttpResponse<String> table = SERVER.getAsAdmin("projects/" + PROJECT + "/metrics/table?uniform-path=src/shop"
				+ "&configuration-name=Project%20Default");
		assertTrue(table.body().matches("(?s).*\"name\":\"Line Coverage\"[^}]*},\"value\":0\\.5,.*"), table.body());
	}

	/** The test execution of the testwise upload is served with its result, and its partition is listed. */
	@Test
	void testExecutionOfUploadedTestIsServed() throws Exception {
		HttpResponse<String> execution = SERVER.getAsAdmin("projects/" + PROJECT
				+ "/test-executions?partition=tia&uniform-path=-test-execution-/CartTest/testAdd");
		assertEquals(200, execution.statusCode(), execution.body());
		assertTrue(execution.body().contains("\"result\":\"PASSED\""), execution.body());
		assertEquals("[\"tia\"]", SERVER.getAsAdmin("projects/" + PROJECT + "/test-executions/partitions").body());
	}

	/** The history of the uploaded test, its path given as one (encoded) segment, lists its execution. */
	@Test
	void testHistoryOfUploadedTestIsServed() throws Exception {
		HttpResponse<String> history = SERVER.getAsAdmin("projects/" + PROJECT
				+ "/test-executions/-test-execution-%2FCartTest%2FtestAdd/history?partition=tia");
		assertEquals(200, history.statusCode(), history.body());
		assertTrue(history.body().contains("\"result\":\"PASSED\""), history.body());
	}

	/** The test query selects the uploaded test by its result. */
	@Test
	void testQueryFindsUploadedTest() throws Exception {
		HttpResponse<String> tests = SERVER.getAsAdmin("projects/" + PROJECT + "/test-query?query="
				+ URLEncoder.encode("result = 'PASSED'", StandardCharsets.UTF_8));
		assertEquals(200, tests.statusCode(), tests.body());
		assertTrue(tests.body().contains("CartTest/testAdd") && tests.body().contains("\"resultSize\":1"),
				tests.body());
	}

	/** A stored pareto list of the uploaded test answers with the test's history. */
	@Test
	void paretoListAnswersWithTestHistory() throws Exception {
		assertEquals(204, post("projects/" + PROJECT + "/pareto-lists", "application/json",
				"{\"name\":\"smoke\",\"list\":[\"-test-execution-/CartTest/testAdd\"]}").statusCode());
		HttpResponse<String> history = SERVER.getAsAdmin("projects/" + PROJECT + "/pareto-lists/smoke/test-history");
		assertEquals(200, history.statusCode(), history.body());
		assertTrue(history.body().contains("CartTest/testAdd") && history.body().contains("PASSED"), history.body());
	}

	/**
	 * The test gap treemap slide's treemap, sent back as the slide gave it (its leaves with "children":null), is laid
	 * out in the size given (4000x3000 if none is); truncated, it is refused.
	 */
	@Test
	void testGapTreemapSlideTreemapIsResized() throws Exception {
		String path = "{\"projectOrAlias\":\"" + PROJECT + "\",\"path\":\"\",\"branch\":null}";
		HttpResponse<String> slide = post("reports/tga-report/slides/test-gap-treemap-slide", "application/json",
				"{\"parameters\":{\"typeId\":\"TEST_GAP_TREEMAP\",\"projectBranchPath\":" + path + ",\"slideTitle\":"
						+ "\"\",\"comments\":[],\"partitionSelector\":{\"coverageSources\":[\"unit\"],"
						+ "\"crossAnnotationProjects\":[],\"allPartitionsSelected\":false}},"
						+ "\"qualityArtifactProfile\":{\"thresholdProfileName\":\"Project Default\","
						+ "\"baselineWithType\":{\"type\":\"TIMESTAMP\","
						+ "\"timestamp\":" + (FIRST + 1000) + "},\"endWithType\":{\"type\":\"TIMESTAMP\",\"timestamp\":"
						+ System.currentTimeMillis() + "},\"defaultProjectSetting\":" + path + "}}");
		assertEquals(200, slide.statusCode(), slide.body());
		String treemap = JsonUtils.deserializeFromJson(slide.body()).at("/treemapWrapper/treemap").toString();
		assertTrue(treemap.contains("\"methodName\":\"add\"") && treemap.contains("\"children\":null"), treemap);
		for (String size : new String[] { "", "?width=100&height=50" }) {
			HttpResponse<String> resized = post("reports/tga-report/slides/test-gap-treemap-slide/adjust-size"
					+ size, "application/json", treemap);
			assertEquals(200, resized.statusCode(), resized.body());
			JsonNode root = JsonUtils.deserializeFromJson(resized.body());
			assertEquals(size.isEmpty() ? "4000 3000" : "100 50", root.get("width").asInt() + " "
					+ root.get("height").asInt(), resized.body());
		}
		assertEquals(400, post("reports/tga-report/slides/test-gap-treemap-slide/adjust-size", "application/json",
				treemap.substring(0, treemap.length() - 1)).statusCode());
	}

	/**
	 * Code commits after an upload are no test runs. After a commit that changes only remove(), add() is
	 * still tested at the upload; after one that changes add(), it is an untested change until the next upload.
	 */
	@Test
	void codeCommitsAfterUploadAreNoTestRuns() throws Exception {
		String project = "tga-git-later";
		Path directory = Files.createTempDirectory(project);
		String add = "int a = 3;\n\t\treturn a;";
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			commit(git, directory, "return 1;", "return 2;", FIRST);
			commit(git, directory, add, "int b = 4;\n\t\treturn b;", FIRST + 60_000);
			createProject(project, directory, PROJECT, "**.java");
			assertEquals(204, upload(project, "JACOCO&partition=unit&t=master:" + (FIRST + 120_000), JACOCO)
					.statusCode());
			ServerWorker.runJobs(project, 500);
			commit(git, directory, add, "int b = 5;\n\t\treturn b;", FIRST + 180_000);
			ServerWorker.runJobs(project, 500);
			assertMethodState(project, FIRST + 120_000, "add", "TESTED_CHURN");
			assertMethodState(project, null, "remove", "UNTESTED_CHANGE");
			commit(git, directory, "int a = 6;\n\t\treturn a;", "int b = 5;\n\t\treturn b;", FIRST + 240_000);
			ServerWorker.runJobs(project, 500);
			assertMethodState(project, FIRST + 120_000, "add", "UNTESTED_CHANGE");
			assertEquals(204, upload(project, "JACOCO&partition=unit&t=master:" + (FIRST + 300_000), JACOCO)
					.statusCode());
			ServerWorker.runJobs(project, 500);
			assertMethodState(project, FIRST + 300_000, "add", "TESTED_CHURN");
		}
	}

	/**
	 * Each statement keeps its own coverage, and a Python statement ends on its own line; in C++ the swap of
	 * a and b is a change, the renamed parameter and local of g() a refactoring; C# expression-bodied methods are
	 * methods with their lines and states. In C++ a member after . or -> that another member replaces is a
	 * change even where a local of that name is renamed along; renamed for, range-for, catch and constructed locals
	 * are refactorings. Another member in an initializer list, a static member after :: and another
	 * emitted signal are changes; renamed parameters in an initializer list, second for variables, variables of if,
	 * while and switch heads and structured bindings are refactorings. Likewise after noexcept; a callee
	 * changed in a return expression is a change. Likewise in an expression statement on a parameter, a
	 * conditional one and a delete.
	 */
	@Test
	void statementCoverageRefactoringsAndExpressionBodies() throws Exception {
		String cpp = "int f(int a, int b) {\n\tint s = a\n\t\t- b;\n\treturn s\n\t\t* 2;\n}\n"
				+ "int g(int a) {\n\tint t = a;\n\treturn t;\n}\n";
		assertTestGaps("C++ (default)", "calc.cpp", cpp, cpp.replace("a\n\t\t- b", "b\n\t\t- a")
				.replace("(int a) {\n\tint t = a;\n\treturn t", "(int v) {\n\tint u = v;\n\treturn u"), "[2,3]",
				"[4,5]", "TESTED_CHURN", "UNCHANGED");
		String box = "int area(Box b) { int w = b.w; return w * b.h; }\nint width(Box *p) { int w = p->w; return w; }\n"
				+ "void Box::setW(int w) { this->w = w; }\nint Box::scaled(int k) { int w = this->w * k; return w; }\n"
				+ "int sum(int n) { int s = 0; for (int i = 0; i < n; i++) { s += i; } return s; }\n"
				+ "int all(std::vector<int> v) { int s = 0; for (int x : v) { s += x; } return s; }\n"
				+ "int safe(Box b) { try { return f(b); } catch (const std::exception& e) { return g(e); } }\n"
				+ "int copy(Box b) { Box c(b); return area(c); }\nint wide(Box b) { int w = b.w; return w; }\n";
		assertTestGaps("C++ (default)", "box.cpp", box, box.replace("w = b.w; return w *", "d = b.d; return d *")
				.replace("w = p->w; return w", "h = p->h; return h").replace("(int w) { this->w = w",
						"(int h) { this->h = h").replace("w = this->w * k; return w", "h = this->h * k; return h")
				.replace("int w = b.w; return w;", "int v = b.w; return v;")
				.replace("i = 0; i < n; i++) { s += i", "k = 0; k < n; k++) { s += k")
				.replace("x : v) { s += x", "y : v) { s += y").replace("e) { return g(e", "ex) { return g(ex")
				.replace("c(b); return area(c", "d(b); return area(d"),
				"[3]", "[1]", "UNTESTED_CHANGE", "UNTESTED_CHANGE", "TESTED_CHURN", "UNTESTED_CHANGE", "UNCHANGED",
				"UNCHANGED", "UNCHANGED", "UNCHANGED", "UNCHANGED");
		String counter = "Counter::Counter(int w) : w(w) { n = 0; }\nMeter::Meter(int w) : w{w} { n = 0; }\n"
				+ "int Counter::get() { int count = Counter::count; return count; }\n"
				+ "void Counter::inc(int n) { emit changed(n); }\nBox::Box(int w, int h) : w(w), h(h) { n = 0; }\n"
				+ "int sum(int n) { int s = 0; for (int i = 0, j = n; i < j; i++) { s += i; } return s; }\n"
				+ "int pick(int n) { if (int z = n * 2) { return z; } if (int y = n; y > 0) { return y; } "
				+ "while (int c = next(n)) { n += c; } switch (int k = n % 3) { default: return k; } }\n"
				+ "int pairs(std::map<int, int> m, std::pair<int, int> pr) { auto [a, b] = pr; "
				+ "for (const auto& [k, v] : m) { a += k * v; } return a + b; }\n";
		assertTestGaps("C++ (default)", "counter.cpp", counter, counter
				.replace("(int w) : w(w)", "(int h) : h(h)").replace("(int w) : w{w}", "(int h) : h{h}")
				.replace("count = Counter::count; return count", "total = Counter::total; return total")
				.replace("changed", "updated")
				.replace("w, int h) : w(w)", "v, int h) : w(v)")
				.replace("j = n; i < j", "m = n; i < m").replace("z = n * 2) { return z", "x = n * 2) { return x")
				.replace("y = n; y > 0) { return y", "u = n; u > 0) { return u")
				.replace("c = next(n)) { n += c", "d = next(n)) { n += d")
				.replace("k = n % 3) { default: return k", "r = n % 3) { default: return r")
				.replace("[a, b] = pr", "[p, q] = pr").replace("[k, v] : m) { a += k * v; } return a + b",
						"[e, f] : m) { p += e * f; } return p + q"),
				"[1]", "[2]", "TESTED_CHURN", "UNTESTED_CHANGE", "UNTESTED_CHANGE", "UNTESTED_CHANGE", "UNCHANGED",
				"UNCHANGED", "UNCHANGED", "UNCHANGED");
		String noexcept = "Counter::Counter(int w) noexcept : w(w) { n = 0; }\nCounter::Counter(long w) noexcept : "
				+ "w(w) { n = 0; }\nint scale(int a, int b) { return a * f(b); }\n"
				+ "void log(bool verbose, int n) { verbose && f(n); }\nvoid run(int a) { running ? f(a) : h(a); }\n"
				+ "void drop(int a) { delete[] f(a); }\n";
		assertTestGaps("C++ (default)", "noexcept.cpp", noexcept, noexcept.replace("(int w) noexcept : w(w)",
				"(int h) noexcept : h(h)").replace("(long w) noexcept : w(w)", "(long v) noexcept : w(v)")
				.replace("f(", "g("), "[1]", "[3]", "TESTED_CHURN", "UNCHANGED", "UNTESTED_CHANGE", "UNTESTED_CHANGE",
				"UNTESTED_CHANGE", "UNTESTED_CHANGE");
		String python = "def add(a, b):\n    return a + b\ndef sub(a, b):\n    return a - b\n";
		assertTestGaps("Python (default)", "calc.py", python, python.replace("b\n", "b + 0\n"), "[2]", "[4]",
				"UNTESTED_CHANGE", "TESTED_CHURN");
		String cs = "public class Calc {\n\tpublic int Add(int a, int b) => a + b;\n\tpublic int Sub(int a, int b)\n"
				+ "\t\t=> a - b;\n}\n";
		String methods = assertTestGaps("C# (default)", "Calc.cs", cs, cs.replace("b;", "b + 0;"), "[2]", "[4]",
				"UNTESTED_CHANGE", "TESTED_CHURN");
		assertTrue(methods.matches("(?s).*\"name\":\"Add\",[^}]*}},\"lineBasedRegion\":\\{\"start\":2,\"end\":2}.*"
				+ "\"name\":\"Sub\",[^}]*}},\"lineBasedRegion\":\\{\"start\":3,\"end\":4}.*"), methods);
	}

	/**
	 * The code view links the use of a parameter whose type follows its name (TypeScript, a Go method,
	 * PL/SQL, type-hinted Python) to it and no type name, and a Kotlin file's coverage shows the uploaded lines only.
	 */
	@Test
	void codeViewLinksParametersAndShowsUploadedKotlinCoverage() throws Exception {
		String[][] files = {
				{ "calc.ts", "function twice(idValue: number): number {\n\treturn idValue * 2;\n}\n", "idValue", "1" },
				{ "calc.go", "package calc\n\ntype Box struct{ w int }\n\nfunc (b *Box) Twice(idValue int) int {\n"
						+ "\treturn idValue * b.w\n}\n", "idValue", "5" },
				{ "calc.prc", "CREATE OR REPLACE FUNCTION twice(p_value IN NUMBER) RETURN NUMBER AS\nBEGIN\n"
						+ "  RETURN p_value * 2;\nEND twice;\n/\n", "p_value", "1" },
				{ "calc.py", "def twice(id_a: int) -> int:\n    return id_a * 2\n", "id_a", "1" },
				{ "Calc.kt", "package shop\n\nclass Calc {\n    fun add(a: Int): Int {\n        val s = a + 1\n"
						+ "        return s\n    }\n    fun sub(a: Int): Int {\n        return a - 1\n    }\n}\n" } };
		Path directory = Files.createTempDirectory("tga-143");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			for (String[] file : files) {
				commit(git, directory.resolve("src/" + file[0]), file[1], FIRST);
			}
		}
		createProject("tga-143", directory, "Java (default)", "**.ts, **.go, **.prc, **.py, **.kt");
		assertEquals(204, upload("tga-143", "MELNEVO_COMPACT_COVERAGE&partition=unit", "{\"version\": 1, \"coverage\": "
				+ "[{\"filePath\": \"src/Calc.kt\", \"fullyCoveredLines\": [5,6], \"uncoveredLines\": [9]}]}")
				.statusCode());
		ServerWorker.runJobs("tga-143", 500);
		String coverage = SERVER.getAsAdmin("projects/tga-143/test-coverage/src/Calc.kt?partitions=unit").body();
		assertTrue(coverage.contains("\"fullyCoveredLines\":[5,6],\"partiallyCoveredLines\":[],\"uncoveredLines\":[9]}"),
				coverage);
		for (int i = 0; i < 4; i++) {
			JsonNode links = JsonUtils.deserializeFromJson(SERVER.getAsAdmin("projects/tga-143/content/formatted"
					+ "?uniform-path=src/" + files[i][0]).body()).get("codeLinks");
			assertEquals(1, links.size(), links::toString);
			assertEquals(files[i][3], links.at("/" + files[i][1].lastIndexOf(files[i][2]) + "/rawStartLine").asString(),
					links::toString);
		}
	}

	/**
	 * Commits the file (in src) as c1 and c2 to a new project on the profile, uploads the coverage of c2 and checks
	 * the file's coverage and the test gap states of its methods (one a method); returns the file's methods.
	 */
	private static String assertTestGaps(String profile, String file, String c1, String c2, String covered,
			String uncovered, String... states) throws Exception {
		String project = "tga-127-" + file.replace('.', '-').toLowerCase();
		Path directory = Files.createTempDirectory(project);
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			commit(git, directory.resolve("src/" + file), c1, FIRST);
			commit(git, directory.resolve("src/" + file), c2, FIRST + 60_000);
		}
		createProject(project, directory, profile, "**" + file.substring(file.indexOf('.')));
		assertEquals(204, upload(project, "MELNEVO_COMPACT_COVERAGE&partition=unit", "{\"version\": 1, \"coverage\": "
				+ "[{\"filePath\": \"src/" + file + "\", \"fullyCoveredLines\": " + covered + ", \"uncoveredLines\": "
				+ uncovered + "}]}").statusCode());
		ServerWorker.runJobs(project, 500);
		String coverage = SERVER.getAsAdmin("projects/" + project + "/test-coverage/src/" + file + "?partitions=unit")
				.body();
		assertTrue(coverage.contains("\"fullyCoveredLines\":" + covered + ",\"partiallyCoveredLines\":[],"
				+ "\"uncoveredLines\":" + uncovered), coverage);
		String summary = SERVER.getAsAdmin("projects/" + project + "/test-gaps/summary?partitions=unit&baseline="
				+ (FIRST + 1000) + "&end=HEAD").body();
		for (String state : states) {
			assertTrue(summary.contains("\"" + state + "\":" + Collections.frequency(List.of(states), state)), summary);
		}
		return SERVER.getAsAdmin("projects/" + project + "/code/src%2F" + file + "/methods").body();
	}

	/**
	 * Checks the state of the method in the treemap of the project's unit tests and that its last test is in the second
	 * of the given upload time (null for none).
	 */
	private static void assertMethodState(String project, Long lastTest, String method, String state)
			throws Exception {
		String treemap = SERVER.getAsAdmin("projects/" + project + "/test-gaps/treemap?partitions=unit&baseline="
				+ (FIRST + 1000) + "&end=HEAD").body();
		assertTrue(treemap.matches("(?s).*\"lastTestTimestamp\":" + (lastTest == null ? "null" : lastTest / 1000
				+ "\\d{3}") + ",[^}]*},\"methodName\":\"" + method + "\",[^}]*\"state\":\"" + state + "\".*"), treemap);
	}

	/** Creates the project with the profile on the Git repository in the folder (the files given), runs its jobs. */
	private static void createProject(String project, Path directory, String profile, String files)
			throws Exception {
		assertEquals(204, post("external-credentials", "application/json", "{\"credentialsName\":\"" + project
				+ "\",\"uri\":\"" + directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		HttpResponse<String> created = post("projects", "application/json", "{\"name\":\"" + project
				+ "\",\"publicIds\":[\"" + project + "\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":"
				+ "\"" + profile + "\"}],"
				+ "\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchPattern\":\".*\","
				+ "\"timespan\":\"10 years\"}]},\"connectors\":[{\"type\":\"Git\",\"connectorIdentifierOptionName\":"
				+ "\"Connector Identifier\",\"options\":{\"Connector Identifier\":\"git\",\"Account\":\"" + project
				+ "\",\"Included file names\":\"" + files + "\",\"Default branch name\":\"master\"}}]}");
		assertEquals(201, created.statusCode(), created.body());
		ServerWorker.runJobs(project, 500);
	}

	private static void commit(Git git, Path directory, String add, String remove, long time) throws Exception {
		commit(git, directory.resolve("src/shop/Cart.java"), "package shop;\n\npublic class Cart {\n\tpublic int add() "
				+ "{\n\t\t" + add + "\n\t}\n\n\tpublic int remove() {\n\t\t" + remove + "\n\t}\n}\n", time);
	}

	/** Writes the file and commits it at the time. */
	private static void commit(Git git, Path file, String content, long time) throws Exception {
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
		git.add().addFilepattern(".").call();
		PersonIdent ident = new PersonIdent(new PersonIdent("dev", "dev@example.org"), new Date(time),
				TimeZone.getTimeZone("UTC"));
		git.commit().setMessage("at " + time).setAuthor(ident).setCommitter(ident).call();
	}

	private static HttpResponse<String> upload(String project, String format, String report) throws Exception {
		String boundary = "tga-boundary";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"report\"; filename=\"report\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n" + report + "\r\n--" + boundary + "--\r\n";
		return post("projects/" + project + "/external-analysis/session/auto-create/report?format=" + format,
				"multipart/form-data; boundary=" + boundary, body);
	}

	private static HttpResponse<String> post(String path, String type, String body) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", type)
				.POST(HttpRequest.BodyPublishers.ofString(body)), "admin:" + SERVER.adminKey);
	}
}
