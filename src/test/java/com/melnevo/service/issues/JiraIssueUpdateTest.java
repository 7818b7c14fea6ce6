package com.melnevo.service.issues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

import com.melnevo.service.metrics.GitProjectMetricsTest;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import local.jira.LocalJiraServer;

/**
 * A project with a Git and a Jira connector whose option "Add to Jira issues" names the description: a live commit
 * naming SHOP-5 makes the project's jobs write the project's row into that issue (in Jira's stand-in), with the test
 * gap ratio of the issue's changes once coverage is uploaded for them; the debug service forces the update again.
 * An issue key that Jira doesn't hold stops no update of the other issues, and repeated updates keep one row. The
 * issue query follows a status change imported after the last commit, and the methods an issue changed stay its
 * methods when later commits move them.
 */
class JiraIssueUpdateTest {

	@Test
	void liveCommitNamingIssueUpdatesItsDescription() throws Exception {
		Path issues = issues("SHOP-5", "\"Fails on submit\"");
		try (LocalJiraServer jira = LocalJiraServer.start(0, "bot:secret", issues)) {
			RunningServer server = RunningServer.get();
			long now = System.currentTimeMillis();
			Path directory = createProject(server, "Jira Update", "jira-update", jira, now);
			commit(directory, "src/shop/Cart.java", cart("return 3;", "return 4;"), "SHOP-5: count the items",
					now - 2_400_000);
			ServerWorker.runJobs("jira-update", 500);
			// add() (lines 5-6) is tested after the change, remove() (lines 10-11) is not
			assertEquals(204, upload(server, "jira-update", "JACOCO&partition=unit&t=master:" + (now - 1_800_000),
					"<report name=\"r\"><package name=\"shop\"><sourcefile name=\"Cart.java\"><line nr=\"5\" mi=\"0\" "
					+ "ci=\"2\"/><line nr=\"6\" mi=\"0\" ci=\"2\"/><line nr=\"10\" mi=\"2\" ci=\"0\"/><line nr=\"11\" "
					+ "mi=\"2\" ci=\"0\"/></sourcefile></package></report>").statusCode());
			ServerWorker.runJobs("jira-update", 500);
			commit(directory, "src/shop/Order.java", "package shop;\n\npublic class Order {\n}\n",
					"SHOP-5: add the order", now - 1_200_000);
			ServerWorker.runJobs("jira-update", 500);
			HttpResponse<String> ratio = server.getAsAdmin("projects/jira-update/test-gaps/percentage?issue-id=SHOP-5"
					+ "&all-partitions=true");
			assertEquals("0.5", ratio.body());
			String issue = Files.readString(issues.resolve("SHOP-5.json"));
			assertTrue(issue.contains("Fails on submit") && issue.contains("Jira Update") && issue.contains(
					String.format(Locale.US, "%.2f%%", 100 * Double.parseDouble(ratio.body()))), issue);
			Files.writeString(issues.resolve("SHOP-5.json"), issue.replace("Jira Update", "Old Row"));
			assertEquals(204, post(server, "projects/jira-update/debug/issue-badge-update?issue-id=jira%7CSHOP-5", "")
					.statusCode());
			ServerWorker.runJobs("jira-update", 500);
			issue = Files.readString(issues.resolve("SHOP-5.json"));
			assertTrue(issue.contains("Jira Update"), issue);
		}
	}

