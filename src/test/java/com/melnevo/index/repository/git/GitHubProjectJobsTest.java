package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.collections.DurableDistributedList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.index.repository.git.github.GitHubChangeSynchronizer;
import com.melnevo.service.webhook.github.GitHubApplicationWebhookService;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import local.github.LocalGitHubServer;

/**
 * A project with a GitHub connector through a GitHub App; GitHub is the stand-in {@link LocalGitHubServer} serving a
 * local repository of two branches and an issue, the app's key the stand-in's; the project's issue connector goes
 * through the app too. Then the app's webhooks announce a push and a pull request.
 */
class GitHubProjectJobsTest {

	private static final ObjectMapper JSON = new ObjectMapper();

	private static RunningServer server;

	private static LocalGitHubServer github;

	private static Path directory;

	private static RevCommit first;

	/** Starts GitHub, configures the app (with its key) and creates the project through the API. */
	@BeforeAll
	static void configureAppAndCreateProject() throws Exception {
		server = RunningServer.get();
		directory = Files.createTempDirectory("github-repo");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			Files.writeString(directory.resolve("Shop.java"), "public class Shop {\n}\n");
			git.add().addFilepattern(".").call();
			first = git.commit().setMessage("first").call();
			git.checkout().setCreateBranch(true).setName("feature").call();
			Files.writeString(directory.resolve("Cart.java"), "public class Cart {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("cart").call();
			git.checkout().setName("main").call();
		}
		github = LocalGitHubServer.start(0, "token", Map.of("octo/shop", directory));
		gitHub("POST", "repos/octo/shop/issues", "{\"title\":\"Logo blurred\"}");
		configureApp("7", github.getUrl(), github.getAppPrivateKey());
		assertEquals(204, server.send(server.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("github-clones") + "\"}")),
				"admin:" + server.adminKey).statusCode());
		HttpResponse<String> created = createProject("github-shop", github.getUrl());
		assertEquals(201, created.statusCode(), created.body());
		int jobs = ServerWorker.runJobs("github-shop", 500);
		assertTrue(jobs > 0 && jobs < 500, "jobs run: " + jobs);
	}

	@AfterAll
	static void stopGitHub() {
		github.close();
	}

	/** The project's connector found the app's installation for the repository; its jobs listed commits and branches. */
	@Test
	void commitsAndBranchesAreListed() throws Exception {
		HttpResponse<String> log = server.getAsAdmin("projects/github-shop/repository-logs");
		assertEquals(200, log.statusCode(), log.body());
		assertTrue(log.body().contains(first.getName()), log.body());
		HttpResponse<String> branches = server.getAsAdmin("projects/github-shop/branches");
		assertEquals(200, branches.statusCode(), branches.body());
		assertTrue(branches.body().contains("feature"), branches.body());
	}

	/** The issue connector (through the app's installation) imported the repository's issue. */
	@Test
	void issuesAreImported() throws Exception {
		HttpResponse<String> issues = server.getAsAdmin("projects/github-shop/issue-query?query=");
		assertEquals(200, issues.statusCode(), issues.body());
		assertTrue(issues.body().contains("issues|1") && issues.body().contains("Logo blurred"), issues.body());
	}

	/** The app services list the server URL of the configured apps and the repositories of the app's installations. */
	@Test
	void appServicesListServerUrlAndInstallationRepositories() throws Exception {
		HttpResponse<String> urls = server.getAsAdmin("github/urls");
		assertEquals(200, urls.statusCode(), urls.body());
		assertTrue(urls.body().contains(github.getUrl()), urls.body());
		HttpResponse<String> repositories = server.getAsAdmin("github/repositories?appId=7");
		assertEquals(200, repositories.statusCode(), repositories.body());
		assertEquals("[\"octo/shop\"]", repositories.body());
	}

	/** The repository settings service writes the voting settings into the project's GitHub connector, reads them. */
	@Test
	void repositorySettingsAreWrittenAndRead() throws Exception {
		String path = "repositories/github/github-shop/settings";
		assertEquals(204, server.send(server.request(path).header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString("{\"votingEnabled\":true,\"commentsEnabled\":false}")),
				"admin:" + server.adminKey).statusCode());
		HttpResponse<String> settings = server.getAsAdmin(path);
		assertEquals(200, settings.statusCode(), settings.body());
		assertEquals("{\"commentsEnabled\":false,\"votingEnabled\":true}", settings.body());
	}

	/** The debug service synchronizes the installation index from the app's installations and shows it. */
	@Test
	void installationIndexIsSynchronizedAndShown() throws Exception {
		String path = "github/debug/installation-index";
		assertEquals(204, server.send(server.request(path).POST(HttpRequest.BodyPublishers.noBody()),
				"admin:" + server.adminKey).statusCode());
		HttpResponse<String> index = server.getAsAdmin(path);
		assertEquals(200, index.statusCode(), index.body());
		assertTrue(index.body().contains("octo/shop"), index.body());
	}

	/** The debug service concludes Melnevo's check run that is still in progress on the given commit as skipped. */
	@Test
	void inProgressCheckRunIsCancelled() throws Exception {
		JsonNode checkRun = gitHub("POST", "repos/octo/shop/check-runs", "{\"name\":\"Melnevo Findings\","
				+ "\"head_sha\":\"" + first.getName() + "\",\"status\":\"in_progress\",\"output\":{\"title\":"
				+ "\"Melnevo\",\"summary\":\"\"}}");
		HttpResponse<String> cancelled = server.send(server.request("projects/github-shop/github/debug/check-runs/"
				+ "cancel?repository=octo/shop&refs=" + first.getName()).POST(HttpRequest.BodyPublishers.noBody()),
				"admin:" + server.adminKey);
		assertEquals(200, cancelled.statusCode(), cancelled.body());
		assertEquals("skipped", gitHub("GET", "repos/octo/shop/check-runs/" + checkRun.get("id"), null)
				.get("conclusion").asText());
	}

	/** A push the app announces schedules the project's change synchronizer, whose job retrieves the new commit. */
	@Test
	void pushedCommitIsRetrieved() throws Exception {
		RevCommit pushed;
		try (Git git = Git.open(directory.toFile())) {
			Files.writeString(directory.resolve("Price.java"), "public class Price {\n}\n");
			git.add().addFilepattern(".").call();
			pushed = git.commit().setMessage("price").call();
		}
		List<JobDescriptor> jobs = sendHook("push", "{\"repository\":" + gitHub("GET", "repos/octo/shop", null) + "}");
		String synchronizer = TriggerId.ofChangeSynchronizer(GitHubChangeSynchronizer.class, "github").getFullName();
		assertTrue(jobs.stream().anyMatch(job -> job.getTriggerName().equals(synchronizer)), jobs.toString());
		ServerWorker.runJobs("github-shop", 500);
		HttpResponse<String> log = server.getAsAdmin("projects/github-shop/repository-logs");
		assertTrue(log.body().contains(pushed.getName()), log.body());
	}

	/**
	 * A commit adding a disabled test to branch "feature" is analysed, then a pull request of the branch is opened:
	 * its update (announced by the app) completes Melnevo's findings check run on the commit with the test's findings.
	 */
	@Test
	void pullRequestGetsFindingsCheckRun() throws Exception {
		RevCommit feature;
		try (Git git = Git.open(directory.toFile())) {
			git.checkout().setName("feature").call();
			Files.writeString(directory.resolve("IgnoredTest.java"), "import org.junit.Ignore;\nimport org.junit.Test;"
					+ "\n\npublic class IgnoredTest {\n\t@Ignore\n\t@Test\n\tpublic void test() {\n\t}\n}\n");
			git.add().addFilepattern(".").call();
			feature = git.commit().setMessage("ignored test").call();
			git.checkout().setName("main").call();
		}
		ServerWorker.runJobs("github-shop", 500);
		JsonNode pullRequest = gitHub("POST", "repos/octo/shop/pulls", "{\"title\":\"Ignored test\",\"head\":"
				+ "\"feature\",\"base\":\"main\"}");
		sendHook("pull_request", "{\"action\":\"opened\",\"number\":" + pullRequest.get("number") + ",\"repository\":"
				+ gitHub("GET", "repos/octo/shop", null) + ",\"pull_request\":" + pullRequest + "}");
		ServerWorker.runJobs("github-shop", 500);
		JsonNode checkRun = gitHub("GET", "repos/octo/shop/commits/" + feature.getName()
				+ "/check-runs?check_name=Melnevo%20%7C%20Findings", null).at("/check_runs/0");
		assertEquals("completed", checkRun.path("status").asText(), checkRun.toString());
		assertTrue(checkRun.at("/output/text").asText().contains("Avoid disabled JUnit tests"), checkRun.toString());
	}

	/**
	 * A user logged in with the app (GitHub's OAuth login, into the Administrators group) gets the languages of the
	 * repository and, as its admin collaborator, the repository among those with admin access.
	 */
	@Test
	void gitHubUserGetsLanguagesAndAdminRepositories() throws Exception {
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		String login = JSON.readTree(get(browser, server.api + "context/login")).findValuesAsText("url").stream()
				.filter(url -> url.startsWith(github.getUrl())).findFirst().orElseThrow();
		String redirect = browser.send(HttpRequest.newBuilder(URI.create(login + "&redirect_uri=" + server.api
				+ "github/oauth")).build(), HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location")
				.orElseThrow();
		get(browser, redirect);
		assertEquals("[\"Java\"]", get(browser, server.api + "repositories/github/languages?project=octo/shop"));
		// the apps that other tests configured are asked, too, and their stand-ins are stopped by now
		for (String option : JSON.readTree(server.getAsAdmin("options/server").body()).properties().stream()
				.map(Map.Entry::getKey).filter(key -> key.startsWith("auth.github.application/") && !key.endsWith("/7"))
				.toList()) {
			server.send(server.request("options/server/" + option.replace("/", "%2F")).DELETE(), "admin:"
					+ server.adminKey);
		}
		String admin = get(browser, server.api + "repositories/github/admin-access");
		assertTrue(admin.contains("\"name\":\"shop\",\"owner\":\"octo\""), admin);
	}

	/** A project on a GitHub that refuses the app's JWT (the app configured with another key) is refused. */
	@Test
	void appWithWrongKeyIsRefused() throws Exception {
		try (LocalGitHubServer other = LocalGitHubServer.start(0, "token", Map.of("octo/shop", directory))) {
			configureApp("8", other.getUrl(), github.getAppPrivateKey());
			HttpResponse<String> created = createProject("wrong-key", other.getUrl());
			assertEquals(400, created.statusCode(), created.body());
			assertTrue(created.body().startsWith("No GitHub app installation found for organization or user 'octo'"),
					created.body());
			// the app on the stopped server would fail the services that ask every app
			assertEquals(204, server.send(server.request("options/server/auth.github.application%2F8").DELETE(),
					"admin:" + server.adminKey).statusCode());
		}
	}

	/** Configures the GitHub App with the id on the GitHub server with its private key. */
	private static void configureApp(String id, String url, String privateKey) throws Exception {
		GitHubApplicationDescription app = new GitHubApplicationDescription();
		app.appId = id;
		app.serverUrl = url;
		app.privateKey = privateKey;
		app.webhookSecret = "shop-secret";
		app.skipCollaboratorCheck = true;
		app.useForSso = true;
		app.clientId = "melnevo-app";
		app.clientSecret = "token";
		app.groups = "Administrators";
		ScopedSeContainer container = server.container;
		container.runOp(() -> ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY,
				"auth.github.application", id, app,
				container.select(IndexLayer.class).get().openGlobalIndex(ServerOptionIndex.class)));
	}

	/** Creates a project of the repository on the GitHub server with a GitHub and a GitHub issues connector. */
	private static HttpResponse<String> createProject(String id, String url) throws Exception {
		return server.send(server.request("projects").header("Content-Type", "application/json").POST(HttpRequest
				.BodyPublishers.ofString("{\"name\":\"" + id + "\",\"publicIds\":[\"" + id + "\"],\"codeScopes\":[{"
						+ "\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":\"GitHub\","
						+ "\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector Identifier\":"
						+ "\"github\",\"GitHub Server URL\":\"" + url + "\",\"Repository Path\":\"octo/shop\","
						+ "\"Included file names\":\"**.java\",\"Default branch name\":\"main\",\"Enable branch analysis\":"
						+ "\"true\"}},{\"type\":\"GitHub Issues\",\"connectorIdentifierOptionName\":"
						+ "\"Issue Connector Identifier\",\"options\":{\"Issue Connector Identifier\":\"issues\","
						+ "\"GitHub Server URL\":\"" + url + "\",\"Repository Path\":\"octo/shop\"}}]}")),
				"admin:" + server.adminKey);
	}

	/** Sends the app's signed webhook event; returns the project's jobs it scheduled (they stay scheduled). */
	private static List<JobDescriptor> sendHook(String event, String payload) throws Exception {
		IndexLayer indexLayer = server.container.select(IndexLayer.class).get();
		InternalProjectId project = indexLayer.resolveProject(PublicProjectId.of("github-shop")).getInternalId();
		DurableDistributedList<JobDescriptor> external = AnalysisProgressIndexBase.open(indexLayer, project)
				.createExternallyScheduledJobsSet(project, indexLayer.getMessageBroker());
		external.getAllAndClear();
		HttpResponse<String> hook = server.send(server.request("github/web-hook").header("Content-Type",
				"application/json").header("X-GitHub-Event", event).header("X-GitHub-Hook-Installation-Target-ID", "7")
				.header("X-Hub-Signature-256", GitHubApplicationWebhookService.generateWebhookSignature(payload,
						"shop-secret")).POST(HttpRequest.BodyPublishers.ofString(payload)), null);
		assertEquals(200, hook.statusCode(), hook.body());
		List<JobDescriptor> jobs = external.getAllAndClear();
		// the scheduler takes them from there
		for (JobDescriptor job : jobs) {
			external.add(job);
		}
		return jobs;
	}

	/** Returns the body of the URL's answer to the browser. */
	private static String get(HttpClient browser, String url) throws Exception {
		return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString())
				.body();
	}

	/** Calls GitHub's REST API with the token and returns the JSON answer. */
	private static JsonNode gitHub(String method, String path, String json) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
				github.getUrl() + "api/v3/" + path)).header("Authorization", "token token").method(method,
						json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
				.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(2, response.statusCode() / 100, response.body());
		return JSON.readTree(response.body());
	}
}
