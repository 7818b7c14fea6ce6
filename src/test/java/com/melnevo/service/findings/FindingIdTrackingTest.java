package com.melnevo.service.findings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand.FastForwardMode;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/** Finding ids across moves and merges on Git projects with branch analysis (default branch "main"). */
class FindingIdTrackingTest {

	private static final RunningServer SERVER = RunningServer.get();

	private static final Instant NOW = Instant.now().truncatedTo(ChronoUnit.SECONDS);

	private static final String[] TESTS = { "add", "remove", "clear", "count" };

	/** A Python function with two forbidden literals, moved with mod.py by the tests below. */
	private static final String BETA = "def beta(v):\n    y = v\n    return 42 + 17\n\n\n";

	/** A Python function without findings, inserted above others in the moved mod.py. */
	private static final String EXTRA = "def extra(v):\n    z = v\n    return z\n\n\n";

	/** A test class with the disabled tests; each yields two findings whose messages do not name the class. */
	private static String testClass(String pkg, String name, String extra, String... tests) {
		StringBuilder body = new StringBuilder(pkg.isEmpty() ? "" : "package " + pkg + ";\n\n");
		body.append("import org.junit.Ignore;\nimport org.junit.Test;\n\npublic class " + name + " {\n");
		for (String test : tests) {
			body.append("\n\t@Ignore\n\t@Test\n\tpublic void " + test + "() {\n\t\tint " + test + " = 1;\n\t}\n");
		}
		return body + extra + "}\n";
	}