	/**
	 * A commit naming BIL-6 and BIL-404, which Jira doesn't hold, writes BIL-6's row with its test gap ratio, and the
	 * failure for BIL-404 is logged as an error of the job.
	 */
	@Test
	void unknownIssueKeyLeavesOtherIssuesUpdated() throws Exception {
		Path issues = issues("BIL-6", "null");
		try (LocalJiraServer jira = LocalJiraServer.start(0, "bot:secret", issues)) {
			RunningServer server = RunningServer.get();
			long now = System.currentTimeMillis();
			Path directory = createProject(server, "Jira Unknown", "jira-unknown", jira, now);
			commit(directory, "src/shop/Cart.java", cart("return 3;", "return 4;"), "BIL-6 BIL-404: bill once",
					now - 2_400_000);
			ServerWorker.runJobs("jira-unknown", 500);
			String ratio = server.getAsAdmin("projects/jira-unknown/test-gaps/percentage?issue-id=BIL-6"
					+ "&all-partitions=true").body();
			String issue = Files.readString(issues.resolve("BIL-6.json"));
			assertTrue(issue.contains("Jira Unknown") && issue.contains(String.format(Locale.US, "%.2f%%",
					100 * Double.parseDouble(ratio))), ratio + issue);
			String log = server.getAsAdmin("projects/jira-unknown/logs/worker?minLogLevel=ERROR&searchDetailedLogs="
					+ "true&filterRegex=BIL-404").body();
			assertTrue(log.contains("JiraIssueUpdatePostAnalysisTrigger"), log);
		}
	}

	/** Four commits naming BIL-7 leave its description with the table's header and the project's row only. */
	@Test
	void repeatedUpdatesKeepTableWithoutEmptyLines() throws Exception {
		Path issues = issues("BIL-7", "\"Totals are wrong\"");
		try (LocalJiraServer jira = LocalJiraServer.start(0, "bot:secret", issues)) {
			long now = System.currentTimeMillis();
			Path directory = createProject(RunningServer.get(), "Jira Table", "jira-table", jira, now);
			for (int i = 1; i <= 4; i++) {
				commit(directory, "src/shop/Cart.java", cart("return " + i + ";", "return 0;"), "BIL-7: total " + i,
						now - 3_000_000 + i * 60_000);
				ServerWorker.runJobs("jira-table", 500);
			}
			String description = JsonUtils.deserializeFromJson(Files.readString(issues.resolve("BIL-7.json")))
					.path("fields").path("description").asString();
			String table = description.substring(description.indexOf("----") + 4).strip();
			assertEquals(2, table.split("\r?\n", -1).length, description);
			assertTrue(table.contains("|Jira Table|") && !table.contains("\n\n") && !table.contains("\n\r\n"),
					description);
		}
	}

