package com.melnevo.service.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.configuration.EFeatureToggle;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/**
 * The history services of a Git project whose jobs ran: two files share a long method, the second commit changes
 * only one copy.
 */
class ProjectHistoryServicesTest {

	private static RunningServer server;

	private static RevCommit first;

	private static RevCommit second;

	@BeforeAll
	static void createProjectAndRunJobs() throws Exception {
		server = RunningServer.get();
		Path directory = Files.createTempDirectory("history-git");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("src"));
			Files.writeString(directory.resolve("src/A.java"), clazz("A", "sum + a"));
			Files.writeString(directory.resolve("src/B.java"), clazz("B", "sum + a"));
			git.add().addFilepattern(".").call();
			first = git.commit().setMessage("first").setAuthor(person(30)).setCommitter(person(30)).call();
			Files.writeString(directory.resolve("src/A.java"), clazz("A", "sum * a - 1"));
			git.add().addFilepattern(".").call();
			// the alert is given for clones older than a week
			second = git.commit().setMessage("second").setAuthor(person(20)).setCommitter(person(20)).call();
		}
		assertEquals(204, server.send(server.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("history-clones") + "\"}")),
				"admin:" + server.adminKey).statusCode());
		assertEquals(204, post("external-credentials", "{\"credentialsName\":\"history-git\",\"uri\":\""
				+ directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		// a profile that switches on the alerts for inconsistent clone changes (the default profile names no options)
		String profile = server.getAsAdmin("analysis-profiles/Java%20(default)").body()
				.replace("\"name\":\"Java (default)\"", "\"name\":\"History\"").replace("\"name\":\"Code Clones\","
						+ "\"options\":{", "\"name\":\"Code Clones\",\"options\":{\"Alert inconsistent changes\":\"true\",");
		assertEquals(204, post("analysis-profiles", profile).statusCode());
		HttpResponse<String> created = post("projects", "{\"name\":\"History\",\"publicIds\":[\"history\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"History\"}],"
				+ "\"connectors\":[{\"type\":\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\","
				+ "\"options\":{\"Connector Identifier\":\"git\",\"Account\":\"history-git\","
				+ "\"Included file names\":\"**.java\",\"Default branch name\":\"master\"}}]}");
		assertEquals(201, created.statusCode(), created.body());
		// the administrator's debugging switch (a system property) that records branch heads
		EFeatureToggle.ENABLE_BRANCH_POINTER_HISTORY_RECORDING.setFeatureToggle(true);
		int jobs;
		try {
			jobs = ServerWorker.runJobs("history", 500);
		} finally {
			EFeatureToggle.ENABLE_BRANCH_POINTER_HISTORY_RECORDING.setFeatureToggle(false);
		}
		assertTrue(jobs > 0 && jobs < 500, "jobs run: " + jobs);
	}

	/** The project's active committers are its author, not the import that the first commit is given. */
	@Test
	void activeCommittersAreRealAuthors() throws Exception {
		String committers = post("license/active-committer-names", "[\"history\"]").body();
		assertTrue(committers.contains("\"Dev\"") && !committers.contains("Melnevo import"), committers);
	}

	/** The file's history lists both commits that changed it. */
	@Test
	void resourceHistoryListsCommitsOfFile() throws Exception {
		HttpResponse<String> history = server.getAsAdmin("projects/history/src%2FA.java/resource-history");
		assertEquals(200, history.statusCode(), history.body());
		assertTrue(history.body().contains(":" + first.getCommitTime() * 1000L)
				&& history.body().contains(":" + second.getCommitTime() * 1000L), history.body());
	}

	/** Excluding other branches without naming commit types keeps the file's commits on master. */
	@Test
	void resourceHistoryOfBranchListsCommitsOfFile() throws Exception {
		HttpResponse<String> history = server.getAsAdmin(
				"projects/history/src%2FA.java/resource-history?t=master:HEAD&exclude-other-branches=true");
		assertEquals(200, history.statusCode(), history.body());
		assertTrue(history.body().contains(":" + second.getCommitTime() * 1000L), history.body());
	}

	/**
	 * The older services: the file's log entries (both commits), its last change (the second commit, the first for
	 * the unchanged copy) and its metrics, also for the folder's subtree.
	 */
	@Test
	void olderServicesAnswerForFile() throws Exception {
		String log = getOlderService("repository-log-file/src/A.java");
		assertTrue(log.contains(":" + first.getCommitTime() * 1000L)
				&& log.contains(":" + second.getCommitTime() * 1000L), log);
		String lastChange = getOlderService("repository-log-last-change/src/A.java");
		assertTrue(lastChange.contains(second.getName()), lastChange);
		lastChange = getOlderService("repository-log-last-change/src/B.java");
		assertTrue(lastChange.contains(first.getName()), lastChange);
		String metrics = getOlderService("metrics/src/A.java");
		assertTrue(metrics.contains("\"uniformPath\":\"src/A.java\",\"metricValues\":[1.0,25.0,"), metrics);
		String subtree = getOlderService("metrics/src?recursive=true");
		assertTrue(subtree.contains("\"uniformPath\":\"src/B.java\""), subtree);
	}

	/** GETs the path below the project's older services as the administrator (JSON, 200). */
	private static String getOlderService(String path) throws Exception {
		HttpResponse<String> response = server.send(HttpRequest.newBuilder(URI.create(server.api + "../p/history/"
				+ path).normalize()).header("Accept", "application/json"), "admin:" + server.adminKey);
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	/** The branch pointer history of the connector records the head of master. */
	@Test
	void branchPointerHistoryRecordsHeadOfBranch() throws Exception {
		HttpResponse<String> history = server.getAsAdmin("projects/history/branch-pointer-history/git");
		assertEquals(200, history.statusCode(), history.body());
		assertTrue(history.body().contains("master"), history.body());
	}

	/** The second commit changed one copy of the clone only: it carries an alert. */
	@Test
	void commitAlertsReportInconsistentCloneChange() throws Exception {
		HttpResponse<String> alerts = server.getAsAdmin("projects/history/commit-alerts?commit=master:"
				+ second.getCommitTime() * 1000L);
		assertEquals(200, alerts.statusCode(), alerts.body());
		assertTrue(alerts.body().contains("inconsistent clone change in A.java"), alerts.body());
	}

	/** The head of master resolves to the second commit. */
	@Test
	void headOfBranchIsResolved() throws Exception {
		HttpResponse<String> head = server.getAsAdmin("projects/history/commit-resolver/master:HEAD");
		assertEquals(200, head.statusCode(), head.body());
		assertTrue(head.body().contains(String.valueOf(second.getCommitTime() * 1000L)), head.body());
	}

	/** The committer, the given number of days ago. */
	private static PersonIdent person(int daysAgo) {
		return new PersonIdent(new PersonIdent("Dev", "dev@example.com"),
				Instant.now().minus(daysAgo, ChronoUnit.DAYS));
	}

	/** A class with a long method, the given expression in its middle. */
	private static String clazz(String name, String expression) {
		return "public class " + name + " {\n\tpublic int run(int a) {\n\t\tint sum = 0;\n"
				+ "\t\tfor (int i = 0; i < a; i++) {\n\t\t\tsum += i;\n\t\t}\n\t\tif (sum > 10) {\n"
				+ "\t\t\tsum = sum - 3;\n\t\t}\n\t\tString text = String.valueOf(sum);\n"
				+ "\t\tSystem.out.println(text.length());\n\t\tsum = " + expression + ";\n"
				+ "\t\twhile (sum > 100) {\n\t\t\tsum /= 2;\n\t\t}\n\t\tint[] values = { sum, a };\n"
				+ "\t\tsum = Math.max(values[0], values[1]);\n\t\tboolean even = sum % 2 == 0;\n"
				+ "\t\tif (!even) {\n\t\t\tsum++;\n\t\t}\n\t\treturn sum;\n\t}\n}\n";
	}

	private static HttpResponse<String> post(String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
	}
}
