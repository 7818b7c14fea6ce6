package com.melnevo.index.repository.artifact_store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import local.artifactory.LocalArtifactoryServer;
import local.servicenow.LocalServiceNowServer;

/**
 * Projects reading from JFrog services (Artifactory, Xray) served by the JFrog stand-in, and the ServiceNow stand-in
 * importing a project's vulnerability export.
 */
class ArtifactoryAndXrayTest {

	private static final RunningServer SERVER = RunningServer.get();

	/**
	 * An account with a wrong password is refused when the project is created; with the right one, the archive found
	 * by the connector's AQL search becomes the project's commit, and one uploaded later the next commit.
	 */
	@Test
	void archivesInArtifactoryAreProjectsCommits() throws Exception {
		Path folder = Files.createTempDirectory("artifactory");
		String uploads = "builds/shop/uploads/master/";
		zip(folder.resolve(uploads + "1700000000000/app/code/code.zip"), "class Cart {\n}\n", null);
		try (LocalArtifactoryServer artifactory = LocalArtifactoryServer.start(0, "reader:secret", folder)) {
			account("artifactory-wrong", artifactory.getUrl(), "reader", "wrong", "ARTIFACTORY");
			HttpResponse<String> refused = post("projects", artifactoryProject("artifactory-wrong"));
			assertEquals(400, refused.statusCode(), refused.body());
			assertTrue(refused.body().contains("Could not connect to Artifactory") && refused.body().contains("401"),
					refused.body());

			account("artifactory-local", artifactory.getUrl(), "reader", "secret", "ARTIFACTORY");
			HttpResponse<String> created = post("projects", artifactoryProject("artifactory-local"));
			assertEquals(201, created.statusCode(), created.body());
			int jobs = ServerWorker.runJobs("artifactory", 300);
			assertTrue(jobs > 0 && jobs < 300, "jobs run: " + jobs);
			zip(folder.resolve(uploads + "1700000100000/app/code/code.zip"), "class Cart {\n}\n", "class Shop {\n}\n");
			ServerWorker.runJobs("artifactory", 300);
			HttpResponse<String> log = SERVER.getAsAdmin("projects/artifactory/repository-logs");
			assertEquals(2, log.body().split("\"repositoryIdentifier\":\"artifacts\"", -1).length - 1, log.body());
			HttpResponse<String> shop = SERVER.getAsAdmin("projects/artifactory/source-code-download/src/Shop.java");
			assertTrue(shop.body().contains("class Shop"), shop.statusCode() + shop.body());
		}
	}

	/**
	 * With an expired token the project's JFrog Xray connector imports nothing; once the account holds the right
	 * one, it imports the builds of its JFrog project, and the build made from the head of the project's Git
	 * repository gives the two security violations of that commit.
	 */
	@Test
	void xrayViolationsOfBuildAreThoseOfItsCommit() throws Exception {
		Path folder = jfrogFolder();
		try (LocalArtifactoryServer jfrog = LocalArtifactoryServer.start(0, "reader:token", folder)) {
			createXrayProject("xray", folder, jfrog.getUrl(), "expired");
			ServerWorker.runJobs("xray", 300);
			String violations = "projects/xray/security/violations/for-commit?t=master:HEAD";
			assertFalse(SERVER.getAsAdmin(violations).body().contains("XRAY-"));

			assertEquals(204, send("external-credentials/xray-xray", "PUT", xrayAccount("xray-xray", jfrog.getUrl(),
					"token")).statusCode());
			ServerWorker.runJobs("xray", 300);
			String listed = SERVER.getAsAdmin(violations).body();
			assertTrue(listed.contains("XRAY-4711") && listed.contains("XRAY-4712") && listed.contains("xray-app"),
					listed);
		}
	}