	/**
	 * BIL-6 set to Done in Jira after the last commit and imported: the issue query at HEAD (with and without a
	 * commit) lists it as done and not as open, a saved query counts as its metric (also in the current metrics
	 * services and the metric table at HEAD, not at the last commit's time, while a file's metrics and a folder's
	 * table at HEAD stay those of the last commit),
	 * the query at the commit before the change still finds it open, and a malformed query is refused.
	 */
	@Test
	void statusChangedAfterLastCommitIsQueried() throws Exception {
		Path issues = issues("BIL-6", "null");
		try (LocalJiraServer jira = LocalJiraServer.start(0, "bot:secret", issues)) {
			RunningServer server = RunningServer.get();
			long now = System.currentTimeMillis();
			createProject(server, "Jira Status", "jira-status", jira, now);
			Files.writeString(issues.resolve("BIL-6.json"), Files.readString(issues.resolve("BIL-6.json"))
					.replace("Open", "Done").replace("2023-05-02T10:00:00.000+0000", DateTimeFormatter
							.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(OffsetDateTime.now(ZoneOffset.UTC))));
			// the connector polls Jira every two seconds
			Thread.sleep(2_000);
			ServerWorker.runJobs("jira-status", 500);
			String query = "projects/jira-status/issue-query?query=";
			for (String commit : List.of("", "&t=master:HEAD")) {
				assertTrue(server.getAsAdmin(query + "status%3D%22Done%22" + commit).body().contains("BIL-6"), commit);
				assertTrue(server.getAsAdmin(query + "status%3D%22Open%22" + commit).body()
						.contains("\"resultSize\":0"), commit);
			}
			assertTrue(server.getAsAdmin(query + "status%3D%22Open%22&t=master:" + (now - 3_600_000)).body()
					.contains("BIL-6"));
			assertEquals(204, server.send(server.request("projects/jira-status/issue-queries").header("Content-Type",
					"application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"name\":\"Finished\",\"query\":"
							+ "\"status = \\\"Done\\\"\"}")), "admin:" + server.adminKey).statusCode());
			assertTrue(server.getAsAdmin(query + "query(%22Finished%22)").body().contains("\"resultSize\":1"));
			String metric = server.send(HttpRequest.newBuilder(URI.create(server.api + "../p/jira-status/metrics/"
					+ "-issue-query-/Finished").normalize()).header("Accept", "application/json"), "admin:"
					+ server.adminKey).body();
			assertTrue(metric.contains("\"metricValues\":[1.0]"), metric);
			String lastCommit = "&t=master:" + (now - 3_600_000);
			String table = "projects/jira-status/metrics/table?configuration-name=Project%20Default&uniform-path=";
			for (String commit : List.of("", "&t=HEAD", "&t=master:HEAD", "&t=", lastCommit)) {
				String rows = server.getAsAdmin(table + "-issue-query-" + commit).body();
				assertTrue(rows.substring(rows.indexOf("\"entries\"")).contains("\"value\":"
						+ (commit.equals(lastCommit) ? "0.0," : "1.0,")), commit + rows);
				for (String service : List.of("metrics", "metrics/with-subtree")) {
					String count = server.getAsAdmin("projects/jira-status/" + service + "?uniform-path=-issue-query-/"
							+ "Finished" + commit).body();
					assertTrue(count.contains("\"metricValues\":[" + (commit.equals(lastCommit) ? "0.0]" : "1.0]")),
							commit + count);
				}
			}
			String file = "projects/jira-status/metrics?uniform-path=src/shop/Cart.java";
			assertEquals(server.getAsAdmin(file + lastCommit).body(), server.getAsAdmin(file + "&t=HEAD").body());
			assertEquals(server.getAsAdmin(table + "src" + lastCommit).body(), server.getAsAdmin(table + "src&t=HEAD")
					.body());
			assertEquals(400, server.getAsAdmin(query + "status%3D%3D(").statusCode());
		}
	}

	/**
	 * BIL-6 adds round() and total() to a bill, BIL-7 changes total(); a later commit without an issue edits round()
	 * and so shifts total(): both issues' test gaps still list their methods and their test suggestions stay as they
	 * were. Once total() is deleted, neither issue lists it.
	 */
	@Test
	void laterCommitsKeepMethodsOfIssues() throws Exception {
		Path issues = issues("BIL-6", "null");
		Files.writeString(issues.resolve("BIL-7.json"), Files.readString(issues.resolve("BIL-6.json"))
				.replace("BIL-6", "BIL-7"));
		try (LocalJiraServer jira = LocalJiraServer.start(0, "bot:secret", issues)) {
			RunningServer server = RunningServer.get();
			long now = System.currentTimeMillis();
			Path directory = createProject(server, "Jira Methods", "jira-methods", jira, now);
			String round = "\tpublic int round(int a) {\n\t\t// half up\n\t\tint r = a + 1;\n\t\treturn r / 2;\n\t}\n";
			String total = "\n\tpublic int total(int a) {\n\t\tint t = a * 2;\n\t\treturn t;\n\t}\n";
			commit(directory, "src/shop/Bill.java", bill(round + total), "BIL-6: add the bill", now - 3_000_000);
			commit(directory, "src/shop/Bill.java", bill(round + total.replace("2", "3")), "BIL-7: triple",
					now - 2_400_000);
			ServerWorker.runJobs("jira-methods", 500);
			assertEquals(204, upload(server, "jira-methods", "TESTWISE_COVERAGE&partition=tia&t=master:"
					+ (now - 2_100_000), "{\"version\": 2, \"files\": [{\"path\": \"src/shop/Bill.java\", "
					+ "\"coverableLines\": \"6-7,11-12\"}], \"tests\": [{\"uniformPath\": \"BillTest/testRound\", "
					+ "\"result\": \"PASSED\", \"duration\": 1, \"coverage\": {\"0\": \"6-7\"}}, {\"uniformPath\": "
					+ "\"BillTest/testTotal\", \"result\": \"PASSED\", \"duration\": 1, \"coverage\": {\"0\": "
					+ "\"11-12\"}}]}").statusCode());
			ServerWorker.runJobs("jira-methods", 500);
			List<String> before = issueMethodsAndSuggestions(server);
			assertTrue(before.get(0).equals("[round, total]") && before.get(1).contains("BillTest/testRound")
					&& before.get(2).equals("[total]") && before.get(3).contains("BillTest/testTotal"),
					before.toString());
			commit(directory, "src/shop/Bill.java", bill(round.replace("\t\tint r = a + 1;\n", "").replace("r / 2",
					"(a + 1) / 2") + total.replace("2", "3")), "shorter rounding", now - 1_800_000);
			ServerWorker.runJobs("jira-methods", 500);
			assertEquals(before, issueMethodsAndSuggestions(server));
			assertTrue(server.getAsAdmin("projects/jira-methods/test-gaps/treemap?issue-id=%5Bno-issue%5D&partitions="
					+ "tia").body().contains("\"methodName\":\"round\""));
			commit(directory, "src/shop/Bill.java", bill(round), "drop the total", now - 1_200_000);
			ServerWorker.runJobs("jira-methods", 500);
			List<String> after = issueMethodsAndSuggestions(server);
			assertEquals(List.of("[round]", "[]"), List.of(after.get(0), after.get(2)), after.toString());
		}
	}

	/**
	 * BIL-7 adds refund(), a testwise upload covers it, then a commit without an issue renames its file
	 * unchanged: BIL-7's test gap lists refund() at the new path as tested churn with its test suggestion, and
	 * [no-issue] does not list it.
	 */
	@Test
	void renamedFileKeepsMethodsOfIssue() throws Exception {
		Path issues = issues("BIL-7", "null");
		try (LocalJiraServer jira = LocalJiraServer.start(0, "bot:secret", issues)) {
			RunningServer server = RunningServer.get();
			long now = System.currentTimeMillis() / 1000 * 1000;
			Path directory = createProject(server, "Jira Rename", "jira-rename", jira, now);
			String refund = "package billing;\n\npublic class Refund {\n\tpublic int refund(int a) {\n"
					+ "\t\tint r = a - 1;\n\t\treturn r;\n\t}\n}\n";
			commit(directory, "src/billing/Refund.java", refund, "BIL-7: refund", now - 3_000_000);
			ServerWorker.runJobs("jira-rename", 500);
			assertEquals(204, upload(server, "jira-rename", "TESTWISE_COVERAGE&partition=tia&t=master:"
					+ (now - 2_400_000), "{\"version\": 2, \"files\": [{\"path\": \"src/billing/Refund.java\", "
					+ "\"coverableLines\": \"5-6\"}], \"tests\": [{\"uniformPath\": \"RefundTest/testRefund\", "
					+ "\"result\": \"PASSED\", \"duration\": 1, \"coverage\": {\"0\": \"5-6\"}}]}").statusCode());
			ServerWorker.runJobs("jira-rename", 500);
			try (Git git = Git.open(directory.toFile())) {
				git.rm().addFilepattern("src/billing/Refund.java").call();
			}
			commit(directory, "src/billing/Refunds.java", refund, "rename", now - 1_800_000);
			ServerWorker.runJobs("jira-rename", 500);
			String query = "projects/jira-rename/test-gaps/treemap?partitions=tia&issue-id=";
			String treemap = server.getAsAdmin(query + "jira%7CBIL-7").body();
			// changed at the first commit, tested at the upload (in its second)
			assertTrue(treemap.matches("(?s).*\"lastChangedTimestamp\":" + (now - 3_000_000) + ",\"lastTestTimestamp\":"
					+ (now - 2_400_000) / 1000 + "\\d{3},[^}]*},\"methodName\":\"refund\",[^}]*\"state\":"
					+ "\"TESTED_CHURN\",\"uniformPath\":\"src/billing/Refunds.java\".*"), treemap);
			assertTrue(server.getAsAdmin("projects/jira-rename/issues/jira%7CBIL-7/test-suggestions?"
					+ "include-executed-tests=true&partitions=tia").body().contains("RefundTest/testRefund"));
			assertFalse(server.getAsAdmin(query + "%5Bno-issue%5D").body().contains("\"methodName\":\"refund\""));
		}
	}

	/**
	 * A repository whose only commit is 800 days old (before the default branching configuration's year) is
	 * analysed at its head as the import commit; two later commits naming OLD-1 are written back to it.
	 */
	@Test
	void oldRepositoryIsImportedAndLaterCommitsUpdateIssue() throws Exception {
		Path issues = issues("OLD-1", "null");
		try (LocalJiraServer jira = LocalJiraServer.start(0, "bot:secret", issues)) {
			RunningServer server = RunningServer.get();
			long now = System.currentTimeMillis();
			Path directory = createProject(server, "Jira Old", "jira-old", jira, now - 800 * 86_400_000L);
			String log = server.getAsAdmin("projects/jira-old/repository-logs").body();
			assertTrue(log.contains("Melnevo import"), log);
			String metrics = server.getAsAdmin("projects/jira-old/metrics?uniform-path=src/shop/Cart.java").body();
			assertTrue(metrics.contains("\"metricValues\":[1.0,14.0,"), metrics);
			assertTrue(server.getAsAdmin("projects/jira-old/findings/list").body().contains("src/shop/Cart.java"));
			commit(directory, "src/shop/Cart.java", cart("return 3;", "return 2;"), "OLD-1: add three",
					now - 1_200_000);
			commit(directory, "src/shop/Cart.java", cart("return 3;", "return 4;"), "OLD-1: remove four",
					now - 600_000);
			ServerWorker.runJobs("jira-old", 500);
			String issue = Files.readString(issues.resolve("OLD-1.json"));
			assertTrue(issue.contains("Jira Old"), issue);
		}
	}

	/** Returns the methods in the test gaps of BIL-6 and of BIL-7, each followed by the issue's test suggestions. */
	private static List<String> issueMethodsAndSuggestions(RunningServer server) throws Exception {
		List<String> result = new ArrayList<>();
		for (String issue : List.of("BIL-6", "BIL-7")) {
			result.add(Pattern.compile("\"methodName\":\"(\\w+)\"").matcher(server.getAsAdmin("projects/jira-methods/"
					+ "test-gaps/treemap?issue-id=jira%7C" + issue + "&partitions=tia").body()).results()
					.map(name -> name.group(1)).toList().toString());
			result.add(server.getAsAdmin("projects/jira-methods/issues/jira%7C" + issue
					+ "/test-suggestions?include-executed-tests=true&partitions=tia").body());
		}
		return result;
	}

	/** Returns a class Bill with the given methods. */
	private static String bill(String methods) {
		return "package shop;\n\npublic class Bill {\n" + methods + "}\n";
	}

	/** Returns a folder for the Jira stand-in holding one open issue with the given description (JSON). */
	private static Path issues(String key, String description) throws Exception {
		Path issues = Files.createTempDirectory("jira-update-issues");
		Files.writeString(issues.resolve(key + ".json"), "{\"fields\":{\"summary\":\"" + key + "\",\"description\":"
				+ description + ",\"created\":\"2023-05-01T10:00:00.000+0000\",\"updated\":"
				+ "\"2023-05-02T10:00:00.000+0000\",\"status\":{\"name\":\"Open\"}}}");
		return issues;
	}

	/**
	 * Creates a Git repository with one commit (an hour before now) and its project, with a Jira connector on the
	 * stand-in (polled every two seconds) that adds its finding churn and test gap ratio to the descriptions of the
	 * issues its commits name; runs the project's jobs and returns the repository's folder.
	 */
	private static Path createProject(RunningServer server, String name, String project, LocalJiraServer jira,
			long now) throws Exception {
		Path directory = Files.createTempDirectory(project + "-git");
		Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call().close();
		commit(directory, "src/shop/Cart.java", cart("return 1;", "return 2;"), "first", now - 3_600_000);
		assertEquals(204, server.send(server.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory(project + "-clones") + "\"}")),
				"admin:" + server.adminKey).statusCode());
		assertEquals(204, post(server, "external-credentials", "{\"credentialsName\":\"" + project + "-git\","
				+ "\"uri\":\"" + directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		assertEquals(204, post(server, "external-credentials", "{\"credentialsName\":\"" + project + "\",\"uri\":"
				+ "\"" + jira.getUrl() + "\",\"username\":\"bot\",\"password\":"
				+ "\"secret\",\"connectorTypeInfo\":{\"connectorType\":\"ISSUE_TRACKER\",\"connectorEnum\":"
				+ "\"JIRA\"}}").statusCode());
		HttpResponse<String> created = post(server, "projects", "{\"name\":\"" + name + "\",\"publicIds\":"
				+ "[\"" + project + "\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
				+ "\"connectors\":[{\"type\":\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\","
				+ "\"options\":{\"Connector Identifier\":\"git\",\"Account\":\"" + project + "-git\",\"Included file "
				+ "names\":\"**.java\",\"Default branch name\":\"master\"}},{\"type\":\"Jira\","
				+ "\"connectorIdentifierOptionName\":\"Issue Connector Identifier\",\"options\":{\"Issue Connector "
				+ "Identifier\":\"jira\",\"Account\":\"" + project + "\",\"Polling interval\":\"2\",\"Add to Jira "
				+ "issues\":"
				+ "\"{\\\"destinations\\\":[\\\"description\\\"],\\\"categories\\\":[\\\"FINDINGS_BALANCE\\\","
				+ "\\\"TGA_COVERAGE\\\"]}\"}}]}");
		assertEquals(201, created.statusCode(), created.body());
		ServerWorker.runJobs(project, 500);
		return directory;
	}

	private static HttpResponse<String> post(RunningServer server, String path, String json) throws Exception {
		return post(server, path, "application/json", json);
	}

	/** Uploads the report to the project; the parameters start with the format. */
	private static HttpResponse<String> upload(RunningServer server, String project, String parameters, String report)
			throws Exception {
		String boundary = "jira-update-boundary";
		return post(server, "projects/" + project + "/external-analysis/session/auto-create/report?format="
				+ parameters, "multipart/form-data; boundary=" + boundary, "--" + boundary + "\r\nContent-Disposition: "
				+ "form-data; name=\"report\"; filename=\"report\"\r\n\r\n" + report + "\r\n--" + boundary + "--\r\n");
	}

	private static HttpResponse<String> post(RunningServer server, String path, String type, String body)
			throws Exception {
		return server.send(server.request(path).header("Content-Type", type)
				.POST(HttpRequest.BodyPublishers.ofString(body)), "admin:" + server.adminKey);
	}

	/** Returns a class Cart with the methods add() (lines 4-7) and remove() (lines 9-12). */
	private static String cart(String add, String remove) {
		return "package shop;\n\npublic class Cart {\n\tpublic int add() {\n\t\tint a = 0;\n\t\t" + add
				+ "\n\t}\n\n\tpublic int remove() {\n\t\tint r = 0;\n\t\t" + remove + "\n\t}\n}\n";
	}

	private static void commit(Path directory, String path, String content, String message, long time)
			throws Exception {
		Files.createDirectories(directory.resolve(path).getParent());
		Files.writeString(directory.resolve(path), content);
		try (Git git = Git.open(directory.toFile())) {
			GitProjectMetricsTest.commit(git, message, time);
		}
	}
}
