package com.melnevo.service.issues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;

import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.issues.gitlab.client.GitLabIssueClient;
import com.melnevo.index.issues.rtc.client.model.RtcWorkItem;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.servicenow.ServiceNowExportSettingsOption;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import local.gitlab.LocalGitLabServer;
import local.polarion.LocalPolarionServer;
import local.rtc.LocalRtcServer;

/**
 * A project with a Git, a Polarion, an RTC and a GitLab requirements connector, each on its stand-in: a requirement, a
 * test case verifying it and a child requirement in Polarion, two tasks in RTC, two issues in GitLab (made
 * through the GitLab issue client); the code names REQ-1. Its jobs run as the server's worker runs them, then the spec
 * item services answer through the server.
 */
class PolarionProjectJobsTest {

	private static LocalPolarionServer polarion;

	private static LocalRtcServer rtc;

	private static LocalGitLabServer gitlab;

	private static RunningServer server;

	/** Starts the stand-ins with their items, creates the project and runs its jobs. */
	@BeforeAll
	static void createProjectAndRunJobs() throws Exception {
		Instant now = Instant.now().minusSeconds(60);
		String updated = now.toString();
		Path polarionProjects = Files.createTempDirectory("polarion");
		Path project = Files.createDirectory(polarionProjects.resolve("REQ"));
		Files.writeString(project.resolve("REQ-1.json"), item("REQ-1", "Users log in", "requirement", updated, ""));
		Files.writeString(project.resolve("REQ-2.json"), item("REQ-2", "Login test", "testcase", updated, "verifies"));
		Files.writeString(project.resolve("REQ-3.json"), item("REQ-3", "Password reset", "requirement", updated, "parent"));
		Path shop = Files.createDirectory(polarionProjects.resolve("SHOP"));
		String description = "\"description\":{\"value\":\"The cart's total\\nsums " + IntStream.range(0, 50)
				.mapToObj(i -> "item" + i).collect(Collectors.joining(" ")) + "\"},";
		for (String[] item : new String[][] { { "SHOP-1", "requirement" }, { "SHOP-2", "requirement" },
				{ "SHOP-3", "testcase" }, { "SHOP-4", "requirement" }, { "SHOP-31", "requirement" },
				{ "SHOP-32", "requirement" }, { "SHOP-38", "requirement" }, { "SHOP-39", "requirement" } }) {
			// SHOP-4 (closed), SHOP-38 and SHOP-39 share a description with an apostrophe and a line break
			String shared = item[0].matches("SHOP-(4|38|39)") ? description : "";
			Files.writeString(shop.resolve(item[0] + ".json"), item(item[0], "Cart", item[1], updated, "").replace(
					"\"status\"", shared + (item[0].equals("SHOP-4") ? "\"resolvedOn\":\"" + updated + "\"," : "")
							+ "\"status\""));
		}
		polarion = LocalPolarionServer.start(0, "token", polarionProjects);
		Path workItems = Files.createTempDirectory("rtc");
		String modified = RtcWorkItem.TIMESTAMP_FORMATTER.format(now.atZone(ZoneOffset.UTC));
		Files.writeString(workItems.resolve("31.xml"), "<workItem><id>31</id><summary>Audit log</summary><creationDate>"
				+ modified + "</creationDate><modified>" + modified + "</modified><state><name>New</name></state>"
				+ "<type><name>Task</name></type></workItem>");
		Files.writeString(workItems.resolve("32.xml"), "<workItem><id>32</id><summary>Audit log is cut</summary>"
				+ "<creationDate>" + modified + "</creationDate><modified>" + modified + "</modified><state><name>New"
				+ "</name></state><type><name>Task</name></type></workItem>");
		rtc = LocalRtcServer.start(0, "bot:secret", workItems);

		server = RunningServer.get();
		Path directory = Files.createTempDirectory("polarion-git");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			gitlab = LocalGitLabServer.start(0, "token", Map.of("shop/orders", directory));
			GitLabIssueClient issues = new GitLabIssueClient(gitlab.getUrl(), "token", LogManager.getLogger());
			issues.createIssue("shop/orders", "Export orders");
			issues.createIssue("shop/orders", "Archive orders", "Orders older than a year");
			Files.writeString(directory.resolve("Login.java"), "/** Implements REQ-1. */\npublic class Login {\n}\n");
			git.add().addFilepattern(".").call();
			// committed a second after the issues were made (commit times are whole seconds), so they are imported
			// as of the analysed commit
			git.commit().setMessage("login").setCommitter(new PersonIdent(new PersonIdent("ann", "ann@shop"),
					Date.from(Instant.now().plusSeconds(1)))).call();
		}
		assertEquals(204, server.send(server.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("polarion-clones") + "\"}")),
				"admin:" + server.adminKey).statusCode());
		assertEquals(204, post("external-credentials", "{\"credentialsName\":\"polarion-git\",\"uri\":\""
				+ directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		for (String[] account : new String[][] { { "polarion-account", polarion.getUrl(), "token", "POLARION" },
				{ "rtc-requirements", rtc.getUrl(), "secret", "RTC" }, { "gitlab-account", gitlab.getUrl(), "token",
						"GITLAB" }, { "polarion-wrong", polarion.getUrl(), "wrong", "POLARION" },
				{ "rtc-wrong", rtc.getUrl(), "wrong", "RTC" }, { "gitlab-wrong", gitlab.getUrl(), "wrong", "GITLAB" } }) {
			assertEquals(204, post("external-credentials", "{\"credentialsName\":\"" + account[0] + "\",\"uri\":\""
					+ account[1] + "\",\"username\":\"bot\",\"password\":\"" + account[2] + "\",\"connectorTypeInfo\":"
					+ "{\"connectorType\":\"REQUIREMENTS_MANAGEMENT_TOOL\",\"connectorEnum\":\"" + account[3] + "\"}}")
					.statusCode());
		}
		HttpResponse<String> created = createProject("polarion-project", "{\"type\":\"Git\","
				+ "\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector Identifier\":"
				+ "\"git\",\"Account\":\"polarion-git\",\"Included file names\":\"**.java\",\"Default branch name\":"
				+ "\"master\"}}," + polarionConnector("polarion-account") + "," + rtcConnector("rtc-requirements") + ","
				+ gitLabConnector("gitlab-account"));
		assertEquals(201, created.statusCode(), created.body());
		int jobs = ServerWorker.runJobs("polarion-project", 500);
		assertTrue(jobs > 0 && jobs < 500, "jobs run: " + jobs);
	}

	@AfterAll
	static void stopStandIns() {
		polarion.close();
		rtc.close();
		gitlab.close();
	}

	/** A work item resource; a link of the given role (if any) goes to REQ-1. */
	private static String item(String id, String title, String type, String updated, String linkRole) {
		String links = linkRole.isEmpty() ? "" : "{\"id\":\"REQ/" + id + "/" + linkRole + "/REQ/REQ-1\"}";
		return "{\"attributes\":{\"title\":\"" + title + "\",\"type\":\"" + type + "\",\"status\":\"open\","
				+ "\"created\":\"" + updated + "\",\"updated\":\"" + updated + "\"},\"relationships\":{\"author\":"
				+ "{\"data\":{\"id\":\"ann\"}},\"linkedWorkItems\":{\"data\":[" + links + "]}}}";
	}

	private static String polarionConnector(String account) {
		return "{\"type\":\"Polarion\",\"connectorIdentifierOptionName\":\"Requirements Connector Identifier\","
				+ "\"options\":{\"Requirements Connector Identifier\":\"polarion\",\"Account\":\"" + account + "\","
				+ "\"Project ID\":\"REQ\",\"Specification item ID pattern\":\"(REQ-\\\\d+)\"}}";
	}

	private static String rtcConnector(String account) {
		return "{\"type\":\"IBM RTC/Jazz as Requirement Management Tool\",\"connectorIdentifierOptionName\":"
				+ "\"Requirements Connector Identifier\",\"options\":{\"Requirements Connector Identifier\":\"rtc\","
				+ "\"Account\":\"" + account + "\"}}";
	}

	private static String gitLabConnector(String account) {
		return "{\"type\":\"GitLab Issues as Requirement Management Tool\",\"connectorIdentifierOptionName\":"
				+ "\"Requirements Connector Identifier\",\"options\":{\"Requirements Connector Identifier\":\"gitlab\","
				+ "\"Account\":\"" + account + "\",\"Projects\":\"shop/orders\"}}";
	}

	private static HttpResponse<String> createProject(String id, String connectors) throws Exception {
		return post("projects", "{\"name\":\"" + id + "\",\"publicIds\":[\"" + id + "\"],\"codeScopes\":[{\"name\":"
				+ "\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[" + connectors + "]}");
	}

	private static HttpResponse<String> post(String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
	}

	/** A connector whose account holds a wrong token or password is refused with the message of its client. */
	@Test
	void accountsWithWrongCredentialsAreRefused() throws Exception {
		HttpResponse<String> polarionProject = createProject("wrong-polarion", polarionConnector("polarion-wrong"));
		assertEquals(400, polarionProject.statusCode(), polarionProject.body());
		assertTrue(polarionProject.body().contains("Polarion rejected the access token (HTTP 401)"),
				polarionProject.body());
		HttpResponse<String> rtcProject = createProject("wrong-rtc", rtcConnector("rtc-wrong"));
		assertEquals(400, rtcProject.statusCode(), rtcProject.body());
		assertTrue(rtcProject.body().contains("Login to RTC failed for user bot"), rtcProject.body());
		HttpResponse<String> gitLabProject = createProject("wrong-gitlab", gitLabConnector("gitlab-wrong"));
		assertEquals(400, gitLabProject.statusCode(), gitLabProject.body());
		assertTrue(gitLabProject.body().contains("Could not read the issues of project shop/orders from GitLab")
				&& gitLabProject.body().contains("401"), gitLabProject.body());
	}

	/**
	 * The link roles of an RTC connector are those its option "Included work item link roles" accepts;
	 * Polarion's connector offers none through this service.
	 */
	@Test
	void rtcConnectorListsItsLinkRoles() throws Exception {
		String path = "spec-items/default/%s/schema/link-roles";
		HttpResponse<String> roles = server.send(server.request(path.formatted("rtc-requirements")).header(
				"Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(rtcConnector(
						"rtc-requirements"))), "admin:" + server.adminKey);
		assertEquals(200, roles.statusCode(), roles.body());
		for (String role : List.of("Parent", "Related", "Blocks", "Duplicate Of", "Copied From", "Resolves", "Tracks")) {
			assertTrue(roles.body().contains("\"name\":\"" + role + "\""), roles.body());
		}
		assertEquals(500, server.send(server.request(path.formatted("polarion-account")).header("Content-Type",
				"application/json").PUT(HttpRequest.BodyPublishers.ofString(polarionConnector("polarion-account"))),
				"admin:" + server.adminKey).statusCode());
	}

	/**
	 * A spec item named in the doc comment of a method, class or field is traced to that entity, one named in a body
	 * to the enclosing method, one outside any entity to the file.
	 */
	@Test
	void docCommentReferencesBelongToDocumentedEntity() throws Exception {
		Path directory = repository("shop-git", Map.of("Cart.java", "package shop;\n\n/** The cart of SHOP-2. */\n"
				+ "public class Cart {\n\t/** Sums up, see SHOP-1. */\n\t@Deprecated\n\tpublic int total() {\n"
				+ "\t\treturn 0;\n\t}\n\n\tvoid clear() {\n\t\t// empties the cart, SHOP-2\n\t}\n}\n// SHOP-3\n",
				"Checkout.java", "public class Checkout {\n\tvoid pay() {\n\t\t// SHOP-1\n\t\tnew Cart().total();\n\t}\n}\n",
				"CartTest.java", "public class CartTest {\n\t/** Tests SHOP-3. */\n\t@Test\n\tvoid testTotal() {\n\t}\n}\n"));
		assertCodeReferences("polarion-shop", directory, "Java (default)", "**.java", Map.of("SHOP-1",
				"Cart.java:total:Method, Checkout.java:pay:Method", "SHOP-2", "Cart.java:Cart:Class, Cart.java:clear:Method",
				"SHOP-3", "Cart.java:Cart.java:, CartTest.java:testTotal:Method", "SHOP-4", ""));
	}

	/**
	 * Spec items imported after the last commit (made an hour ago) are listed by the spec item query at HEAD as without
	 * a commit, and not at the last commit's time.
	 */
	@Test
	void specItemQueryAtHeadListsItemsImportedAfterLastCommit() throws Exception {
		Path directory = Files.createTempDirectory("shop-late-git");
		long commitTime = Instant.now().minusSeconds(3_600).toEpochMilli() / 1000 * 1000;
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.writeString(directory.resolve("Cart.java"), "public class Cart {\n}\n");
			git.add().addFilepattern(".").call();
			PersonIdent ann = new PersonIdent(new PersonIdent("ann", "ann@shop"), new Date(commitTime));
			git.commit().setMessage("cart").setAuthor(ann).setCommitter(ann).call();
		}
		assertCodeReferences("polarion-late", directory, "Java (default)", "**.java", Map.of());
		String query = "projects/polarion-late/spec-item-query?query=";
		String all = server.getAsAdmin(query).body();
		assertTrue(all.contains("\"resultSize\":8"), all);
		for (String commit : List.of("&t=HEAD", "&t=master:HEAD", "&t=")) {
			assertEquals(all, server.getAsAdmin(query + commit).body(), commit);
		}
		String atLastCommit = server.getAsAdmin(query + "&t=master:" + commitTime).body();
		assertTrue(atLastCommit.contains("\"resultSize\":0"), atLastCommit);
	}

	/**
	 * A trailing C++ doc comment ("///<", "/**<") is no reference of the next member; a C# doc comment before an
	 * attribute belongs to the entity after the attribute.
	 */
	@Test
	void trailingDocCommentsAndCsAttributes() throws Exception {
		Path directory = repository("shop-native-git", Map.of("cart.h", "class Cart {\n\tint count; ///< number of "
				+ "items, SHOP-31\n\tint sum;   /**< running sum, SHOP-32 */\n\tint total();\n};\n",
				"Cart.cs", "namespace Shop {\n\t/// <summary>The cart, SHOP-38</summary>\n\t[Serializable]\n"
						+ "\tpublic class Cart {\n\t\t/// Sums up, SHOP-39\n\t\t[Obsolete(\"use Sum\")]\n"
						+ "\t\tpublic int Total() {\n\t\t\treturn 0;\n\t\t}\n\t}\n}\n"));
		assertCodeReferences("polarion-shop-cpp", directory, "C++ (default)", "**.h", Map.of("SHOP-31",
				"cart.h:Cart:Class", "SHOP-32", "cart.h:Cart:Class"));
		assertCodeReferences("polarion-shop-cs", directory, "C# (default)", "**.cs", Map.of("SHOP-38",
				"Cart.cs:Cart:Class", "SHOP-39", "Cart.cs:Total:Method"));
	}

	/**
	 * A Go or Python comment on the lines right above a function or method (or its decorators) is traced to it, as doc
	 * comments are in other languages, and one inside a function (also on or after its last line) to that function;
	 * Python methods end at their last line.
	 */
	@Test
	void goAndPythonCommentsAboveFunctions() throws Exception {
		Path directory = repository("shop-go-py-git", Map.of("cart.py", "class Cart:\n    def __init__(self):\n"
				+ "        self.items = []\n\n    # Gross total with VAT, see SHOP-1.\n    @property\n    def total(self):\n"
				+ "        return sum(self.items)\n        # SHOP-4: no rounding\n    def clear(self):\n"
				+ "        # empties the cart, SHOP-2\n        self.items = []  # SHOP-2: reset\n        # SHOP-2 done\n"
				+ "\n\n# Verifies SHOP-3.\ndef test_total():\n    assert Cart().total() == 0  # Verifies SHOP-3.\n",
				"cart.go", "package shop\n\n// Total returns the sum, SHOP-1.\nfunc (c *Cart) Total() int {\n\treturn 0\n"
						+ "}\n\n/*\n * Clear empties the cart, SHOP-4.\n */\nfunc (c *Cart) Clear() {\n"
						+ "\t// empties the cart, SHOP-2\n\tc.items = nil\n}\n\n"
						+ "// TestTotal verifies SHOP-3.\nfunc TestTotal(t *testing.T) {\n}\n"));
		assertCodeReferences("polarion-shop-py", directory, "Python (default)", "**.py", Map.of("SHOP-1",
				"cart.py:total:Method", "SHOP-2", "cart.py:clear:Method, cart.py:clear:Method, cart.py:clear:Method",
				"SHOP-3", "cart.py:test_total:Function, cart.py:test_total:Function", "SHOP-4", "cart.py:total:Method"));
		assertCodeReferences("polarion-shop-go", directory, "Go (default)", "**.go", Map.of("SHOP-1",
				"cart.go:Total:Method", "SHOP-2", "cart.go:Clear:Method", "SHOP-3", "cart.go:TestTotal:Function",
				"SHOP-4", "cart.go:Clear:Method"));
		String methods = server.getAsAdmin("projects/polarion-shop-py/code/cart.py/methods").body();
		assertTrue(methods.contains("\"lineBasedRegion\":{\"start\":2,\"end\":3}"), methods);
	}

	/** Creates a Git repository with the files (name to text) in one commit. */
	private static Path repository(String prefix, Map<String, String> files) throws Exception {
		Path directory = Files.createTempDirectory(prefix);
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			for (Map.Entry<String, String> file : files.entrySet()) {
				Files.writeString(directory.resolve(file.getKey()), file.getValue());
			}
			git.add().addFilepattern(".").call();
			git.commit().setMessage("cart").call();
		}
		return directory;
	}

	/**
	 * Analyses the repository in a new project of the profile with the SHOP spec items and checks the code references
	 * (path:entity:subtype) of the spec items.
	 */
	private static void assertCodeReferences(String project, Path directory, String profile, String files,
			Map<String, String> expected) throws Exception {
		assertEquals(204, post("external-credentials", "{\"credentialsName\":\"" + project + "\",\"uri\":\""
				+ directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		HttpResponse<String> created = post("projects", "{\"name\":\"" + project + "\",\"publicIds\":[\"" + project
				+ "\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"" + profile + "\"}],\"connectors\":["
				+ "{\"type\":\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{"
				+ "\"Connector Identifier\":\"git\",\"Account\":\"" + project + "\",\"Included file names\":\"" + files
				+ "\",\"Default branch name\":\"master\"}},{\"type\":\"Polarion\","
				+ "\"connectorIdentifierOptionName\":\"Requirements Connector Identifier\",\"options\":{"
				+ "\"Requirements Connector Identifier\":\"polarion\",\"Account\":\"polarion-account\",\"Project ID\":"
				+ "\"SHOP\",\"Specification item ID pattern\":\"(SHOP-\\\\d+)\",\"Enable Spec Item analysis\":\"true\"}}]}");
		assertEquals(201, created.statusCode(), created.body());
		ServerWorker.runJobs(project, 500);
		String requirements = "projects/" + project + "/requirements/polarion%7C";
		for (Map.Entry<String, String> item : expected.entrySet()) {
			HttpResponse<String> references = server.getAsAdmin(requirements + item.getKey() + "/code-references");
			Matcher entity = Pattern.compile("\"uniformPath\":\"([^\"]+)\".*?\"referencedShallowEntity\":\\{\"name\":"
					+ "\"([^\"]+)\",\"subtype\":\"([^\"]*)\"").matcher(references.body());
			assertEquals(item.getValue(), entity.results().map(found -> found.group(1) + ":" + found.group(2) + ":"
					+ found.group(3)).collect(Collectors.joining(", ")), references.body());
		}
	}

	/** The spec item query lists the imported work items and filters them by type. */
	@Test
	void specItemQueryListsImportedItems() throws Exception {
		HttpResponse<String> all = server.getAsAdmin("projects/polarion-project/spec-item-query?query=");
		assertEquals(200, all.statusCode(), all.body());
		assertTrue(all.body().contains("Users log in") && all.body().contains("Password reset")
				&& all.body().contains("Audit log") && all.body().contains("Audit log is cut")
				&& all.body().contains("Export orders") && all.body().contains("Archive orders"), all.body());
		HttpResponse<String> tests = server
				.getAsAdmin("projects/polarion-project/spec-item-query?query=type%20%3D%20%22testcase%22");
		assertEquals(200, tests.statusCode(), tests.body());
		assertTrue(tests.body().contains("REQ-2") && !tests.body().contains("REQ-3"), tests.body());
	}

	/** Issues of two GitLab projects with the same number (each project's first) are both imported. */
	@Test
	void gitLabIssuesOfTwoProjectsWithSameNumberAreBothImported() throws Exception {
		try (LocalGitLabServer twoProjects = LocalGitLabServer.start(0, "token", Map.of("shop/a", repository(
				"gitlab-a", Map.of("A.java", "")), "shop/b", repository("gitlab-b", Map.of("B.java", ""))))) {
			GitLabIssueClient issues = new GitLabIssueClient(twoProjects.getUrl(), "token", LogManager.getLogger());
			issues.createIssue("shop/a", "Export orders");
			issues.createIssue("shop/b", "Archive invoices");
			Path directory = repository("gitlab-two-git", Map.of("Cart.java", "public class Cart {\n}\n"));
			for (String[] account : new String[][] { { "gitlab-two-git", directory.toUri().toString(), "",
					"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT" }, { "gitlab-two", twoProjects.getUrl(),
							"token", "REQUIREMENTS_MANAGEMENT_TOOL\",\"connectorEnum\":\"GITLAB" } }) {
				assertEquals(204, post("external-credentials", "{\"credentialsName\":\"" + account[0] + "\",\"uri\":\""
						+ account[1] + "\",\"username\":\"bot\",\"password\":\"" + account[2] + "\","
						+ "\"connectorTypeInfo\":{\"connectorType\":\"" + account[3] + "\"}}").statusCode());
			}
			HttpResponse<String> created = createProject("gitlab-two", "{\"type\":\"Git\","
					+ "\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector Identifier\":"
					+ "\"git\",\"Account\":\"gitlab-two-git\",\"Included file names\":\"**.java\",\"Default branch name\":"
					+ "\"master\"}}," + gitLabConnector("gitlab-two").replace("shop/orders", "shop/a,shop/b"));
			assertEquals(201, created.statusCode(), created.body());
			ServerWorker.runJobs("gitlab-two", 500);
			String all = server.getAsAdmin("projects/gitlab-two/spec-item-query?query=").body();
			assertTrue(all.contains("Export orders") && all.contains("Archive invoices"), all);
		}
	}

	/**
	 * The clone detection of a project with spec item analysis reads from each imported work item (a TOML text)
	 * whether it is closed (the SHOP items share their text, so it checks their clones), and no run of it fails; the
	 * open items sharing a description with an apostrophe and a line break are clones, the closed one is none.
	 */
	@Test
	void specItemCloneDetectionRuns() throws Exception {
		Path directory = repository("shop-clones-git", Map.of("Cart.java", "public class Cart {\n}\n"));
		assertCodeReferences("polarion-shop-clones", directory, "Java (default)", "**.java", Map.of());
		String runs = server.getAsAdmin("projects/polarion-shop-clones/logs/worker?max=1000").body();
		assertTrue(runs.contains("CloneSynchronizer\",") && !Pattern.compile("CloneSynchronizer\",[^}]*"
				+ "\"hasFailed\":true").matcher(runs).find(), runs);
		// SHOP-38 and SHOP-39 share their text with a unit per word of their description; SHOP-4 is closed
		String clones = server.send(HttpRequest.newBuilder(URI.create(server.api.replace("api/",
				"p/polarion-shop-clones/clones/-spec-item-?recursive=true&t=issue-reader-polarion:HEAD"))),
				"admin:" + server.adminKey).body();
		assertTrue(clones.contains("SHOP-39</uniformPath><startLine>5</startLine><endLine>13</endLine>"
				+ "<lengthInUnits>109") && !clones.contains("SHOP-4<"), clones);
	}

	/** The requirement named in the code has the code reference. */
	@Test
	void requirementNamedInCodeHasCodeReference() throws Exception {
		HttpResponse<String> item = server
				.getAsAdmin("projects/polarion-project/spec-item-query?query=id%20%3D%20%22REQ-1%22");
		assertEquals(200, item.statusCode(), item.body());
		assertTrue(item.body().contains("Login.java"), item.body());
	}

	/**
	 * The requirements services answer on the imported requirements: one by id (with its link resolved), their count,
	 * a query, the code references of all of them and a requirement metric.
	 */
	@Test
	void requirementsServicesAnswerOnImportedRequirements() throws Exception {
		String requirements = "projects/polarion-project/requirements";
		HttpResponse<String> test = server.getAsAdmin(requirements + "/polarion%7CREQ-2");
		assertEquals(200, test.statusCode(), test.body());
		assertTrue(test.body().contains("Login test") && test.body().contains("\"isImported\":true"), test.body());
		assertEquals(404, server.getAsAdmin(requirements + "/polarion%7CREQ-9").statusCode());
		assertEquals("7", server.getAsAdmin(requirements + "/count").body());
		HttpResponse<String> found = server.getAsAdmin(requirements + "/query?query=type%20%3D%20%22testcase%22");
		assertTrue(found.body().contains("\"resultSize\":1") && found.body().contains("REQ-2"), found.body());
		HttpResponse<String> references = server.getAsAdmin(requirements + "/code-references?query=");
		assertTrue(references.body().contains("\"polarion|REQ-1\":[{\"uniformPath\":\"Login.java\""),
				references.body());
		assertEquals(204, post(requirements + "/metrics", "{\"name\":\"Tests\",\"query\":\"type = \\\"testcase\\\"\"}")
				.statusCode());
		assertTrue(server.getAsAdmin(requirements + "/metrics").body().contains("\"Tests\""));
	}

	/** A spec item metric on the code references is stored, listed and selects the requirement named in the code. */
	@Test
	void specItemMetricOnCodeReferences() throws Exception {
		String query = "codeReferences > 0";
		assertEquals(204, post("projects/polarion-project/spec-items/metrics", "{\"name\":\"Implemented\",\"query\":\""
				+ query + "\"}").statusCode());
		HttpResponse<String> metrics = server.getAsAdmin("projects/polarion-project/spec-items/metrics");
		assertTrue(metrics.body().contains("Implemented"), metrics.body());
		HttpResponse<String> implemented = server.getAsAdmin("projects/polarion-project/spec-item-query?query="
				+ URLEncoder.encode(query, StandardCharsets.UTF_8));
		assertEquals(200, implemented.statusCode(), implemented.body());
		assertTrue(implemented.body().contains("\"resultSize\":1") && implemented.body().contains("REQ-1"),
				implemented.body());
	}

	/** The hierarchy of a spec item has its parent (a "parent" link in Polarion) at the root. */
	@Test
	void specItemHierarchyShowsParent() throws Exception {
		HttpResponse<String> hierarchy = server.getAsAdmin("projects/polarion-project/issues/polarion%7CREQ-3/hierarchy");
		assertEquals(200, hierarchy.statusCode(), hierarchy.body());
		assertTrue(hierarchy.body().indexOf("REQ-1") < hierarchy.body().indexOf("REQ-3"), hierarchy.body());
	}

	/** An uploaded test execution naming REQ-2 becomes a test reference of that spec item. */
	@Test
	void uploadedTestNamingSpecItemIsTestReference() throws Exception {
		uploadTestExecution("tests", "LoginTest/testLogin", "REQ-2");
		ServerWorker.runJobs("polarion-project", 500);
		HttpResponse<String> tested = server.getAsAdmin("projects/polarion-project/spec-item-query?query="
				+ URLEncoder.encode("testReferences > 0", StandardCharsets.UTF_8));
		assertEquals(200, tested.statusCode(), tested.body());
		assertTrue(tested.body().contains("\"resultSize\":1") && tested.body().contains("REQ-2"), tested.body());
		HttpResponse<String> executions = server
				.getAsAdmin("projects/polarion-project/requirements/polarion%7CREQ-2/test-executions");
		assertTrue(executions.body().contains("LoginTest/testLogin"), executions.body());
	}

	/** A test naming REQ-1 counts as its test reference until the next upload of its partition leaves it out. */
	@Test
	void testLeftOutOfNextUploadIsNoLongerCountedAsTestReference() throws Exception {
		String query = "projects/polarion-project/spec-item-query?query="
				+ URLEncoder.encode("id = \"REQ-1\" AND testReferences > 0", StandardCharsets.UTF_8);
		uploadTestExecution("replaced-tests", "LoginTest/testRemoved", "REQ-1");
		ServerWorker.runJobs("polarion-project", 500);
		HttpResponse<String> tested = server.getAsAdmin(query);
		assertTrue(tested.body().contains("\"resultSize\":1"), tested.body());

		uploadTestExecution("replaced-tests", "LoginTest/testKept", "REQ-2");
		ServerWorker.runJobs("polarion-project", 500);
		tested = server.getAsAdmin(query);
		assertTrue(tested.body().contains("\"resultSize\":0"), tested.body());
	}

	/** Uploads a test execution report with one passed test naming the given spec item to the given partition. */
	private static void uploadTestExecution(String partition, String test, String specItem) throws Exception {
		String boundary = "req-boundary";
		String report = "{\"version\": 2, \"tests\": [{\"uniformPath\": \"" + test + "\", \"result\": \"PASSED\","
				+ " \"duration\": 1.0, \"associatedSpecItems\": [\"" + specItem + "\"]}]}";
		HttpResponse<String> upload = server.send(server.request("projects/polarion-project/external-analysis/session/"
				+ "auto-create/report?format=TESTWISE_COVERAGE&partition=" + partition).header("Content-Type",
						"multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString("--"
								+ boundary + "\r\nContent-Disposition: form-data; name=\"report\"; filename=\"report\"\r\n"
								+ "Content-Type: application/octet-stream\r\n\r\n" + report + "\r\n--" + boundary
								+ "--\r\n")), "admin:" + server.adminKey);
		assertEquals(204, upload.statusCode(), upload.body());
	}

	/**
	 * With the ServiceNow export enabled, the export info lists the project (alone) with this instance, and an export
	 * is created and its first page read (no vulnerabilities here).
	 */
	@Test
	void serviceNowExportOfEnabledProject() throws Exception {
		IndexLayer indexLayer = server.container.select(IndexLayer.class).get();
		ProjectOptionRegistry.getInstance().putOption("<p>", ServiceNowExportSettingsOption.OPTION_ID, null,
				ServiceNowExportSettingsOption.of(true, "polarion-project"), indexLayer.openProjectIndex(
						indexLayer.resolveProject("polarion-project"), ProjectOptionIndex.class, null));
		HttpResponse<String> info = server.getAsAdmin("service-now/export-info");
		assertEquals(200, info.statusCode(), info.body());
		assertTrue(info.body().contains("\"url\":\"http") && info.body().matches(".*\"projectIds\":\\[[^]]*\"polarion-project\".*"),
				info.body());
		HttpResponse<String> export = server.getAsAdmin("projects/polarion-project/service-now/export");
		assertEquals(200, export.statusCode(), export.body());
		Matcher id = Pattern.compile("\"exportId\":\"([^\"]+)\"").matcher(export.body());
		assertTrue(id.find(), export.body());
		HttpResponse<String> page = server.getAsAdmin("projects/polarion-project/service-now/export/" + id.group(1));
		assertEquals(200, page.statusCode(), page.body());
		assertTrue(page.body().contains("\"results\":[]"), page.body());
	}
}