	/**
	 * The ServiceNow stand-in's integration is refused by the server with a wrong access key; with the right one, it
	 * reads the project's export, whose two vulnerable items are Xray's violations of the commit on its tagged
	 * branch.
	 */
	@Test
	void serviceNowImportsVulnerabilityExport() throws Exception {
		Path folder = jfrogFolder();
		try (LocalArtifactoryServer jfrog = LocalArtifactoryServer.start(0, "reader:token", folder)) {
			createXrayProject("xray-export", folder, jfrog.getUrl(), "token");
			ServerWorker.runJobs("xray-export", 300);
		}
		enableServiceNowExport("xray-export");
		Path serviceNowFolder = Files.createTempDirectory("servicenow");
		Path integration = serviceNowFolder.resolve("integration.properties");
		String melnevo = "url=" + SERVER.api.replace("api/", "") + "\nusername=admin\nprojects=xray-export\naccessKey=";
		try (LocalServiceNowServer serviceNow = LocalServiceNowServer.start(0, "sn-admin:sn-Pass1", serviceNowFolder)) {
			Files.writeString(integration, melnevo + "wrong");
			HttpResponse<String> refused = serviceNow(serviceNow, "x_melnevo/integration/run", true);
			assertEquals(502, refused.statusCode(), refused.body());
			assertTrue(refused.body().contains("refused with 401"), refused.body());

			Files.writeString(integration, melnevo + SERVER.adminKey);
			HttpResponse<String> run = serviceNow(serviceNow, "x_melnevo/integration/run", true);
			assertTrue(run.body().contains("\"imported\":2"), run.body());
			String items = serviceNow(serviceNow, "now/table/sn_vul_app_vulnerable_item", false).body();
			assertTrue(items.contains("XRAY-4711") && items.contains("XRAY-4712"), items);
		}
	}

	/**
	 * An ignore rule made in Xray for one of the two violations is imported by the Xray job: the violation list shows
	 * that violation with the rule and the other without, and the ServiceNow export sends it as excluded; once the
	 * rule is deleted in Xray and the job runs again, the violation is open.
	 */
	@Test
	void xrayIgnoreRuleExcludesItsViolation() throws Exception {
		Path folder = jfrogFolder();
		try (LocalArtifactoryServer jfrog = LocalArtifactoryServer.start(0, "reader:token", folder)) {
			createXrayProject("xray-ignored", folder, jfrog.getUrl(), "token");
			String rules = jfrog.getUrl() + "xray/api/v1/ignore_rules";
			String created = SERVER.send(HttpRequest.newBuilder(URI.create(rules)).POST(HttpRequest.BodyPublishers
					.ofString("{\"notes\": \"not reachable\", \"ignore_filters\": {\"vulnerabilities\": [\"XRAY-4711\"], "
							+ "\"licenses\": [], \"builds\": [], \"components\": [], \"watches\": [\"any\"], "
							+ "\"projects\": [\"shop\"]}}")), "reader:token").body();
			ServerWorker.runJobs("xray-ignored", 300);
			String violations = "projects/xray-ignored/security/violations/for-commit?t=master:HEAD";
			assertEquals(Map.of("XRAY-4711", "not reachable", "XRAY-4712", ""), ignoreNotes(violations));

			enableServiceNowExport("xray-ignored");
			Path serviceNowFolder = serviceNowFolder("xray-ignored");
			try (LocalServiceNowServer serviceNow = LocalServiceNowServer.start(0, "sn-admin:sn-Pass1",
					serviceNowFolder)) {
				serviceNow(serviceNow, "x_melnevo/integration/run", true);
				JsonNode items = new ObjectMapper().readTree(serviceNow(serviceNow,
						"now/table/sn_vul_app_vulnerable_item", false).body());
				assertEquals(List.of("XRAY-4711", "XRAY-4712"), items.findValuesAsText("typeId"));
				assertEquals(List.of("False Positive", "null"), items.findValuesAsText("exclusionState"));
			}

			String ruleId = created.substring(created.lastIndexOf(' ') + 1, created.lastIndexOf('"'));
			assertEquals(200, SERVER.send(HttpRequest.newBuilder(URI.create(rules + "/" + ruleId)).DELETE(),
					"reader:token").statusCode());
			ServerWorker.runJobs("xray-ignored", 300);
			assertEquals(Map.of("XRAY-4711", "", "XRAY-4712", ""), ignoreNotes(violations));
		}
	}

