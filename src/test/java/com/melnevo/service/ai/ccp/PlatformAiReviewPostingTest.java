package com.melnevo.service.ai.ccp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.ai.merge_request.response.AiReviewFinding;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingSeverity;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.service.ai.AiMergeRequestReviewTrigger;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;
import com.sun.net.httpserver.HttpServer;

/**
 * A finished agentic review of a pull request, completed through {@link AiReviewCompletionOrchestrator} as the review
 * job does, is posted to Bitbucket Data Center and GitHub (their REST APIs one local recording HTTP server) and
 * replaces the previous review; a "/melnevo review" comment, announced by the platform's webhook, starts the review job.
 */
class PlatformAiReviewPostingTest {

	/** The platform's requests with a body: method, path and body. */
	private static final List<String> WRITES = new CopyOnWriteArrayList<>();

	private static RunningServer server;

	private static HttpServer platform;

	private static String url;

	/** The URI of a local repository, the clone URL of both platforms' repositories. */
	private static String cloneUrl;

	/** Starts the platform's REST API, answering only what the connectors and posters ask. */
	@BeforeAll
	static void startPlatform() throws Exception {
		server = RunningServer.get();
		Path directory = Files.createTempDirectory("ai-posting-repo");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			Files.writeString(directory.resolve("Calc.java"), "class Calc {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("calc").call();
		}
		cloneUrl = directory.toUri().toString();
		platform = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		url = "http://localhost:" + platform.getAddress().getPort();
		platform.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (!exchange.getRequestMethod().equals("GET")) {
				WRITES.add(exchange.getRequestMethod() + " " + path + " " + new String(exchange.getRequestBody()
						.readAllBytes(), StandardCharsets.UTF_8));
			}
			String json = path.endsWith("/pull-requests/1/comments") && !exchange.getRequestMethod().equals("GET")
					? "{\"id\":21,\"version\":1,\"text\":\"t\",\"author\":{\"slug\":\"bot\"}}"
					: path.endsWith("/pull-requests/1/activities") ? "{\"values\":[{\"action\":\"COMMENTED\",\"comment\":"
							+ "{\"id\":21,\"version\":1,\"text\":\"t\",\"author\":{\"slug\":\"bot\"}}}],\"isLastPage\":true}"
					: path.endsWith("/application-properties") ? "{\"version\":\"8.9.0\"}"
					: path.endsWith("/pull-requests/1/changes") ? "{\"fromHash\":\"b0\",\"toHash\":\"h1\",\"values\":"
							+ "[{\"path\":{\"toString\":\"Calc.java\"}}],\"isLastPage\":true}"
					: path.endsWith("/pull-requests/1/diff") ? "{\"diffs\":[{\"destination\":{\"toString\":\"Calc.java\"},"
							+ "\"hunks\":[{\"destinationLine\":1,\"destinationSpan\":5,\"segments\":[{\"type\":\"ADDED\","
							+ "\"lines\":[{\"destination\":1},{\"destination\":5}]}]}]}]}"
					: path.contains("/reports/") && exchange.getRequestMethod().equals("GET") ? null
					: path.startsWith("/rest/") ? "{\"slug\":\"app\",\"links\":{\"clone\":[{\"name\":\"http\","
							+ "\"href\":\"" + cloneUrl + "\"}]},\"values\":[],\"isLastPage\":true,\"size\":0}"
					: path.endsWith("/pulls/1") ? "{\"number\":1,\"state\":\"open\",\"head\":{\"sha\":\"h1\"}}"
					: path.endsWith("/app/installations") ? "[{\"id\":11,\"account\":{\"login\":\"octo\",\"id\":1,"
							+ "\"type\":\"Organization\"},\"target_type\":\"Organization\",\"app_id\":17}]"
					: path.endsWith("/access_tokens") ? "{\"token\":\"t\",\"expires_at\":\"2099-01-01T00:00:00Z\"}"
					: path.endsWith("/installation/repositories") ? "{\"total_count\":1,\"repositories\":[{\"id\":2,"
							+ "\"name\":\"calc\",\"full_name\":\"octo/calc\"}]}"
					: path.endsWith("/repos/octo/calc") ? "{\"full_name\":\"octo/calc\",\"clone_url\":\"" + cloneUrl + "\"}"
					: path.endsWith("/check-runs") ? "{\"id\":5,\"check_runs\":[]}"
					: path.endsWith("/reactions") ? "{\"id\":6,\"content\":\"+1\"}"
					: path.endsWith("/meta") ? "{}" : "[]";
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			if (json == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(path.endsWith("/access_tokens") ? 201 : 200, bytes.length);
				exchange.getResponseBody().write(bytes);
			}
			exchange.close();
		});
		platform.start();
		post("external-credentials", "{\"credentialsName\":\"bb-ai-account\",\"uri\":\"" + url + "/\",\"username\":"
				+ "\"bot\",\"password\":\"token\",\"connectorTypeInfo\":{\"connectorType\":\"SOURCE_CODE_REPOSITORY\","
				+ "\"connectorEnum\":\"BITBUCKET_SERVER\"}}", 204);
		createProject("bb-ai", "Bitbucket Data Center (On-Premise)",
				"\"Account\":\"bb-ai-account\",\"Repository Path\":\"SHOP/app\"");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		StringWriter pem = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
			writer.writeObject(generator.generateKeyPair().getPrivate());
		}
		registerGitHubApp("17", url, pem.toString());
		// webhooks name their server by an https URL (html_url): app 18 only receives them
		registerGitHubApp("18", "https://github.example.com", null);
		createProject("gh-ai", "GitHub", "\"GitHub Server URL\":\"" + url + "\",\"Repository Path\":\"octo/calc\"");
		// a comment schedules a review only with a linked Review Agent and a routed chat model
		send("PUT", "options/server/ai-engine.openai%2Fplatform", "{\"apiKey\":\"key\",\"baseUrl\":\"" + url
				+ "/v1\",\"chatModels\":\"gpt-p\",\"embeddingModels\":\"\"}", 204);
		send("PUT", "options/server/ai-model-routing", "{\"routing\":{\"rules\":[{\"modelName\":"
				+ "\"openai/platform/gpt-p\",\"preconditions\":[]}]}}", 204);
		send("POST", "review-agents", "{\"name\":\"Platform Agent\",\"description\":\"Finds bugs\",\"mainPrompt\":"
				+ "\"Review.\",\"reviewRules\":[],\"tools\":[],\"attachments\":[]}", 204);
		Matcher agent = Pattern.compile("\"id\":\"([^\"]+)\",\"name\":\"Platform Agent\"")
				.matcher(server.getAsAdmin("review-agents").body());
		assertTrue(agent.find());
		send("PUT", "review-agents/" + agent.group(1) + "/project-links", "[\"bb-ai\",\"gh-ai\"]", 204);
	}

	@AfterAll
	static void stopPlatform() {
		platform.stop(0);
	}

	/**
	 * By default, a Bitbucket connector posts the review as Code Insights report (summary and count of review
	 * comments) on the pull request's head, with the finding's annotation on its line of the diff.
	 */
	@Test
	void bitbucketServerReviewIsPostedAsCodeInsightsReport() throws Exception {
		completeReview("bb-ai", "SHOP/app", 7);
		assertTrue(WRITES.stream().anyMatch(write -> write.startsWith("PUT /rest/insights/1.0/projects/shop/repos/"
				+ "app/commits/h1/reports/") && write.contains("\"result\":\"FAIL\"") && write.contains(
						"One bug\\n\\n1 review comment (1 major, 0 minor).")), WRITES.toString());
		assertTrue(WRITES.stream().anyMatch(write -> write.startsWith("POST /rest/insights/1.0/projects/shop/repos/"
				+ "app/commits/h1/reports/") && write.contains("Division by zero") && write.contains("\"line\":3")),
				WRITES.toString());
	}

	/**
	 * Before a new review is posted, the previous one is cleaned up: its Code Insights report is deleted and its
	 * trigger marked outdated; on the pull-request comment channel, its comments are deleted and its trigger answered.
	 */
	@Test
	void bitbucketServerReviewReplacesPreviousReview() throws Exception {
		completeReview("bb-ai", "SHOP/app", 7);
		completeReview("bb-ai", "SHOP/app", 8);
		assertTrue(WRITES.stream().anyMatch(write -> write.matches("DELETE /rest/insights/1.0/projects/shop/repos/"
				+ "app/commits/h1/reports/\\S+ ")), WRITES.toString());
		assertTrue(WRITES.stream().anyMatch(write -> write.matches("PUT \\S+/comments/7/\\S+/ballot_box_with_check .*")),
				WRITES.toString());
		createProject("bb-ai-c", "Bitbucket Data Center (On-Premise)", "\"Account\":\"bb-ai-account\",\"Repository Path\":"
				+ "\"SHOP/web\",\"Add Detailed Line Comments For Findings and Test Gaps as Code Insights Report\":\"false\","
				+ "\"Add Detailed Line Comments For Findings and Test Gaps as Pull Request Comments\":\"true\"");
		completeReview("bb-ai-c", "SHOP/web", 7);
		completeReview("bb-ai-c", "SHOP/web", 8);
		assertTrue(WRITES.contains("DELETE /rest/api/1.0/projects/shop/repos/web/pull-requests/1/comments/21 "),
				WRITES.toString());
		assertTrue(WRITES.stream().anyMatch(write -> write.contains("is outdated")
				&& write.contains("\"parent\":{\"id\":7}")), WRITES.toString());
	}

	/** A GitHub connector (through a GitHub App) posts the review as check run with the finding's annotation. */
	@Test
	void gitHubReviewIsPostedAsCheckRun() throws Exception {
		completeReview("gh-ai", "octo/calc", 7);
		assertTrue(WRITES.stream().anyMatch(write -> write.startsWith("POST /api/v3/repos/octo/calc/check-runs ")
				&& write.contains("\"head_sha\":\"h1\"") && write.contains("\"conclusion\":\"action_required\"")
				&& write.contains("Division by zero")), WRITES.toString());
		assertTrue(WRITES.stream().anyMatch(write -> write.startsWith(
				"POST /api/v3/repos/octo/calc/issues/comments/7/reactions ")), WRITES.toString());
	}

	/** The pull request author's "/melnevo review" comment (pr:comment:added) is acknowledged and runs the review. */
	@Test
	void bitbucketServerReviewCommentStartsTheReview() throws Exception {
		String repository = "{\"slug\":\"app\",\"project\":{\"key\":\"SHOP\"},\"links\":{\"clone\":[{\"name\":"
				+ "\"http\",\"href\":\"" + cloneUrl + "\"}]}}";
		hook("bitbucket-server/web-hook", "{\"actor\":{\"name\":\"ann\",\"slug\":\"ann\"},\"comment\":{\"id\":9,"
				+ "\"text\":\"/melnevo review\"},\"pullRequest\":{\"id\":1,\"state\":\"OPEN\",\"author\":{\"user\":{"
				+ "\"name\":\"ann\"}},\"toRef\":{\"repository\":" + repository + "}}}", "X-Event-Key",
				"pr:comment:added", "X-Request-Id", "c9");
		assertTrue(WRITES.stream().anyMatch(write -> write.matches("PUT \\S+/comments/9/\\S+/eyes .*")),
				WRITES.toString());
		// the job runs; the pull request was never analysed, so it fails and swaps the reaction
		ServerJobs.run(null, AiMergeRequestReviewTrigger.class);
		assertTrue(WRITES.stream().anyMatch(write -> write.matches("PUT \\S+/comments/9/\\S+/x .*")),
				WRITES.toString());
	}

	/** The pull request author's "/melnevo review" comment (issue_comment) is acknowledged and runs the review. */
	@Test
	void gitHubReviewCommentStartsTheReview() throws Exception {
		hook("github/web-hook", "{\"action\":\"created\",\"issue\":{\"number\":1,\"state\":\"open\",\"user\":{"
				+ "\"id\":3,\"login\":\"ann\"},\"pull_request\":{\"url\":\"u\"}},\"comment\":{\"id\":9,\"body\":"
				+ "\"/melnevo review\",\"user\":{\"id\":3,\"login\":\"ann\"}},\"repository\":{\"full_name\":"
				+ "\"octo/calc\",\"clone_url\":\"" + cloneUrl + "\",\"html_url\":\"https://github.example.com/octo/"
				+ "calc\"}}", "X-GitHub-Event", "issue_comment", "X-GitHub-Hook-Installation-Target-ID", "18");
		assertTrue(WRITES.stream().anyMatch(write -> write.startsWith(
				"POST /api/v3/repos/octo/calc/issues/comments/9/reactions ") && write.contains("eyes")),
				WRITES.toString());
		// the job runs; the pull request was never analysed, so it concludes the check run with the failure
		ServerJobs.run(null, AiMergeRequestReviewTrigger.class);
		assertTrue(WRITES.stream().anyMatch(write -> write.startsWith("PATCH /api/v3/repos/octo/calc/check-runs/5 ")
				&& write.contains("Merge request delta is not available")), WRITES.toString());
	}

	/** Creates the project with the connector (agentic reviews enabled) through the API. */
	private static void createProject(String name, String connectorType, String options) throws Exception {
		post("projects", "{\"name\":\"" + name + "\",\"publicIds\":[\"" + name + "\"],\"codeScopes\":[{\"name\":"
				+ "\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":\"" + connectorType
				+ "\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector Identifier\":"
				+ "\"" + name + "\"," + options + ",\"Included file names\":\"**.java\",\"Default branch name\":\"main\","
				+ "\"Enable Agentic Reviews for merge requests\":\"true\"}}]}", 201);
	}

	private static void registerGitHubApp(String id, String serverUrl, String privateKey) throws Exception {
		GitHubApplicationDescription app = new GitHubApplicationDescription();
		app.appId = id;
		app.serverUrl = serverUrl;
		app.privateKey = privateKey;
		app.skipCollaboratorCheck = true;
		server.container.runOp(() -> ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY,
				"auth.github.application", id, app,
				server.container.select(IndexLayer.class).get().openGlobalIndex(ServerOptionIndex.class)));
	}

	/**
	 * Completes a review of pull request 1 (head "h1", triggered by the given comment) with one finding on line 3 of
	 * Calc.java, as the review job does; the platform's writes of the completion are in {@link #WRITES}.
	 */
	private static void completeReview(String name, String repositoryPath, long trigger) throws Exception {
		MergeRequestIdentifier mergeRequest = new MergeRequestIdentifier(repositoryPath, 1);
		AiReviewResponse response = new AiReviewResponse("r1", List.of(new AiReviewFinding("f1", "Division by zero",
				"Calc.java", 3, 3, EAiReviewFindingSeverity.MAJOR, List.of("Agent"))), "One bug");
		WRITES.clear();
		server.container.runOp(() -> {
			IndexLayer indexLayer = server.container.select(IndexLayer.class).get();
			InternalProjectId projectId = indexLayer.resolveProject(PublicProjectId.of(name)).getInternalId();
			AiReviewCompletionOrchestrator orchestrator = AiReviewCompletionOrchestrator.forJob(indexLayer, projectId,
					new AiReviewJobRun("ann", null, 1, "review", mergeRequest.toString(), List.of("a"),
							AiReviewJobRun.CcpTriggerContext.forNewTrigger(trigger, null, "ann"))).orElseThrow();
			List<AiMergeRequestReviewEntry> previous = orchestrator.loadPreviousEntries();
			orchestrator.completeAfterReview(MergeRequestAiReviewService.attachTriggerArtifacts(indexLayer, projectId,
					mergeRequest, new AiMergeRequestReviewEntry(response, trigger, trigger, "h1", "ann", List.of(),
							List.of(), List.of()), trigger, 0), previous);
		});
	}

	/** Sends the platform's webhook; the platform's writes it causes are in {@link #WRITES}. */
	private static void hook(String path, String json, String... headers) throws Exception {
		WRITES.clear();
		HttpRequest.Builder request = server.request(path).header("Content-Type", "application/json");
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		HttpResponse<String> response = server.send(request.POST(HttpRequest.BodyPublishers.ofString(json)), null);
		assertEquals(200, response.statusCode(), response.body());
	}

	private static void post(String path, String json, int expectedStatus) throws Exception {
		send("POST", path, json, expectedStatus);
	}

	private static void send(String method, String path, String json, int expectedStatus) throws Exception {
		HttpResponse<String> response = server.send(server.request(path).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
		assertEquals(expectedStatus, response.statusCode(), path + ": " + response.body());
	}
}
