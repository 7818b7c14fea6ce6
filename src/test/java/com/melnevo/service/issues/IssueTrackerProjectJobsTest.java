package com.melnevo.service.issues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;
import com.sun.net.httpserver.HttpServer;

import tools.jackson.databind.JsonNode;

import local.github.LocalGitHubServer;
import local.jira.LocalJiraServer;

/**
 * A project with a Git, a Jira, a GitHub issues, an Azure DevOps Boards and an RTC connector (Jira's stand-in serving
 * three issues, SHOP-2 a child of SHOP-1; GitHub's stand-in an issue opened on the Git repository; a local HTTP server
 * answering for the others: two work items); its jobs run as the server's worker runs them, then the issue services
 * answer through the server.
 */
class IssueTrackerProjectJobsTest {

	private static HttpServer trackers;

	private static LocalJiraServer jira;

	private static LocalGitHubServer github;

	private static RunningServer server;

	private static RevCommit fix;

	/** Starts the trackers, creates the project and runs its jobs. */
	@BeforeAll
	static void createProjectAndRunJobs() throws Exception {
		jira = LocalJiraServer.start(0, "bot:secret",
				Path.of(IssueTrackerProjectJobsTest.class.getResource("/local/jira/shop").toURI()));
		trackers = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		String workItem = "{\"id\":11,\"rev\":1,\"fields\":{\"System.Title\":\"Menu overlaps\",\"System.State\":"
				+ "\"Active\",\"System.TeamProject\":\"Shop\",\"System.CreatedDate\":\"2023-05-01T10:00:00Z\","
				+ "\"System.ChangedDate\":\"2023-05-02T10:00:00Z\"}}";
		answer("/coll/_apis/wit/", path -> path.contains("/wiql") ? "{\"workItems\":[{\"id\":11}]}"
				: path.contains("/fields") ? "{\"value\":[{\"name\":\"Risk\",\"referenceName\":\"Shop.Risk\"}]}"
						: path.contains("skip=1") ? "{\"value\":[]}" : "{\"value\":[" + workItem + "]}");
		String rtcItem = "<id>21</id><summary>Crash on start</summary><creationDate>2023-05-01T10:00:00.000+0000"
				+ "</creationDate><modified>2023-05-02T10:00:00.000+0000</modified><state><name>New</name><group>open"
				+ "</group></state><projectArea><name>Shop</name></projectArea>";
		answer("/jazz/rpt/", path -> "<workitem><workItem>" + rtcItem + "<itemHistory>" + rtcItem
				+ "</itemHistory></workItem></workitem>");
		trackers.start();

		server = RunningServer.get();
		Path directory = Files.createTempDirectory("jira-git");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.writeString(directory.resolve("Cart.java"), "public class Cart {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("first").setCommitter(committer(1_700_000_000_000L)).call();
			Files.writeString(directory.resolve("Cart.java"), "public class Cart {\n\t// slow: SHOP-3\n\tint items;\n}\n");
			git.add().addFilepattern(".").call();
			fix = git.commit().setMessage("SHOP-2: fix the checkout").setCommitter(committer(1_700_000_100_000L)).call();
			Files.writeString(directory.resolve("Cart.java"),
					"public class Cart {\n\t// slow: SHOP-3\n\tint items;\n\tint refunds;\n}\n");
			Files.writeString(directory.resolve("Refund.java"), "public class Refund {\n\tint sum;\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("SHOP-3: refund items").setCommitter(committer(1_700_000_200_000L)).call();
		}
		github = LocalGitHubServer.start(0, "secret", Map.of("shop/app", directory));
		HttpResponse<String> issue = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(github.getUrl()
				+ "api/v3/repos/shop/app/issues")).header("Authorization", "token secret").POST(HttpRequest
						.BodyPublishers.ofString("{\"title\":\"Logo blurred\"}")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(201, issue.statusCode(), issue.body());
		assertEquals(204, server.send(server.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("jira-clones") + "\"}")),
				"admin:" + server.adminKey).statusCode());
		assertEquals(204, post("external-credentials", "{\"credentialsName\":\"jira-git\",\"uri\":\""
				+ directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		String trackersUrl = "http://localhost:" + trackers.getAddress().getPort();
		for (String[] account : new String[][] { { "jira", jira.getUrl(), "JIRA" },
				{ "github", github.getUrl() + "shop/app", "GITHUB" }, { "azure", trackersUrl + "/coll", "TFS" },
				{ "rtc", trackersUrl + "/jazz", "RTC" } }) {
			assertEquals(204, post("external-credentials", "{\"credentialsName\":\"" + account[0] + "-account\","
					+ "\"uri\":\"" + account[1] + "\",\"username\":"
					+ "\"bot\",\"password\":\"secret\",\"connectorTypeInfo\":{\"connectorType\":\"ISSUE_TRACKER\","
					+ "\"connectorEnum\":\"" + account[2] + "\"}}").statusCode());
		}
		HttpResponse<String> created = post("projects", "{\"name\":\"Jira Project\",\"publicIds\":[\"jira-project\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
				+ "\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchPattern\":\".*\","
				+ "\"timespan\":\"10 years\"}]},\"connectors\":["
				+ "{\"type\":\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{"
				+ "\"Connector Identifier\":\"git\",\"Account\":\"jira-git\",\"Included file names\":\"**.java\","
				+ "\"Default branch name\":\"master\"}},{\"type\":\"Jira\",\"connectorIdentifierOptionName\":"
				+ "\"Issue Connector Identifier\",\"options\":{\"Issue Connector Identifier\":\"jira\","
				+ "\"Account\":\"jira-account\",\"Issue ID pattern in source code comments\":\"(SHOP-\\\\d+)\"}},"
				+ "{\"type\":\"Github\",\"connectorIdentifierOptionName\":"
				+ "\"Issue Connector Identifier\",\"options\":{\"Issue Connector Identifier\":\"gh\","
				+ "\"Account\":\"github-account\",\"Issue ID pattern in commit messages\":\"#(\\\\d+)\"}},"
				+ "{\"type\":\"Azure DevOps Boards\",\"connectorIdentifierOptionName\":\"Issue Connector Identifier\","
				+ "\"options\":{\"Issue Connector Identifier\":\"azure\",\"Account\":\"azure-account\","
				+ "\"Issue ID pattern in commit messages\":\"AB#(\\\\d+)\"}},{\"type\":\"IBM RTC/Jazz\","
				+ "\"connectorIdentifierOptionName\":\"Issue Connector Identifier\",\"options\":{"
				+ "\"Issue Connector Identifier\":\"rtc\",\"Account\":\"rtc-account\","
				+ "\"Issue ID pattern in commit messages\":\"\"}}]}");
		assertEquals(201, created.statusCode(), created.body());
		int jobs = ServerWorker.runJobs("jira-project", 500);
		assertTrue(jobs > 0 && jobs < 500, "jobs run: " + jobs);
	}

	@AfterAll
	static void stopTrackers() {
		trackers.stop(0);
		jira.close();
		github.close();
	}

	private static PersonIdent committer(long time) {
		return new PersonIdent("ann", "ann@shop", new Date(time), TimeZone.getDefault());
	}

	/** Answers the requests below the path with the JSON the function gives for the path and query. */
	private static void answer(String context, Function<String, String> json) {
		trackers.createContext(context, exchange -> {
			byte[] bytes = json.apply(exchange.getRequestURI().toString()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	private static HttpResponse<String> post(String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
	}

	/** The issue query lists the imported issues and filters them. */
	@Test
	void issueQueryListsImportedIssues() throws Exception {
		HttpResponse<String> all = server.getAsAdmin("projects/jira-project/issue-query?query=");
		assertEquals(200, all.statusCode(), all.body());
		assertTrue(all.body().contains("SHOP-1") && all.body().contains("Slow search")
				&& all.body().contains("gh|1") && all.body().contains("Menu overlaps")
				&& all.body().contains("Crash on start"), all.body());
		HttpResponse<String> done = server.getAsAdmin("projects/jira-project/issue-query?query=status%20%3D%20%22Done%22");
		assertEquals(200, done.statusCode(), done.body());
		assertTrue(done.body().contains("SHOP-2") && !done.body().contains("SHOP-3"), done.body());
	}

	/** Equality of a date field with the empty text holds only for issues without that date. */
	@Test
	void emptyDateMatchesOnlyMissingDates() throws Exception {
		HttpResponse<String> none = server.getAsAdmin("projects/jira-project/issue-query?query=created%20%3D%20%22%22");
		assertEquals(200, none.statusCode(), none.body());
		assertTrue(none.body().contains("\"resultSize\":0"), none.body());
	}

	/** The export of the issue query with test gap data, given no test gap filter, lists all issues. */
	@Test
	void tgaIssueExportWithoutFilterListsIssues() throws Exception {
		HttpResponse<String> export = server.getAsAdmin("projects/jira-project/issue-query/with-tga/export/csv?query=");
		assertEquals(200, export.statusCode(), export.body());
		assertTrue(export.body().contains("SHOP-1") && export.body().contains("Menu overlaps"), export.body());
	}

	/** The custom fields of the Azure DevOps Boards connector are those its server defines. */
	@Test
	void issueCustomFieldsAreReadFromTracker() throws Exception {
		HttpResponse<String> fields = server.send(HttpRequest.newBuilder(URI.create(server.api
				+ "../issue-custom-fields").normalize()).header("Content-Type", "application/json")
				.header("Accept", "application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"type\":"
						+ "\"Azure DevOps Boards\",\"connectorIdentifierOptionName\":\"Issue Connector Identifier\","
						+ "\"options\":{\"Issue Connector Identifier\":\"azure\",\"Account\":\"azure-account\"}}")),
				"admin:" + server.adminKey);
		assertEquals(200, fields.statusCode(), fields.body());
		assertTrue(fields.body().contains("\"id\":\"Shop.Risk\",\"name\":\"Risk\""), fields.body());
	}

	/** The hierarchy of the child issue has its parent at the root. */
	@Test
	void issueHierarchyShowsParent() throws Exception {
		HttpResponse<String> hierarchy = server.getAsAdmin("projects/jira-project/issues/jira%7CSHOP-2/hierarchy");
		assertEquals(200, hierarchy.statusCode(), hierarchy.body());
		assertTrue(hierarchy.body().indexOf("SHOP-1") < hierarchy.body().indexOf("SHOP-2"), hierarchy.body());
	}

	/** The commit naming SHOP-2 is linked to it. */
	@Test
	void commitIssuesNameTheIssue() throws Exception {
		HttpResponse<String> issues = server.getAsAdmin("projects/jira-project/commit-issues?commit=master:"
				+ fix.getCommitTime() * 1000L);
		assertEquals(200, issues.statusCode(), issues.body());
		assertTrue(issues.body().contains("Checkout fails"), issues.body());
	}

	/**
	 * A stored issue query (an issue metric) is used by reference in a further query; the older metrics service gives
	 * its metrics.
	 */
	@Test
	void storedIssueQueryIsReferenced() throws Exception {
		assertEquals(204, server.send(server.request("projects/jira-project/issue-queries")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers
						.ofString("{\"name\":\"Finished\",\"query\":\"status = \\\"Done\\\"\"}")),
				"admin:" + server.adminKey).statusCode());
		HttpResponse<String> finished = server
				.getAsAdmin("projects/jira-project/issue-query?query=query(%22Finished%22)");
		assertEquals(200, finished.statusCode(), finished.body());
		assertTrue(finished.body().contains("\"resultSize\":1") && finished.body().contains("SHOP-2"),
				finished.body());
		HttpResponse<String> metrics = server.send(HttpRequest.newBuilder(URI.create(server.api
				+ "../p/jira-project/metrics/-issue-query-/Finished").normalize()).header("Accept", "application/json"),
				"admin:" + server.adminKey);
		assertEquals(200, metrics.statusCode(), metrics.body());
		assertTrue(metrics.body().contains("\"metricValues\":[1.0]"), metrics.body());
	}

	/**
	 * The issue treemap counts the file changed by the commit naming SHOP-2; on all issues, colour metric -1 counts
	 * the issues of each file (Cart.java SHOP-2 and SHOP-3, Refund.java SHOP-3), the area metric sizes the files (1:
	 * lines of code) and the file regexes filter them; a metric that isn't numeric and a malformed query are refused.
	 * The code components treemap takes the same options; the test gap treemap slide lays a treemap out in the size
	 * given (4000x3000 if none is).
	 */
	@Test
	void treemapsTakeTheirOptions() throws Exception {
		String issues = "projects/jira-project/issues/treemap?uniform-path=&query=";
		assertEquals("Cart.java 6.0 1", files(issues + "status%20%3D%20%22Done%22&exclude-non-referenced=true"
				+ "&area-metric=1&color-metric=-1", "/rootNode"));
		String all = issues + "status%20%3D%20%22Open%22%20OR%20status%20%3D%20%22Done%22&color-metric=-1&area-metric=";
		assertEquals("Cart.java 1.0 2, Refund.java 1.0 1", files(all + "0", "/rootNode"));
		assertEquals("Refund.java 4.0 1", files(all + "1&included-files-regexes=.*Refund.*", "/rootNode"));
		assertEquals("Cart.java 6.0 2", files(all + "1&excluded-files-regexes=.*Refund.*", "/rootNode"));
		assertRefused(all + "3", "Area metric is not numeric");
		assertRefused(issues + "status%20%3D&area-metric=1", "Error in issue query");
		String components = "projects/jira-project/audit/code-components-treemap/?uniform-path=&area-metric=";
		assertEquals("Cart.java 6.0 Java", files(components + "1&excluded-files-regexes=.*Refund.*", "/treemap"));
		assertRefused(components + "3", "Area metric is not numeric");

		String node = "\"metricValue\":\"\",\"color\":\"#ffffff\"";
		String treemap = "{\"uniformPath\":\"\",\"children\":[{\"uniformPath\":\"A.java\",\"area\":3," + node
				+ "},{\"uniformPath\":\"B.java\",\"area\":1," + node + "}]}";
		for (String size : new String[] { "", "?width=100&height=50" }) {
			HttpResponse<String> slide = server.send(server.request("reports/jira-report/slides/test-gap-treemap-slide"
					+ "/adjust-size" + size).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(treemap)), "admin:" + server.adminKey);
			assertEquals(200, slide.statusCode(), slide.body());
			JsonNode root = JsonUtils.deserializeFromJson(slide.body());
			assertEquals(size.isEmpty() ? "4000 3000 3000" : "100 50 75", root.get("width").asInt() + " "
					+ root.get("height").asInt() + " " + root.at("/children/0/width").asInt(), slide.body());
		}
	}

	/** Returns the files of the treemap below the pointer in the answer as "path area metric value", sorted. */
	private static String files(String path, String pointer) throws Exception {
		HttpResponse<String> response = server.getAsAdmin(path);
		assertEquals(200, response.statusCode(), response.body());
		List<String> files = new ArrayList<>();
		for (JsonNode file : JsonUtils.deserializeFromJson(response.body()).at(pointer + "/children")) {
			files.add(file.get("uniformPath").asString() + " " + file.get("area").asDouble() + " "
					+ file.get("metricValue").asString());
		}
		Collections.sort(files);
		return String.join(", ", files);
	}

	/** Asserts that the path answers 400 with the message. */
	private static void assertRefused(String path, String message) throws Exception {
		HttpResponse<String> response = server.getAsAdmin(path);
		assertEquals(400, response.statusCode(), response.body());
		assertTrue(response.body().contains(message), response.body());
	}

	/** The ServiceNow export is refused while the project has not enabled it. */
	@Test
	void serviceNowExportIsDisabledByDefault() throws Exception {
		HttpResponse<String> export = server.getAsAdmin("projects/jira-project/service-now/export");
		assertEquals(503, export.statusCode(), export.body());
	}

	/** The debug views list the Jira projects of the account and the history of the issues up to a time. */
	@Test
	void debugViewsListJiraProjectsAndIssueHistory() throws Exception {
		HttpResponse<String> projects = server.getAsAdmin("jira/debug/accessible-projects/jira-account");
		assertEquals(200, projects.statusCode(), projects.body());
		assertTrue(projects.body().endsWith("SHOP(Shop)"), projects.body());
		HttpResponse<String> history = server
				.getAsAdmin("projects/jira-project/issues/debug/dump-issue-history-index");
		assertTrue(history.body().contains("SHOP-1 =>"), history.body());
		assertEquals("", server.getAsAdmin("projects/jira-project/issues/debug/dump-issue-history-index?timestamp=1")
				.body().strip());
	}

	/** The code view marks the issue named in a code comment. */
	@Test
	void codeCommentNamingIssueIsReferenced() throws Exception {
		HttpResponse<String> content = server
				.getAsAdmin("projects/jira-project/content/formatted?uniform-path=Cart.java");
		assertEquals(200, content.statusCode(), content.body());
		assertTrue(content.body().contains("jira|SHOP-3"), content.body());
	}

	/** A project whose Jira connector uses an account with a wrong password is refused. */
	@Test
	void jiraAccountWithWrongPasswordIsRefused() throws Exception {
		assertEquals(204, post("external-credentials", "{\"credentialsName\":\"jira-wrong\",\"uri\":\""
				+ jira.getUrl() + "\",\"username\":\"bot\",\"password\":\"wrong\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"ISSUE_TRACKER\",\"connectorEnum\":\"JIRA\"}}").statusCode());
		HttpResponse<String> created = post("projects", "{\"name\":\"Wrong Jira\",\"publicIds\":[\"wrong-jira\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":["
				+ "{\"type\":\"Jira\",\"connectorIdentifierOptionName\":\"Issue Connector Identifier\",\"options\":"
				+ "{\"Issue Connector Identifier\":\"jira\",\"Account\":\"jira-wrong\"}}]}");
		assertEquals(400, created.statusCode(), created.body());
		assertTrue(created.body().contains("Authentication failed"), created.body());
	}

	/** A project whose GitHub issues connector uses an account with a wrong token is refused. */
	@Test
	void gitHubAccountWithWrongTokenIsRefused() throws Exception {
		assertEquals(204, post("external-credentials", "{\"credentialsName\":\"github-wrong\",\"uri\":\""
				+ github.getUrl() + "shop/app\",\"username\":\"bot\",\"password\":\"wrong\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"ISSUE_TRACKER\",\"connectorEnum\":\"GITHUB\"}}").statusCode());
		HttpResponse<String> created = post("projects", "{\"name\":\"Wrong GitHub\",\"publicIds\":[\"wrong-github\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":["
				+ "{\"type\":\"Github\",\"connectorIdentifierOptionName\":\"Issue Connector Identifier\",\"options\":"
				+ "{\"Issue Connector Identifier\":\"gh\",\"Account\":\"github-wrong\"}}]}");
		assertEquals(400, created.statusCode(), created.body());
		assertTrue(created.body().contains("Bad credentials"), created.body());
	}
}