	/**
	 * A build excluded by the connector's patterns is deleted from the index; this keeps the newest version of the
	 * build whose name starts with the excluded one's, so the ServiceNow export still sends its two violations.
	 */
	@Test
	void excludedBuildKeepsLatestVersionOfLongerNamedBuild() throws Exception {
		Path folder = jfrogFolder();
		try (LocalArtifactoryServer jfrog = LocalArtifactoryServer.start(0, "reader:token", folder)) {
			Path excluded = folder.resolve("shop-build-info/xray-prefix-ap/1.json");
			Files.createDirectories(excluded.getParent());
			Files.writeString(excluded, "{\"name\": \"xray-prefix-ap\", \"number\": \"1\", \"started\": "
					+ "\"2024-01-01T00:00:00.000+0000\", \"modules\": []}");
			createXrayProject("xray-prefix", folder, jfrog.getUrl(), "token",
					", \"Build Exclude Patterns\": \"xray-prefix-ap\"");
			ServerWorker.runJobs("xray-prefix", 300);
		}
		enableServiceNowExport("xray-prefix");
		Path serviceNowFolder = serviceNowFolder("xray-prefix");
		try (LocalServiceNowServer serviceNow = LocalServiceNowServer.start(0, "sn-admin:sn-Pass1", serviceNowFolder)) {
			HttpResponse<String> run = serviceNow(serviceNow, "x_melnevo/integration/run", true);
			assertTrue(run.body().contains("\"imported\":2"), run.body());
		}
	}

	/** Returns the violations listed at the path by their ids, with the notes of their ignore rules ("" if none). */
	private static Map<String, String> ignoreNotes(String path) throws Exception {
		Map<String, String> notes = new TreeMap<>();
		for (JsonNode violation : new ObjectMapper().readTree(SERVER.getAsAdmin(path).body()).path("violations")) {
			notes.put(violation.findValue("vulnerabilityId").asText(), violation.path("ignoreRule").path("notes")
					.asText());
		}
		return notes;
	}

	/** Enables the project's ServiceNow export and tags its branch master as release branch, as its options. */
	private static void enableServiceNowExport(String project) throws Exception {
		putOption(project, "servicenow.vulnerabilities.export",
				"{\"enableVulnerabilitiesExport\":true,\"serviceNowExportProjectId\":\"" + project + "\"}");
		putOption(project, "branch.tags", "{\"branchTags\":\"master: release\"}");
	}