	/**
	 * The body of add() in Cart.java changes, then Cart.java is moved to Basket.java with package and
	 * class renamed and one disabled test added, Box.java purely moved: the moved findings keep their ids and birth,
	 * the move commit's churn lists only the new findings, and the finding of add() tolerated before the move stays
	 * tolerated.
	 */
	@Test
	void movedFindingsKeepTheirIds() throws Exception {
		String project = "ids-move";
		Path directory = Files.createTempDirectory(project);
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			write(directory, "src/shop/Cart.java", testClass("shop", "Cart", "", TESTS));
			write(directory, "src/shop/Box.java", testClass("shop", "Box", "", "open", "close"));
			long first = commit(git, 3, "first");
			createProject(project, directory);
			List<JsonNode> before = findings(project, "main:HEAD");
			String tolerated = before.stream()
					.filter(finding -> finding.path("message").asText().endsWith("method add")).findFirst().get()
					.path("id").asText();
			assertEquals(204, send(project, "PUT", "findings/tolerated?operation=ADD", "{\"findingIds\":[\""
					+ tolerated + "\"],\"blacklistInfo\":{\"rationale\":\"test\"}}").statusCode());
			String changedAdd = "int add = 1;\n\t\tadd += add;\n\t\tadd *= add;";
			write(directory, "src/shop/Cart.java",
					testClass("shop", "Cart", "", TESTS).replace("int add = 1;", changedAdd));
			commit(git, 2, "change");
			ServerWorker.runJobs(project, 500);
			git.rm().addFilepattern("src/shop/Cart.java").addFilepattern("src/shop/Box.java").call();
			write(directory, "src/store/Basket.java", testClass("store", "Basket",
					"\n\t@Ignore\n\t@Test\n\tpublic void fill() {\n\t}\n", TESTS).replace("int add = 1;", changedAdd));
			write(directory, "src/store/Box.java", testClass("shop", "Box", "", "open", "close"));
			long move = commit(git, 1, "move");
			ServerWorker.runJobs(project, 500);

			List<JsonNode> after = findings(project, "main:HEAD&blacklisted=all");
			List<String> moved = idsAt(before, "src/shop/");
			List<String> store = idsAt(after, "src/store/");
			assertTrue(store.containsAll(moved) && store.size() == moved.size() + 2, moved + " -> " + store);
			assertEquals(idsAt(before, "src/shop/Box.java"), idsAt(after, "src/store/Box.java"));
			String churn = get(project, "finding-churn/list?t=main:" + move);
			assertTrue(churn.contains(store.stream().filter(id -> !moved.contains(id)).findFirst().get()), churn);
			for (String id : moved) {
				assertFalse(churn.contains(id), churn);
				assertEquals(first, json(get(project, "findings/" + id + "/with-diff-info")).path("birth")
						.path("timestamp").asLong(), id);
			}
			assertTrue(get(project, "findings/tolerated/ids?t=main:HEAD").contains(tolerated));
			assertFalse(get(project, "findings/list?t=main:HEAD").contains(tolerated));
		}
	}

	/**
	 * Branch "feature" adds FeatureTest.java, then "main" adds a copy of it with another class name, then "feature"
	 * is merged into "main": no id is held by both files, each id answers with its file, and after a toleration on
	 * "main" its findings list and summary still answer.
	 */
	@Test
	void mergeLeavesNoSharedIds() throws Exception {
		String project = "ids-merge";
		Path directory = Files.createTempDirectory(project);
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			write(directory, "src/Base.java", "public class Base {\n}\n");
			commit(git, 5, "base");
			git.checkout().setCreateBranch(true).setName("feature").call();
			write(directory, "src/FeatureTest.java", testClass("", "FeatureTest", "", TESTS));
			commit(git, 4, "feature");
			git.checkout().setName("main").call();
			write(directory, "src/MainTest.java", testClass("", "MainTest", "", TESTS));
			commit(git, 3, "main");
			git.merge().include(git.getRepository().resolve("feature")).setFastForward(FastForwardMode.NO_FF)
					.setCommit(false).call();
			commit(git, 2, "merge");
			createProject(project, directory);
		}
		List<JsonNode> findings = findings(project, "main:HEAD");
		List<String> feature = idsAt(findings, "src/FeatureTest.java");
		List<String> main = idsAt(findings, "src/MainTest.java");
		assertEquals(2 * TESTS.length, feature.size(), findings.toString());
		assertEquals(2 * TESTS.length, main.size(), findings.toString());
		assertFalse(feature.stream().anyMatch(main::contains), findings.toString());
		for (String id : feature) {
			assertTrue(get(project, "findings/" + id + "?t=main:HEAD").contains("src/FeatureTest.java"), id);
			assertTrue(get(project, "findings/" + main.get(feature.indexOf(id)) + "?t=main:HEAD")
					.contains("src/MainTest.java"), id);
		}
		assertEquals(204, send(project, "PUT", "findings/tolerated?operation=ADD&t=main:HEAD", "{\"findingIds\":[\""
				+ main.getFirst() + "\"],\"blacklistInfo\":{\"rationale\":\"test\"}}").statusCode());
		ServerWorker.runJobs(project, 100);
		get(project, "findings/list?t=main:HEAD");
		get(project, "findings/summary?t=main:HEAD");
	}

	/**
	 * A Python file (beta with two forbidden literals, gamma with a TODO) is moved from src/a to src/b while
	 * a function extra is inserted above gamma: its findings keep their ids and birth, the move's churn lists only
	 * extra's finding, and the TODO dies at the commit that removes it.
	 */
	@Test
	void findingsOfMovedAndEditedFileKeepTheirIds() throws Exception {
		String project = "ids-move-edit";
		Path directory = Files.createTempDirectory(project);
		String gamma = "def gamma(v):\n    # TODO clean up\n    return 0\n";
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			write(directory, "src/a/mod.py", BETA + gamma);
			long first = commit(git, 3, "first");
			createProject(project, directory, "Python (default)", "**.py");
			List<String> before = idsAt(findings(project, "main:HEAD"), "src/a/");
			git.rm().addFilepattern("src/a/mod.py").call();
			write(directory, "src/b/mod.py", BETA + EXTRA + gamma);
			long move = commit(git, 2, "move");
			write(directory, "src/b/mod.py", BETA + EXTRA + gamma.replace("    # TODO clean up\n", ""));
			long removal = commit(git, 1, "removal");
			ServerWorker.runJobs(project, 500);

			List<String> moved = idsAt(findings(project, "main:" + move), "src/b/");
			assertTrue(moved.containsAll(before) && moved.size() == before.size() + 1, before + " -> " + moved);
			JsonNode churn = json(get(project, "finding-churn/list?t=main:" + move));
			assertEquals(1, churn.path("addedFindings").size(), churn.toString());
			assertEquals(0, churn.path("removedFindings").size(), churn.toString());
			for (String id : before) {
				assertEquals(first, json(get(project, "findings/" + id + "/with-diff-info?t=main:" + move))
						.path("birth").path("timestamp").asLong(), id);
			}
			String todo = findings(project, "main:" + move).stream()
					.filter(finding -> finding.path("message").asText().contains("TODO")).findFirst().get().path("id")
					.asText();
			assertTrue(before.contains(todo), todo);
			JsonNode removed = json(get(project, "finding-churn/list?t=main:" + removal)).path("removedFindings");
			assertEquals(1, removed.size(), removed.toString());
			assertEquals(todo, removed.get(0).path("id").asText());
		}
	}

	/**
	 * The file mod.py moves from src/a to src/b with a function inserted above its findings while the line of calc.py
	 * with the literal 2 is edited (5 added); then a pre-commit upload on that commit inserts a comment line above
	 * calc.py's findings, edits that line again (5 removed) and appends a function (8 added). In the commit's churn
	 * and delta and in the upload's delta only the older finding on the edited line is in changed code, not the moved
	 * findings nor the one on calc.py's untouched line.
	 */
	@Test
	void onlyFindingsOnEditedLinesAreInChangedCode() throws Exception {
		String project = "ids-changed-code";
		Path directory = Files.createTempDirectory(project);
		String rest = "def rest(v):\n    w = v\n    return w\n";
		String calc = "def calc(a):\n    return a * 2 + 5\n\n\ndef other(b):\n    return b * 3\n";
		List<String> two = List.of("`2` should be defined in separate file");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			write(directory, "src/a/mod.py", BETA + rest);
			write(directory, "src/c/calc.py", calc.replace(" + 5", ""));
			long first = commit(git, 3, "first");
			git.rm().addFilepattern("src/a/mod.py").call();
			write(directory, "src/b/mod.py", BETA + EXTRA + rest);
			write(directory, "src/c/calc.py", calc);
			long move = commit(git, 2, "move");
			createProject(project, directory, "Python (default)", "**.py");

			JsonNode churn = json(get(project, "finding-churn/list?t=main:" + move));
			assertEquals(two, messages(churn, "findingsInChangedCode"), churn.toString());
			JsonNode delta = json(get(project, "findings/delta?t1=main:" + first + "&t2=main:" + move));
			assertEquals(two, messages(delta, "findingsInChangedCode"), delta.toString());
			String upload = "# note\n" + calc.replace(" + 5", " + a") + "\n\ndef more(c):\n    return c - 8\n";
			assertEquals(200, send(project, "POST", "pre-commit/main:" + move, "{\"uniformPathToContentMap\":{"
					+ "\"src/c/calc.py\":" + new ObjectMapper().writeValueAsString(upload)
					+ "},\"deletedUniformPaths\":[],\"testCodePaths\":[]}").statusCode());
			ServerWorker.runJobs(project, 500);
			JsonNode preCommit = json(get(project, "pre-commit"));
			assertEquals(two, messages(preCommit, "findingsInChangedCode"), preCommit.toString());
			assertEquals(List.of("Interface comment missing for method more", "`8` should be defined in separate file"),
					messages(preCommit, "addedFindings"));
			assertEquals(List.of("`5` should be defined in separate file"), messages(preCommit, "removedFindings"));
		}
	}

	private static void createProject(String project, Path directory) throws Exception {
		createProject(project, directory, "Java (default)", "**.java");
	}

	private static void createProject(String project, Path directory, String profile, String files)
			throws Exception {
		assertEquals(204, send(null, "PUT", "options/server/git.clone.directory", "{\"cloneDirectory\":\""
				+ Files.createTempDirectory("ids-clones") + "\"}").statusCode());
		assertEquals(204, send(null, "POST", "external-credentials", "{\"credentialsName\":\"" + project
				+ "\",\"uri\":\"" + directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		HttpResponse<String> created = send(null, "POST", "projects", "{\"name\":\"" + project + "\",\"publicIds\":[\""
				+ project + "\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"" + profile + "\"}],"
				+ "\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchPattern\":\".*\",\"timespan\":"
				+ "\"10 years\"}]},\"connectors\":[{\"type\":\"Git\",\"connectorIdentifierOptionName\":\"Connector "
				+ "Identifier\",\"options\":{\"Connector Identifier\":\"git\",\"Account\":\"" + project + "\","
				+ "\"Included file names\":\"" + files + "\",\"Enable branch analysis\":\"true\",\"Default branch "
				+ "name\":\"main\"}}]}");
		assertEquals(201, created.statusCode(), created.body());
		ServerWorker.runJobs(project, 500);
	}

	private static void write(Path directory, String path, String content) throws Exception {
		Files.createDirectories(directory.resolve(path).getParent());
		Files.writeString(directory.resolve(path), content);
	}

	/** Commits all files the given number of hours before now; returns the commit time in milliseconds. */
	private static long commit(Git git, int hoursAgo, String message) throws Exception {
		Instant time = NOW.minus(hoursAgo, ChronoUnit.HOURS);
		PersonIdent person = new PersonIdent("dev", "dev@example.com", Date.from(time), TimeZone.getTimeZone("UTC"));
		git.add().addFilepattern(".").call();
		git.commit().setMessage(message).setAuthor(person).setCommitter(person).call();
		return time.toEpochMilli();
	}

	/** The findings (ids of the disabled tests) at the commit, by file. */
	private static List<JsonNode> findings(String project, String commit) throws Exception {
		List<JsonNode> result = new ArrayList<>();
		json(get(project, "findings/list?t=" + commit)).forEach(result::add);
		return result;
	}

	/** The ids of the findings whose path starts with the prefix and whose message names no class. */
	private static List<String> idsAt(List<JsonNode> findings, String prefix) {
		return findings.stream().filter(finding -> !finding.path("message").asText().matches(".*(class|type) .*")
				&& finding.path("location").path("uniformPath").asText().startsWith(prefix))
				.map(finding -> finding.path("id").asText()).sorted().toList();
	}

	/** The sorted messages of the findings in the given list of the delta or churn. */
	private static List<String> messages(JsonNode delta, String list) {
		List<String> messages = new ArrayList<>();
		delta.path(list).forEach(finding -> messages.add(finding.path("message").asText()));
		return messages.stream().sorted().toList();
	}

	private static String get(String project, String path) throws Exception {
		HttpResponse<String> response = SERVER.getAsAdmin("projects/" + project + "/" + path);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return response.body();
	}

	private static JsonNode json(String body) throws Exception {
		return new ObjectMapper().readTree(body);
	}

	private static HttpResponse<String> send(String project, String method, String path, String json)
			throws Exception {
		return SERVER.send(SERVER.request(project == null ? path : "projects/" + project + "/" + path)
				.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(json)),
				"admin:" + SERVER.adminKey);
	}
}
