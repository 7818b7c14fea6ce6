package com.melnevo.service.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.PublicProjectId;

import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.service.ai.ccp.MergeRequestAiReviewService;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;
import com.melnevo.ui.ServerWorker;

import local.ai.LocalModelServer;
import local.gitlab.LocalGitLabServer;

/**
 * A review of a GitLab project's merge request triggered by a "/melnevo review" comment: the service registers the
 * review job and schedules it; the job asks the stand-in model and stores its review.
 */
class CcpTriggeredReviewTest {

	private static RunningServer server;

	@Test
	void commentTriggeredReviewStoresTheModelsFinding() throws Exception {
		server = RunningServer.get();
		Path directory = Files.createTempDirectory("ccp-repo");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			Files.writeString(directory.resolve("A.java"), "public class A {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("base").call();
			git.branchCreate().setName("feature").call();
		}
		try (LocalGitLabServer gitlab = LocalGitLabServer.start(0, "token", Map.of("ccp/app", directory));
				LocalModelServer model = LocalModelServer.start(0, Files.writeString(Files.createTempFile("ccp", ".txt"),
						"{\"findings\":[{\"description\":\"Division by zero\",\"filePath\":\"Calc.java\",\"startLine\":3,"
								+ "\"endLine\":3,\"severity\":\"MAJOR\"}],\"summaryComment\":\"One bug\"}"))) {
			send("PUT", "options/server/git.clone.directory",
					"{\"cloneDirectory\":\"" + Files.createTempDirectory("ccp-clones") + "\"}", 204);
			send("POST", "external-credentials", "{\"credentialsName\":\"ccp-gitlab\",\"uri\":\"" + gitlab.getUrl()
					+ "\",\"username\":\"bot\",\"password\":\"token\",\"connectorTypeInfo\":{\"connectorType\":"
					+ "\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GITLAB\"}}", 204);
			send("POST", "projects", "{\"name\":\"CCP\",\"publicIds\":[\"ccp\"],\"codeScopes\":[{\"name\":\"Default\","
					+ "\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":\"GitLab\",\"connectorIdentifierOptionName\":"
					+ "\"Connector Identifier\",\"options\":{\"Connector Identifier\":\"gitlab\",\"Account\":\"ccp-gitlab\","
					+ "\"Repository Path\":\"ccp/app\",\"Included file names\":\"**.java\",\"Default branch name\":\"main\","
					+ "\"Enable branch analysis\":\"true\",\"Enable Agentic Reviews for merge requests\":\"true\"}}]}", 201);
			ServerWorker.runJobs("ccp", 500);
			// the merge request's delta is stored for commits analysed live, after the initial analysis
			try (Git git = Git.open(directory.toFile())) {
				git.checkout().setName("feature").call();
				Files.writeString(directory.resolve("Calc.java"), "public class Calc {\n\tint h(int x) {\n\t\treturn x / 0;\n\t}\n}\n");
				git.add().addFilepattern(".").call();
				git.commit().setMessage("calc").call();
				git.checkout().setName("main").call();
			}
			int iid = gitlab.openMergeRequest("ccp/app", "feature", "main", "Calc");
			String project = "\"project\":{\"id\":1,\"path_with_namespace\":\"ccp/app\",\"git_http_url\":\""
					+ directory.toUri() + "\"}";
			hook("Push Hook", "{\"repository\":{\"git_http_url\":\"" + directory.toUri() + "\"}}");
			hook("Merge Request Hook", "{\"object_kind\":\"merge_request\"," + project + ",\"object_attributes\":{"
					+ "\"iid\":" + iid + ",\"action\":\"open\",\"source_project_id\":1,\"target_project_id\":1}}");
			ServerWorker.runJobs("ccp", 500);
			send("PUT", "options/server/ai-engine.openai%2Fccp", "{\"apiKey\":\"key\",\"baseUrl\":\"" + model.getUrl()
					+ "/v1\",\"chatModels\":\"gpt-ccp\",\"embeddingModels\":\"\"}", 204);
			send("PUT", "options/server/ai-model-routing", "{\"routing\":{\"rules\":[{\"modelName\":"
					+ "\"openai/ccp/gpt-ccp\",\"preconditions\":[]}]}}", 204);
			send("POST", "review-agents", "{\"name\":\"CCP Agent\",\"description\":\"Finds bugs\",\"mainPrompt\":"
					+ "\"Review the change.\",\"reviewRules\":[],\"tools\":[],\"attachments\":[]}", 204);
			Matcher agent = Pattern.compile("\"id\":\"([^\"]+)\",\"name\":\"CCP Agent\"")
					.matcher(server.getAsAdmin("review-agents").body());
			assertTrue(agent.find());
			send("PUT", "review-agents/" + agent.group(1) + "/project-links", "[\"ccp\"]", 204);

			AtomicReference<Object> outcome = new AtomicReference<>();
			server.container.runOp(() -> {
				IndexLayer indexLayer = server.container.select(IndexLayer.class).get();
				outcome.set(server.container.select(MergeRequestAiReviewService.class).get().scheduleCcpTriggeredReview(
						indexLayer, indexLayer.resolveProject(PublicProjectId.of("ccp")).getInternalId(),
						new MergeRequestIdentifier("ccp/app", iid), "gitlab",
						AiReviewJobRun.CcpTriggerContext.forNewTrigger(7, "d1", "alice")));
			});
			String job = ((MergeRequestAiReviewService.AiReviewSchedulingOutcome.Scheduled) outcome.get()).jobId();
			ServerJobs.run(null, AiMergeRequestReviewTrigger.class);
			// the review ran on the merge request's diff; posting it back to GitLab needs API calls the stand-in lacks
			assertTrue(model.getRequests().stream().anyMatch(request -> request.body().contains("x / 0")),
					model.getRequests().toString());
			HttpResponse<String> review = server.getAsAdmin("projects/ccp/ai/merge-request/review?merge-request-id="
					+ "ccp%2Fapp%2F" + iid);
			assertTrue(review.body().contains("Division by zero"), review.body());
		}
	}

	private static void hook(String event, String json) throws Exception {
		HttpResponse<String> response = server.send(server.request("gitlab/web-hook").header("X-Gitlab-Event", event)
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)), null);
		assertEquals(200, response.statusCode(), response.body());
	}

	private static void send(String method, String path, String json, int expectedStatus) throws Exception {
		HttpResponse<String> response = server.send(server.request(path).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
		assertEquals(expectedStatus, response.statusCode(), path + ": " + response.body());
	}
}