	/** Sets a project option through the project option service. */
	private static void putOption(String project, String option, String json) throws Exception {
		assertEquals(204, SERVER.send(SERVER.request("projects/" + project + "/options/" + option).header(
				"Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(json)), "admin:"
				+ SERVER.adminKey).statusCode());
	}

	/** Calls the ServiceNow stand-in's API as its administrator: a POST, else a GET. */
	private static HttpResponse<String> serviceNow(LocalServiceNowServer serviceNow, String path, boolean post)
			throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(serviceNow.getUrl() + "/api/" + path));
		return SERVER.send(post ? request.POST(HttpRequest.BodyPublishers.noBody()) : request, "sn-admin:sn-Pass1");
	}

	/**
	 * Returns a folder for the ServiceNow stand-in whose integration reads the project's export from the server as its
	 * administrator.
	 */
	private static Path serviceNowFolder(String project) throws Exception {
		Path folder = Files.createTempDirectory("servicenow");
		Files.writeString(folder.resolve("integration.properties"), "url=" + SERVER.api.replace("api/", "")
				+ "\nusername=admin\nprojects=" + project + "\naccessKey=" + SERVER.adminKey);
		return folder;
	}

	/** Returns a folder for the JFrog stand-in with Xray's issues of log4j-core 2.14.0 and jackson-databind 2.9.10. */
	private static Path jfrogFolder() throws Exception {
		Path folder = Files.createTempDirectory("jfrog");
		Files.copy(Path.of("src/test/resources/local/jfrog/xray-issues.json"), folder.resolve("xray-issues.json"));
		return folder;
	}

	/**
	 * Creates a project of a Git repository with one commit and a JFrog Xray connector of the JFrog project "shop",
	 * whose build "<project>-app" of that commit depends on log4j-core 2.14.0 and jackson-databind 2.9.10.
	 */
	private static void createXrayProject(String project, Path jfrogFolder, String jfrogUrl, String token)
			throws Exception {
		createXrayProject(project, jfrogFolder, jfrogUrl, token, "");
	}

	/** As above, with the further options (a JSON fragment starting with a comma) of the Xray connector. */
	private static void createXrayProject(String project, Path jfrogFolder, String jfrogUrl, String token,
			String xrayOptions) throws Exception {
		Path directory = Files.createTempDirectory(project + "-git");
		String revision;
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.writeString(directory.resolve("Shop.java"), "class Shop {\n}\n");
			git.add().addFilepattern(".").call();
			revision = git.commit().setMessage("shop").call().getName();
		}
		Path build = jfrogFolder.resolve("shop-build-info/" + project + "-app/7.json");
		Files.createDirectories(build.getParent());
		Files.writeString(build, "{\"name\": \"" + project + "-app\", \"number\": \"7\", \"started\": "
				+ "\"2024-01-02T00:00:00.000+0000\", \"vcs\": [{\"revision\": \"" + revision + "\"}], \"modules\": [{"
				+ "\"id\": \"shop:app:7\", \"dependencies\": [{\"id\": \"org.apache.logging.log4j:log4j-core:2.14.0\"}, "
				+ "{\"id\": \"com.fasterxml.jackson.core:jackson-databind:2.9.10\"}]}]}");
		assertEquals(204, send("options/server/git.clone.directory", "PUT", "{\"cloneDirectory\": \""
				+ Files.createTempDirectory("xray-clones") + "\"}").statusCode());
		account(project + "-git", directory.toUri().toString(), "", "", "GIT");
		assertEquals(204, post("external-credentials", xrayAccount(project + "-xray", jfrogUrl, token)).statusCode());
		HttpResponse<String> created = post("projects", "{\"name\": \"" + project + "\", \"publicIds\": [\"" + project
				+ "\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": \"Java (default)\"}], \"connectors\": "
				+ "[{\"type\": \"Git\", \"connectorIdentifierOptionName\": \"Connector Identifier\", \"options\": "
				+ "{\"Connector Identifier\": \"git\", \"Account\": \"" + project + "-git\", \"Included file names\": "
				+ "\"**.java\", \"Default branch name\": \"master\"}}, {\"type\": \"JFrog Xray\", "
				+ "\"connectorIdentifierOptionName\": \"SCA Connector Identifier\", \"options\": "
				+ "{\"SCA Connector Identifier\": \"xray\", \"Account\": \"" + project + "-xray\", "
				+ "\"JFrog Project Keys\": \"shop\"" + xrayOptions + "}}]}");
		assertEquals(201, created.statusCode(), created.body());
	}

	/** Writes a ZIP with {@code src/Cart.java} and, if given, {@code src/Shop.java}. */
	private static void zip(Path file, String cart, String shop) throws Exception {
		Files.createDirectories(file.getParent());
		try (OutputStream stream = Files.newOutputStream(file); ZipOutputStream out = new ZipOutputStream(stream)) {
			out.putNextEntry(new ZipEntry("src/Cart.java"));
			out.write(cart.getBytes(StandardCharsets.UTF_8));
			if (shop != null) {
				out.putNextEntry(new ZipEntry("src/Shop.java"));
				out.write(shop.getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private static String artifactoryProject(String account) {
		return "{\"name\": \"artifactory\", \"publicIds\": [\"artifactory\"], \"codeScopes\": [{\"name\": \"Default\", "
				+ "\"profile\": \"Java (default)\"}], \"connectors\": [{\"type\": \"Artifactory\", "
				+ "\"connectorIdentifierOptionName\": \"Connector Identifier\", \"options\": {\"Connector Identifier\": "
				+ "\"artifacts\", \"Account\": \"" + account + "\", \"Repository\": \"builds\", \"Included file names\": "
				+ "\"**.java\", \"Prefix Extraction Pattern\": \"\"}}]}";
	}

	private static String xrayAccount(String name, String url, String token) {
		return "{\"credentialsName\": \"" + name + "\", \"uri\": \"" + url + "\", \"username\": \"\", \"password\": \""
				+ token + "\"}";
	}

	private static void account(String name, String url, String user, String password, String connector)
			throws Exception {
		assertEquals(204, post("external-credentials", "{\"credentialsName\": \"" + name + "\", \"uri\": \"" + url
				+ "\", \"username\": \"" + user + "\", \"password\": \"" + password + "\", \"connectorTypeInfo\": "
				+ "{\"connectorType\": \"SOURCE_CODE_REPOSITORY\", \"connectorEnum\": \"" + connector + "\"}}")
				.statusCode());
	}

	private static HttpResponse<String> post(String path, String json) throws Exception {
		return send(path, "POST", json);
	}

	private static HttpResponse<String> send(String path, String method, String json) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", "application/json").method(method,
				HttpRequest.BodyPublishers.ofString(json)), "admin:" + SERVER.adminKey);
	}
}
