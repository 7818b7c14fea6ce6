package com.melnevo.service.findings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintFileInfo;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisRunner;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisSessionsIndex;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisUtils;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;
import com.melnevo.ui.ServerWorker;

/**
 * The findings services on a Git project of two commits analysed as the server's worker analyses it: the second
 * commit inserts a line above the first file's disabled test and adds a file with another one.
 */
class FindingsServicesTest {

	private static final RunningServer SERVER = RunningServer.get();

	private static final String PROJECT = "projects/findings-git/";

	private static final String IGNORED = "import org.junit.Ignore;\nimport org.junit.Test;\n\npublic class %s {\n"
			+ "\t@Ignore\n\t@Test\n\tpublic void test() {\n\t}\n}\n";

	/** Commit times in milliseconds. */
	private static long first;
	private static long second;

	@BeforeAll
	static void analyseProject() throws Exception {
		Path directory = Files.createTempDirectory("findings-git");
		Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("src"));
			for (String name : new String[] { "Tracked", "Tolerated", "Flagged" }) {
				Files.writeString(directory.resolve("src/" + name + ".java"), IGNORED.formatted(name));
			}
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < 30; i++) {
				body.append("\t\tint v" + i + " = a" + " * b".repeat(i) + ";\n");
			}
			for (String name : new String[] { "CopyOne", "CopyTwo" }) {
				Files.writeString(directory.resolve("src/" + name + ".java"), "public class " + name
						+ " {\n\tvoid run(int a, int b) {\n" + body + "\t}\n}\n");
			}
			first = commit(git, now.minus(2, ChronoUnit.HOURS), "first");
			Files.writeString(directory.resolve("src/Tracked.java"), "// inserted\n" + IGNORED.formatted("Tracked"));
			Files.writeString(directory.resolve("src/Added.java"), IGNORED.formatted("Added"));
			second = commit(git, now.minus(1, ChronoUnit.HOURS), "second");
		}
		assertEquals(204, SERVER.send(SERVER.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("findings-clones") + "\"}")),
				"admin:" + SERVER.adminKey).statusCode());
		assertEquals(204, post("external-credentials", "{\"credentialsName\":\"findings-git\",\"uri\":\""
				+ directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		HttpResponse<String> created = post("projects", "{\"name\":\"Findings Git\",\"publicIds\":[\"findings-git\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":"
				+ "\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector "
				+ "Identifier\":\"git\",\"Account\":\"findings-git\",\"Included file names\":\"**.java\","
				+ "\"Default branch name\":\"master\"}}]}");
		assertEquals(201, created.statusCode(), created.body());
		int jobs = ServerWorker.runJobs("findings-git", 500);
		assertTrue(jobs > 0 && jobs < 500, "jobs run: " + jobs);
	}

	/** The summary at the second commit counts the four disabled tests. */
	@Test
	void summaryCountsFindings() throws Exception {
		String summary = get("findings/summary?t=master:" + second);
		assertTrue(summary.contains("\"typeIdName\":\"Bad Practice/cqse-ignored-junit-test\",\"count\":4"), summary);
	}

	/** The delta between the two commits lists the finding of the added file as added. */
	@Test
	void deltaListsAddedFinding() throws Exception {
		JsonNode delta = json(get("findings/delta?t1=master:" + first + "&t2=master:" + second));
		assertTrue(delta.path("addedFindings").toString().contains("Added.java"), delta.toString());
		assertTrue(!delta.path("addedFindings").toString().contains("Tracked.java"), delta.toString());
	}

	/**
	 * One finding's details are served by its id, with the commit that introduced it; the churn of the second commit
	 * lists the added one.
	 */
	@Test
	void findingDetailsAndChurn() throws Exception {
		String id = findingId(get("findings/list"), "Added.java");
		String finding = get("findings/" + id);
		assertTrue(finding.contains("Added.java") && finding.contains(id), finding);
		JsonNode diff = json(get("findings/" + id + "/with-diff-info"));
		assertEquals(second, diff.path("birth").path("timestamp").asLong(), diff.toString());
		String churn = get("finding-churn/list?t=master:" + second);
		assertTrue(churn.contains(id), churn);
	}

	/**
	 * The finding tracking scenario of the second commit holds the changed file before and after it, and the file it
	 * adds, with its finding, after it.
	 */
	@Test
	void findingTrackingScenarioHoldsAddedFile() throws Exception {
		JsonNode scenario = json(get("findings/debug/finding-tracking-test-data?t=master:" + second));
		Set<String> oldFiles = new TreeSet<>();
		scenario.path("oldFiles").path(0).fieldNames().forEachRemaining(oldFiles::add);
		Set<String> newFiles = new TreeSet<>();
		scenario.path("newFiles").fieldNames().forEachRemaining(newFiles::add);
		assertEquals(List.of(Set.of("src/Tracked.java"), Set.of("src/Added.java", "src/Tracked.java")),
				List.of(oldFiles, newFiles), scenario.toString());
		assertTrue(scenario.path("newFindings").toString().contains("Added.java"), scenario.toString());
	}

	/** The finding keeps its id when the second commit inserts a line above it. */
	@Test
	void findingKeepsIdWhenLineInsertedAbove() throws Exception {
		String before = findingId(get("findings/list?t=master:" + first), "Tracked.java");
		assertEquals(before, findingId(get("findings/list"), "Tracked.java"));
	}

	/**
	 * A tolerated finding and a false positive leave the default list; with all blacklisted findings they are listed
	 * again and the services list them. The tolerated finding's exclusion events list its toleration, whose commit
	 * counts it in its file's tolerated findings, and then its removal; a never flagged finding has none.
	 */
	@Test
	void toleratedAndFalsePositiveFindingsAreExcluded() throws Exception {
		String tolerated = findingId(get("findings/list"), "Tolerated.java");
		String flagged = findingId(get("findings/list"), "Flagged.java");
		assertEquals(204, flag("tolerated", tolerated, "ADD").statusCode());
		assertEquals(204, flag("false-positive", flagged, "ADD").statusCode());
		ServerWorker.runJobs("findings-git", 100);
		String list = get("findings/list");
		assertTrue(!list.contains(tolerated) && !list.contains(flagged) && list.contains("Tracked.java"), list);
		JsonNode all = json(get("findings/list?blacklisted=all"));
		assertTrue(all.toString().contains(tolerated) && all.toString().contains(flagged), all.toString());
		for (JsonNode finding : all) {
			if (finding.path("id").asText().equals(flagged)) {
				assertEquals("FALSE_POSITIVE", finding.path("blacklistInfo").path("type").asText(), finding.toString());
			}
		}
		assertTrue(get("findings/tolerated/ids").contains(tolerated));
		assertTrue(get("findings/false-positive/ids").contains(flagged));
		JsonNode events = json(get("findings/flagged/" + tolerated + "/events"));
		assertTrue(events.size() == 1 && events.toString().matches(".*\"type\":\"TOLERATION\".*\"username\":"
				+ "\"admin\".*\"rationale\":\"test\".*"), events.toString());
		long toleration = events.at("/0/commit/timestamp").asLong();
		assertEquals(List.of(0.0, 1.0), List.of(toleratedCount(second), toleratedCount(toleration)));
		assertEquals(204, flag("tolerated", tolerated, "REMOVE").statusCode());
		ServerWorker.runJobs("findings-git", 100);
		assertEquals(2, json(get("findings/flagged/" + tolerated + "/events")).size());
		assertEquals("[]", get("findings/flagged/" + findingId(list, "Tracked.java") + "/events"));
	}

	/** Returns the tolerated findings count of src/Tolerated.java at the given commit (0 if none is stored). */
	private static double toleratedCount(long timestamp) throws Exception {
		return SERVER.container.callOp(() -> {
			IndexLayer indexLayer = SERVER.container.select(IndexLayer.class).get();
			Object count = indexLayer.openProjectIndex(indexLayer.resolveProject(PublicProjectId.of("findings-git"))
					.getInternalId(), MetricsIndex.class, MetricsIndex.INDEX_NAME, HistoryAccessOption.readCommit(
							new CommitDescriptor("master", timestamp))).getMetricValue(
									MetricNames.TOLERATED_BLACKLIST_COUNT.getId(), "src/Tolerated.java");
			return count == null ? 0.0 : (Double) count;
		});
	}

	/** The findings of one file are listed by its path; the copied method is reported as a clone in both files. */
	@Test
	void fileFindingsAndClones() throws Exception {
		boolean clone = false;
		for (JsonNode finding : json(get("findings/list?uniform-path=src/CopyOne.java"))) {
			assertEquals("src/CopyOne.java", finding.path("location").path("uniformPath").asText());
			clone |= finding.path("typeId").asText().equals("Redundancy/Clones")
					&& finding.path("siblingLocations").toString().contains("src/CopyTwo.java");
		}
		assertTrue(clone);
	}

	/** The security findings leave out the project's findings, none of which is of the category "Security". */
	@Test
	void securityFindingsKeepOnlySecurityCategory() throws Exception {
		JsonNode security = json(get("security/findings"));
		assertEquals(0, security.path("findings").size(), security.toString());
		assertTrue(security.path("nonBlacklistedFindingsCount").asInt() > 0, security.toString());
	}

	/** An unknown finding id is refused: it has no details and cannot be tolerated. */
	@Test
	void unknownFindingIdIsRefused() throws Exception {
		assertEquals(404, SERVER.getAsAdmin(PROJECT + "findings/no-such-id").statusCode());
		assertEquals(404, flag("tolerated", "no-such-id", "ADD").statusCode());
	}

	/** A baseline is created and listed. */
	@Test
	void baselineIsCreatedAndListed() throws Exception {
		HttpResponse<String> put = SERVER.send(SERVER.request(PROJECT + "baselines/release")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"name\":\"release\",\"description\":\"r\",\"timestamp\":" + first + "}")),
				"admin:" + SERVER.adminKey);
		assertEquals(204, put.statusCode(), put.body());
		String baselines = get("baselines");
		assertTrue(baselines.contains("release") && baselines.contains(String.valueOf(first)), baselines);
	}

	/** The finding delta badge shows the four findings of the added file. */
	@Test
	void findingBadgeIsServed() throws Exception {
		String badge = get("findings/delta/badge?t1=master:" + first + "&t2=master:" + second);
		assertTrue(badge.startsWith("<svg") && badge.contains("findings +4 ~0 -0"), badge);
	}

	/**
	 * A SonarLint session on a file of the project's second commit is scheduled; its job (run behind the licence
	 * check) reads the file at that commit, analyses it with the Java analyzer the build puts in the engine's plugin
	 * folder and completes the session, whose results (by file hash) are then served: the empty method, but not the
	 * default package, whose rule is not selected. The completion hook of the requesting instance accepts the
	 * notification of the session it opened for the project, but not of a session key it does not know.
	 */
	@Test
	void sonarLintSessionIsAnalysed() throws Exception {
		String hash = SonarLintIndependentAnalysisUtils.generateSonarLintFileHash("src/Added.java",
				IGNORED.formatted("Added"));
		HttpResponse<String> session = post("analysis/sonarlint?projectId=findings-git&commitDescriptor=master:"
				+ second + "&returnAddress=" + SERVER.api.substring(0, SERVER.api.length() - 4), "{\"selectedChecks\":"
				+ "[\"java:S1186\"],\"selectedOptions\":[],\"checkOptionValues\":[],\"javaSourceLevel\":\"17\","
				+ "\"fileInfos\":[{\"path\":\"src/Added.java\",\"hash\":\"" + hash + "\"}]}");
		assertEquals(200, session.statusCode(), session.body());
		String status = "analysis/sonarlint/status?sessionKey=" + session.body();
		assertEquals("\"SCHEDULED\"", SERVER.getAsAdmin(status).body());
		ServerJobs.run(null, SonarLintIndependentAnalysisRunner.class);
		assertEquals("\"COMPLETED\"", SERVER.getAsAdmin(status).body());
		HttpResponse<String> results = SERVER.getAsAdmin("analysis/sonarlint?sessionKey=" + session.body());
		assertEquals(200, results.statusCode(), results.body());
		assertTrue(results.body().contains(hash), results.body());
		assertTrue(results.body().contains("\"ruleKey\":\"java:S1186\",\"startLine\":7")
				&& !results.body().contains("java:S1220"), results.body());
		String hook = "analysis/sonarlint/completion-hook?projectId=findings-git&commitDescriptor=master:" + second
				+ "&sessionKey=";
		assertEquals(404, post(hook + session.body(), "").statusCode());
		SERVER.container.runOp(() -> {
			IndexLayer indexLayer = SERVER.container.select(IndexLayer.class).get();
			indexLayer.openProjectIndex(indexLayer.resolveProject(PublicProjectId.of("findings-git")).getInternalId(),
					SonarLintIndependentAnalysisSessionsIndex.class, null).addSession(session.body(),
							new SonarLintIndependentAnalysisSessionsIndex.Session(CodeScopeName.DEFAULT,
									List.of(new SonarLintFileInfo("src/Added.java", hash))));
		});
		HttpResponse<String> completed = post(hook + session.body(), "");
		assertEquals(204, completed.statusCode(), completed.body());
	}

	/**
	 * A C project's file with known faults is analysed by the checks that read C without a compiler: an operator
	 * macro without parentheses, a struct name without "tag" prefix, a constant condition and a task tag are listed
	 * and counted.
	 */
	@Test
	void cFindingsAreListed() throws Exception {
		Path directory = Files.createTempDirectory("findings-c");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.writeString(directory.resolve("faults.c"), """
					#define NEXT(x) x + 1

					typedef struct point { int x; int y; } Point;

					/* TODO: remove */
					int compare(int a) {
						if (a && !a) {
							return NEXT(a);
						}
						return 1;
					}
					""");
			commit(git, Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(1, ChronoUnit.HOURS), "c");
		}
		assertEquals(204, post("external-credentials", "{\"credentialsName\":\"findings-c\",\"uri\":\""
				+ directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		assertEquals(201, post("projects", "{\"name\":\"Findings C\",\"publicIds\":[\"findings-c\"],\"codeScopes\":"
				+ "[{\"name\":\"Default\",\"profile\":\"C (default)\"}],\"connectors\":[{\"type\":\"Git\","
				+ "\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector Identifier\":"
				+ "\"git\",\"Account\":\"findings-c\",\"Included file names\":\"**.c\",\"Default branch name\":"
				+ "\"master\"}}]}").statusCode());
		ServerWorker.runJobs("findings-c", 500);
		String list = SERVER.getAsAdmin("projects/findings-c/findings/list").body();
		String summary = SERVER.getAsAdmin("projects/findings-c/findings/summary").body();
		for (String check : new String[] { "Bad Practice/cqse-cpp-parentheses-in-macro",
				"Bad Practice/cqse-cpp-struct-typedef-naming", "Bad Practice/cqse-constant-condition",
				"Comments/Task Tags" }) {
			assertTrue(list.contains("\"typeId\":\"" + check + "\"") && summary.contains("\"typeIdName\":\"" + check),
					check + ": " + list + summary);
		}
	}

	/**
	 * A project with the code scopes "Default" (src) and "Tests" (test), whose profiles rate the unwanted import YELLOW
	 * and RED and switch the disabled-test check off and on: the test file's findings are rated by the Tests profile
	 * (the red one counted in the summary) and read back in that scope, the source file's stay in the Default scope.
	 */
	@Test
	void findingsOfTestScopeAreRatedByItsProfile() throws Exception {
		Path directory = Files.createTempDirectory("findings-scopes");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			for (String path : new String[] { "src/Cart", "test/CartTest" }) {
				Files.createDirectories(directory.resolve(path).getParent());
				Files.writeString(directory.resolve(path + ".java"),
						"import sun.misc.Unsafe;\n" + IGNORED.formatted(path.substring(path.indexOf('/') + 1)));
			}
			commit(git, Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(1, ChronoUnit.HOURS), "scopes");
		}
		String profile = SERVER.getAsAdmin("analysis-profiles/Java%20(default)").body();
		assertEquals(204, post("analysis-profiles", profile.replace("\"Java (default)\"", "\"Scopes Default\"")
				.replace("\"cqse-ignored-junit-test\":\"YELLOW\"", "\"cqse-ignored-junit-test\":\"OFF\"")).statusCode());
		assertEquals(204, post("analysis-profiles", profile.replace("\"Java (default)\"", "\"Scopes Tests\"")
				.replace("\"cqse-unwanted-import\":\"YELLOW\"", "\"cqse-unwanted-import\":\"RED\"")).statusCode());
		assertEquals(204, post("external-credentials", "{\"credentialsName\":\"findings-scopes\",\"uri\":\""
				+ directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		assertEquals(201, post("projects", "{\"name\":\"Findings Scopes\",\"publicIds\":[\"findings-scopes\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Scopes Default\",\"pathIncludes\":[\"src/**\"]},"
				+ "{\"name\":\"Tests\",\"profile\":\"Scopes Tests\",\"pathIncludes\":[\"test/**\"]}],\"connectors\":"
				+ "[{\"type\":\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":"
				+ "{\"Connector Identifier\":\"git\",\"Account\":\"findings-scopes\",\"Included file names\":\"**.java\","
				+ "\"Default branch name\":\"master\"}}]}").statusCode());
		ServerWorker.runJobs("findings-scopes", 500);
		Set<String> checkFindings = new TreeSet<>();
		for (JsonNode finding : json(SERVER.getAsAdmin("projects/findings-scopes/findings/list").body())) {
			if (finding.path("typeId").asText().matches(".*/cqse-(unwanted-import|ignored-junit-test)")) {
				checkFindings.add(finding.path("location").path("uniformPath").asText() + " "
						+ finding.path("typeId").asText().replaceAll(".*/", "") + " "
						+ finding.path("assessment").asText() + " " + finding.path("codeScopeName").asText());
			}
		}
		assertEquals(Set.of("src/Cart.java cqse-unwanted-import YELLOW Default",
				"test/CartTest.java cqse-unwanted-import RED Tests",
				"test/CartTest.java cqse-ignored-junit-test YELLOW Tests"), checkFindings);
		String summary = SERVER.getAsAdmin("projects/findings-scopes/findings/summary").body();
		assertTrue(summary.contains("\"typeIdName\":\"Bad Practice/cqse-unwanted-import\",\"count\":2,\"countRed\":1"),
				summary);
	}

	/**
	 * Alpha.java and Beta.java in src/calc share a block, src/calcx/Gamma.java holds another one twice, once with a gap
	 * ("Allow code gaps" on); the second commit shifts Alpha, the third deletes Beta. At the third commit the siblings
	 * of Alpha's removed clone finding are served, leaving out the removed copy; the recursive clones of src/calc leave
	 * out src/calcx; the code search CSV without token classes lists the rows of the match list.
	 */
	@Test
	void clonesOfDeletedSiblingFolderAndCodeSearchExport() throws Exception {
		Path directory = Files.createTempDirectory("findings-clones");
		StringBuilder block = new StringBuilder();
		StringBuilder other = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			block.append("\t\tint total" + i + " = a" + " * b".repeat(i) + ";\n");
			other.append("\t\tSystem.out.println(a" + " + b".repeat(i) + ");\n");
		}
		String gamma = "public class Gamma {\n\tvoid run(int a, int b) {\n" + other + "\t}\n\n\tvoid gap(int a, int b)"
				+ " {\n" + other.toString().replace("(a" + " + b".repeat(6) + ")", "(a, b)") + "\t}\n}\n";
		Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		long second;
		long third;
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("src/calc"));
			Files.createDirectories(directory.resolve("src/calcx"));
			Files.writeString(directory.resolve("src/calcx/Gamma.java"), gamma);
			for (String name : new String[] { "Alpha", "Beta" }) {
				Files.writeString(directory.resolve("src/calc/" + name + ".java"), "public class " + name
						+ " {\n\tvoid run(int a, int b) {\n" + block + "\t}\n}\n");
			}
			commit(git, now.minus(3, ChronoUnit.HOURS), "first");
			Path alpha = directory.resolve("src/calc/Alpha.java");
			Files.writeString(alpha, "// shifted\n\n" + Files.readString(alpha));
			second = commit(git, now.minus(2, ChronoUnit.HOURS), "second");
			git.rm().addFilepattern("src/calc/Beta.java").call();
			third = commit(git, now.minus(1, ChronoUnit.HOURS), "third");
		}
		ObjectNode profile = (ObjectNode) json(SERVER.getAsAdmin("analysis-profiles/Java%20(default)").body());
		profile.put("name", "Findings Gapped Clones");
		profile.findParents("Allow code gaps").forEach(group -> ((ObjectNode) group).put("Allow code gaps", "true"));
		assertEquals(204, post("analysis-profiles", profile.toString()).statusCode());
		assertEquals(204, post("external-credentials", "{\"credentialsName\":\"findings-clones\",\"uri\":\""
				+ directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		assertEquals(201, post("projects", "{\"name\":\"Findings Clones\",\"publicIds\":[\"findings-clones\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Findings Gapped Clones\"}],\"connectors\":"
				+ "[{\"type\":\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":"
				+ "{\"Connector Identifier\":\"git\",\"Account\":\"findings-clones\",\"Included file names\":"
				+ "\"**.java\",\"Default branch name\":\"master\"}}]}").statusCode());
		ServerWorker.runJobs("findings-clones", 500);
		String project = "projects/findings-clones/";

		String alphaClone = null;
		for (JsonNode finding : json(SERVER.getAsAdmin(project + "findings/list?t=master:" + second).body())) {
			if (finding.path("location").toString().contains("Alpha.java")
					&& finding.path("siblingLocations").toString().contains("Beta.java")) {
				alphaClone = finding.path("id").asText();
			}
		}
		HttpResponse<String> siblings = SERVER.getAsAdmin(project + "findings/" + alphaClone + "/siblings?t=master:"
				+ third);
		assertEquals(200, siblings.statusCode(), alphaClone + ": " + siblings.body());
		assertEquals("[]", siblings.body());

		Set<String> clonePaths = new TreeSet<>();
		HttpResponse<String> clones = SERVER.send(HttpRequest.newBuilder(URI.create(SERVER.api.replace("api/",
				"p/findings-clones/clones/src/calc?recursive=true&t=master:" + second))).header("Accept",
						"application/json"), "admin:" + SERVER.adminKey);
		json(clones.body()).forEach(clone -> clonePaths.add(clone.path("uniformPath").asText()));
		assertEquals(Set.of("src/calc/Alpha.java", "src/calc/Beta.java"), clonePaths, clones.body());

		List<String> matches = new ArrayList<>();
		json(SERVER.getAsAdmin(project + "audit/code-search/match-list-and-treemap?uniform-path=&search-term=total")
				.body()).path("matchListResults").forEach(match -> matches.add(match.path("uniformPath").asText()
						+ "," + match.path("lineBasedRegion").path("start").asText()));
		String csv = SERVER.getAsAdmin(project + "audit/code-search/export?uniform-path=&search-term=total").body();
		List<String> rows = new ArrayList<>();
		csv.lines().skip(1).forEach(row -> rows.add(row.split(";")[1] + "," + row.split(";")[2]));
		assertTrue(!matches.isEmpty(), matches.toString());
		assertEquals(matches, rows, csv);
	}

	/**
	 * Commit parameters that a request leaves out are missing, not HEAD: the flags up to HEAD without a start list the
	 * false positive and the toleration with their rationales (each narrowed list its own), as with the first commit
	 * as start; a merge base without a source is refused; the assessment export without a baseline has no trend, with
	 * the first commit as baseline it has. Without a commit, the findings list, metrics table and test gap summary read
	 * HEAD.
	 */
	@Test
	void missingCommitParametersAreNotHead() throws Exception {
		Path directory = Files.createTempDirectory("findings-flags");
		long start;
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("src"));
			Files.writeString(directory.resolve("src/Tol.java"), IGNORED.formatted("Tol"));
			Files.writeString(directory.resolve("src/Fp.java"), IGNORED.formatted("Fp"));
			start = commit(git, Instant.now().minus(2, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS), "first");
			Files.writeString(directory.resolve("src/Fp.java"), IGNORED.formatted("Fp").replace("\t}\n}", "\t}\n\n"
					+ "\tvoid run(int a) {\n" + "\t\ta = a + 1;\n".repeat(20) + "\t}\n}"));
			commit(git, Instant.now().minus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS), "second");
		}
		assertEquals(204, post("external-credentials", "{\"credentialsName\":\"findings-flags\",\"uri\":\""
				+ directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		assertEquals(201, post("projects", "{\"name\":\"Findings Flags\",\"publicIds\":[\"findings-flags\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":"
				+ "\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector "
				+ "Identifier\":\"git\",\"Account\":\"findings-flags\",\"Included file names\":\"**.java\","
				+ "\"Default branch name\":\"master\"}}]}").statusCode());
		ServerWorker.runJobs("findings-flags", 500);
		String project = "projects/findings-flags/";
		String list = SERVER.getAsAdmin(project + "findings/list").body();
		String tolerated = findingId(list, "Tol.java");
		String falsePositive = findingId(list, "Fp.java");
		for (String[] flagging : new String[][] { { "tolerated", tolerated }, { "false-positive", falsePositive } }) {
			assertEquals(204, SERVER.send(SERVER.request(project + "findings/" + flagging[0] + "?operation=ADD")
					.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"findingIds"
							+ "\":[\"" + flagging[1] + "\"],\"blacklistInfo\":{\"rationale\":\"why " + flagging[0]
							+ "\"}}")), "admin:" + SERVER.adminKey).statusCode());
		}
		ServerWorker.runJobs("findings-flags", 100);
		String flagged = SERVER.getAsAdmin(project + "findings/flagged?to=master:HEAD").body();
		assertTrue(flagged.matches(".*" + falsePositive + "[^}]*why false-positive.*") && flagged.matches(".*"
				+ tolerated + "[^}]*why tolerated.*"), flagged);
		assertEquals(flagged, SERVER.getAsAdmin(project + "findings/flagged?to=master:HEAD&from=master:" + start).body());
		String falsePositives = SERVER.getAsAdmin(project + "findings/false-positive?to=master:HEAD").body();
		String tolerations = SERVER.getAsAdmin(project + "findings/tolerated?to=HEAD").body();
		assertTrue(falsePositives.contains(falsePositive) && !falsePositives.contains(tolerated)
				&& tolerations.contains(tolerated) && !tolerations.contains(falsePositive), falsePositives + tolerations);
		assertEquals(400, SERVER.getAsAdmin(project + "findings/flagged?to=HEAD&merge-base-cache-key=k").statusCode());
		String thresholds = "{\"version\":\"THRESHOLD_CONFIGURATION_VERSION_9\",\"type\":\"com.melnevo.core.analysis."
				+ "configuration.index.model.MetricThresholdConfiguration\",\"payload\":{\"name\":\"flags-limits\","
				+ "\"metricThresholdGroupList\":[{\"name\":\"Size\",\"metricThresholdList\":[{\"name\":"
				+ "\"Lines of Code\",\"thresholdYellow\":5.0,\"thresholdRed\":8.0}]}]}}";
		assertEquals(204, SERVER.send(SERVER.request("metric-thresholds/import").header("Content-Type",
				"multipart/form-data; boundary=b4").POST(HttpRequest.BodyPublishers.ofString("--b4\r\nContent-"
						+ "Disposition: form-data; name=\"metric-threshold-configuration-data\"; filename=\"t.json\"\r\n"
						+ "Content-Type: application/json\r\n\r\n" + thresholds + "\r\n--b4--\r\n")),
				"admin:" + SERVER.adminKey).statusCode());
		String export = project + "export-metric-assessment?configuration-name=flags-limits&uniform-path=";
		assertTrue(SERVER.getAsAdmin(export).body().contains("\nSize;Lines of Code;43.0;RED;NA;-;"));
		assertTrue(SERVER.getAsAdmin(export + "&baseline=master:" + start).body().contains(";43.0;RED;WORSE;+23;"));
		for (String call : List.of("findings/list?t=", "metrics/table?uniform-path=&configuration-name=Project%20Default"
				+ "&t=", "test-gaps/summary?end=")) {
			String withoutCommit = call.substring(0, call.lastIndexOf(call.endsWith("&t=") ? '&' : '?'));
			assertEquals(SERVER.getAsAdmin(project + call + "master:HEAD").body(),
					SERVER.getAsAdmin(project + withoutCommit).body(), call);
		}
	}

	/** A legacy client posts a report of rules to the legacy Parasoft and Roslyn paths, which add them to the profile. */
	@Test
	void legacyDescriptorUploadsArePosted() throws Exception {
		assertEquals(204, post("analysis-profiles", SERVER.getAsAdmin("analysis-profiles/Java%20(default)").body()
				.replace("\"name\":\"Java (default)\"", "\"name\":\"Parasoft\"")).statusCode());
		String boundary = "report-boundary";
		for (String service : List.of("custom-parasoft-findings", "custom-roslyn-findings")) {
			HttpResponse<String> uploaded = SERVER.send(HttpRequest.newBuilder(URI.create(SERVER.api.replace("api/",
					service + "?analysis-profile=Parasoft"))).header("Content-Type",
					"multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString("--" + boundary
							+ "\r\nContent-Disposition: form-data; name=\"report\"; filename=\"report.json\"\r\n"
							+ "Content-Type: application/octet-stream\r\n\r\n{\"runs\":[{\"tool\":{},\"results\":[],"
							+ "\"rules\":{\"CPP1\":{\"id\":\"CPP1\",\"shortDescription\":\"Avoid it\"}}}]}\r\n--"
							+ boundary + "--\r\n")), "admin:" + SERVER.adminKey);
			assertEquals(200, uploaded.statusCode(), uploaded.body());
			assertEquals("success", uploaded.body());
		}
	}

	private static long commit(Git git, Instant time, String message) throws Exception {
		PersonIdent person = new PersonIdent("dev", "dev@example.com", Date.from(time), TimeZone.getTimeZone("UTC"));
		git.add().addFilepattern(".").call();
		git.commit().setMessage(message).setAuthor(person).setCommitter(person).call();
		return time.toEpochMilli();
	}

	private static HttpResponse<String> flag(String service, String id, String operation) throws Exception {
		return SERVER.send(SERVER.request(PROJECT + "findings/" + service + "?operation=" + operation)
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"findingIds\":[\"" + id + "\"],\"blacklistInfo\":{\"rationale\":\"test\"}}")),
				"admin:" + SERVER.adminKey);
	}

	private static String findingId(String list, String file) throws Exception {
		for (JsonNode finding : json(list)) {
			if (finding.path("location").toString().contains(file)) {
				return finding.path("id").asText();
			}
		}
		throw new AssertionError("no finding in " + file + ": " + list);
	}

	private static String get(String path) throws Exception {
		HttpResponse<String> response = SERVER.getAsAdmin(PROJECT + path);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return response.body();
	}

	private static JsonNode json(String body) throws Exception {
		return new ObjectMapper().readTree(body);
	}

	private static HttpResponse<String> post(String path, String json) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + SERVER.adminKey);
	}
}
