/*
 * Checks reviews started by merge request comments, end to end, against the running server, a
 * local GitLab server and a local model server. setUp builds a git repository with a main and a
 * feature branch, registers it through a GitLab connector, delivers push and merge request hooks,
 * routes AI requests to the model server and links a review agent to the project. The three tests
 * must run in their @Order sequence because they share static state: the project JSON fragment,
 * the merge request iid and the first trigger's note id. Each later test also counts the
 * discussions that the earlier ones left on the same merge request.
 */
package com.melnevo.service.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.PublicProjectId;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.ai.merge_request.AiReviewJobsIndex;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.utils.AsyncServiceJobRun.EJobStatus;
import com.melnevo.service.ai.ccp.MergeRequestAiReviewService;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;
import com.melnevo.ui.ServerWorker;

import local.ai.LocalModelServer;
import local.gitlab.LocalGitLabServer;

/**
 * Agentic reviews of a GitLab project's merge request, started by a "/melnevo review" comment: the review job asks the
 * stand-in model, stores its review and posts it back to the merge request on the GitLab stand-in; a stored review is
 * also sent to GitLab on request.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CcpTriggeredReviewTest {

	private static RunningServer server;

	private static LocalGitLabServer gitlab;

	private static LocalModelServer model;

	/**
	 * Not a project name but a JSON member, "project":{...}, spliced into the body of every merge
	 * request and note hook.
	 */
	private static String project;

	/**
	 * Internal id of the merge request opened in setUp; every comment, hook and discussion query
	 * of the tests addresses it.
	 */
	private static int iid;

	/** The id of the note that triggered the first review. */
	private static long firstTrigger;

	/** Creates the project on GitLab's repository, opens the merge request and sets up the model and a Review Agent. */
	@BeforeAll
	static void setUp() throws Exception {
		server = RunningServer.get();
		Path directory = Files.createTempDirectory("ccp-repo");
		// main gets only A.java, and feature is branched at that same commit, so the later review
		// diff holds just the Calc.java commit.
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			Files.writeString(directory.resolve("A.java"), "public class A {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("base").call();
			git.branchCreate().setName("feature").call();
		}
		// Serves the repository under the path ccp/app with the token that the external
		// credentials below pass as password.
		gitlab = LocalGitLabServer.start(0, "token", Map.of("ccp/app", directory));
		model = LocalModelServer.start(0, Files.writeString(Files.createTempFile("ccp", ".txt"),
				"{\"findings\":[{\"description\":\"Division by zero\",\"filePath\":\"Calc.java\",\"startLine\":3,"
						+ "\"endLine\":3,\"severity\":\"MAJOR\"}],\"summaryComment\":\"One bug\"}"));
		// The clone directory is set before the project and its connector exist.
		send("PUT", "options/server/git.clone.directory",
				"{\"cloneDirectory\":\"" + Files.createTempDirectory("ccp-clones") + "\"}", 204);
		// The connector refers to these credentials by their name through its "Account" option.
		send("POST", "external-credentials", "{\"credentialsName\":\"ccp-gitlab\",\"uri\":\"" + gitlab.getUrl()
				+ "\",\"username\":\"bot\",\"password\":\"token\",\"connectorTypeInfo\":{\"connectorType\":"
				+ "\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GITLAB\"}}", 204);
		send("POST", "projects", "{\"name\":\"CCP\",\"publicIds\":[\"ccp\"],\"codeScopes\":[{\"name\":\"Default\","
				+ "\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":\"GitLab\",\"connectorIdentifierOptionName\":"
				+ "\"Connector Identifier\",\"options\":{\"Connector Identifier\":\"gitlab\",\"Account\":\"ccp-gitlab\","
				+ "\"Repository Path\":\"ccp/app\",\"Included file names\":\"**.java\",\"Default branch name\":\"main\","
				+ "\"Enable branch analysis\":\"true\",\"Enable Agentic Reviews for merge requests\":\"true\","
				+ "\"Enable Detailed Line Comments for Findings\":\"false\"}}]}", 201);
		// Runs the jobs queued for project "ccp" so main is processed before the feature commit is
		// added.
		ServerWorker.runJobs("ccp", 500);
		// a bug pushed to the feature branch, for the review
		try (Git git = Git.open(directory.toFile())) {
			git.checkout().setName("feature").call();
			Files.writeString(directory.resolve("Calc.java"), "public class Calc {\n\tint h(int x) {\n\t\treturn x / 0;\n\t}\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("calc").call();
			// Switches back to main so the repository's checked-out branch is main again after the
			// commit.
			git.checkout().setName("main").call();
		}
		iid = gitlab.openMergeRequest("ccp/app", "feature", "main", "Calc");
		// git_http_url is the repository's file URI, the same URL the push hook announces.
		project = "\"project\":{\"id\":1,\"path_with_namespace\":\"ccp/app\",\"git_http_url\":\""
				+ directory.toUri() + "\"}";
		hook("Push Hook", "{\"repository\":{\"git_http_url\":\"" + directory.toUri() + "\"}}");
		hook("Merge Request Hook", "{\"object_kind\":\"merge_request\"," + project + ",\"object_attributes\":{"
				+ "\"iid\":" + iid + ",\"action\":\"open\",\"source_project_id\":1,\"target_project_id\":1}}");
		// Processes the work that the push and merge request hooks queued.
		ServerWorker.runJobs("ccp", 500);
		// The engine id "openai/ccp" is URL-encoded in the path; the routing rule's model name
		// joins this id with the chat model name "gpt-ccp", and its preconditions are empty.
		send("PUT", "options/server/ai-engine.openai%2Fccp", "{\"apiKey\":\"key\",\"baseUrl\":\"" + model.getUrl()
				+ "/v1\",\"chatModels\":\"gpt-ccp\",\"embeddingModels\":\"\"}", 204);
		send("PUT", "options/server/ai-model-routing", "{\"routing\":{\"rules\":[{\"modelName\":"
				+ "\"openai/ccp/gpt-ccp\",\"preconditions\":[]}]}}", 204);
		send("POST", "review-agents", "{\"name\":\"CCP Agent\",\"description\":\"Finds bugs\",\"mainPrompt\":"
				+ "\"Review the change.\",\"reviewRules\":[],\"tools\":[],\"attachments\":[]}", 204);
		// The POST answers 204 with no body, so the agent's id is read from the listing; the
		// pattern expects "id" directly before "name" in each JSON object.
		Matcher agent = Pattern.compile("\"id\":\"([^\"]+)\",\"name\":\"CCP Agent\"")
				.matcher(server.getAsAdmin("review-agents").body());
		assertTrue(agent.find());
		// Links the agent to the project by its public id "ccp".
		send("PUT", "review-agents/" + agent.group(1) + "/project-links", "[\"ccp\"]", 204);
	}

	@AfterAll
	static void stop() {
		// Only the two local servers are closed; the shared RunningServer stays up.
		gitlab.close();
		model.close();
	}

	/** The review job answers the trigger comment with the review: inline finding, summary reply, success emoji. */
	@Test
	@Order(1)
	void reviewJobPostsTheModelsFindingToTheMergeRequest() throws Exception {
		// The new note's id and discussion_id make up the trigger context passed on to the
		// scheduler.
		Map<String, Object> trigger = gitlab.comment("ccp/app", iid, "alice", "/melnevo review");
		AtomicReference<Object> outcome = new AtomicReference<>();
		// Schedules the review directly inside a container operation instead of through a note
		// hook; the outcome leaves the lambda through the AtomicReference.
		server.container.runOp(() -> {
			IndexLayer indexLayer = server.container.select(IndexLayer.class).get();
			outcome.set(server.container.select(MergeRequestAiReviewService.class).get().scheduleCcpTriggeredReview(
					indexLayer, indexLayer.resolveProject(PublicProjectId.of("ccp")).getInternalId(),
					new MergeRequestIdentifier("ccp/app", iid), "gitlab", AiReviewJobRun.CcpTriggerContext
							.forNewTrigger((Long) trigger.get("id"), (String) trigger.get("discussion_id"), "alice")));
		});
		// The cast throws ClassCastException if the service answered anything other than
		// Scheduled, which fails the test.
		String job = ((MergeRequestAiReviewService.AiReviewSchedulingOutcome.Scheduled) outcome.get()).jobId();
		// Runs the review trigger jobs right away, so the review is finished before the
		// assertions.
		ServerJobs.run(null, AiMergeRequestReviewTrigger.class);
		// the review ran on the merge request's diff
		assertTrue(model.getRequests().stream().anyMatch(request -> request.body().contains("x / 0")),
				model.getRequests().toString());
		// The merge request id ccp/app/<iid> is URL-encoded in the query.
		HttpResponse<String> review = server.getAsAdmin("projects/ccp/ai/merge-request/review?merge-request-id="
				+ "ccp%2Fapp%2F" + iid);
		assertTrue(review.body().contains("Division by zero"), review.body());
		// Reuses the same reference to read the scheduled job's status from the project's
		// AiReviewJobsIndex.
		server.container.runOp(() -> {
			IndexLayer indexLayer = server.container.select(IndexLayer.class).get();
			outcome.set(indexLayer.openProjectStorageSystem(indexLayer.resolveProject(PublicProjectId.of("ccp"))
					.getInternalId()).openProjectIndex(AiReviewJobsIndex.class, null).getJob(job).getStatus());
		});
		assertEquals(EJobStatus.DONE, outcome.get());
		List<Map<String, Object>> discussions = gitlab.getDiscussions("ccp/app", iid);
		assertEquals(2, discussions.size(), discussions.toString());
		assertTrue(discussions.get(0).toString().contains("One bug"), discussions.toString());
		assertTrue(discussions.get(1).toString().matches("(?s).*Division by zero.*new_line=3.*new_path=Calc.java.*"),
				discussions.toString());
		assertEquals(List.of("white_check_mark"), gitlab.getAwardEmojiNames((Long) trigger.get("id")));
		// Kept for the next test, which expects this note to be marked once a newer review
		// replaces it.
		firstTrigger = (Long) trigger.get("id");
	}

	/**
	 * A "/melnevo review" comment of the merge request's author (not another user's) is acknowledged once and schedules
	 * the review; the job replaces the previous review's comments and marks its trigger outdated.
	 */
	@Test
	@Order(2)
	void reviewCommentStartsTheReview() throws Exception {
		Map<String, Object> other = gitlab.comment("ccp/app", iid, "bob", "/melnevo review");
		// noteHook fixes author_id at 2, so user 3's command is not the author's and gets no
		// emoji.
		noteHook(3, "bob", other);
		assertEquals(List.of(), gitlab.getAwardEmojiNames((Long) other.get("id")));
		// Differs in case and has trailing text, yet it is still accepted as the command.
		Map<String, Object> trigger = gitlab.comment("ccp/app", iid, "alice", "/Melnevo review please");
		noteHook(2, "alice", trigger);
		// GitLab may deliver a hook twice: the refused second "eyes" award is no error
		noteHook(2, "alice", trigger);
		assertEquals(List.of("eyes"), gitlab.getAwardEmojiNames((Long) trigger.get("id")));
		// After the job, "eyes" is replaced by the success emoji, and the first trigger is marked
		// with ballot_box_with_check.
		ServerJobs.run(null, AiMergeRequestReviewTrigger.class);
		assertEquals(List.of("white_check_mark"), gitlab.getAwardEmojiNames((Long) trigger.get("id")));
		assertEquals(List.of("ballot_box_with_check"), gitlab.getAwardEmojiNames(firstTrigger));
		List<Map<String, Object>> discussions = gitlab.getDiscussions("ccp/app", iid);
		// Two discussions from the first review plus two new ones; the earlier summary at index 0
		// now reads as outdated, and the new summary is at index 2.
		assertEquals(4, discussions.size(), discussions.toString());
		assertTrue(discussions.get(0).toString().contains("is outdated"), discussions.toString());
		assertTrue(discussions.get(2).toString().contains("One bug"), discussions.toString());
	}

	/** The stored review, sent to GitLab on request, is posted as a new inline discussion and a summary discussion. */
	@Test
	@Order(3)
	void storedReviewIsSentToGitLab() throws Exception {
		// The stored review's startTimestamp serves as its key in the send-to-ccp path.
		Matcher timestamp = Pattern.compile("\"startTimestamp\":(\\d+)").matcher(server.getAsAdmin(
				"projects/ccp/ai/merge-request/review?merge-request-id=ccp%2Fapp%2F" + iid).body());
		assertTrue(timestamp.find());
		String sent = send("POST", "projects/ccp/ai/merge-request/review/" + timestamp.group(1)
				+ "/send-to-ccp?merge-request-id=ccp%2Fapp%2F" + iid, "", 200);
		List<Map<String, Object>> discussions = gitlab.getDiscussions("ccp/app", iid);
		// Four discussions from before plus two: this time the inline finding comes at index 4,
		// before the summary at index 5.
		assertEquals(6, discussions.size(), discussions.toString());
		assertTrue(discussions.get(4).toString().contains("Division by zero"), discussions.toString());
		assertTrue(discussions.get(5).toString().contains("One bug"), discussions.toString());
		// The body must begin with a summaryNoteId whose first digit is not zero.
		assertTrue(sent.matches("\\{\"summaryNoteId\":[1-9].*"), sent);
	}

	/** Announces the user's note on the merge request, whose author is the user with id 2. */
	private static void noteHook(int userId, String username, Map<String, Object> note) throws Exception {
		// The serialized note becomes object_attributes; with author_id fixed at 2, a userId of 2
		// marks the note as written by the merge request's author.
		hook("Note Hook", "{\"object_kind\":\"note\"," + project + ",\"user\":{\"id\":" + userId + ",\"username\":\""
				+ username + "\"},\"merge_request\":{\"iid\":" + iid + ",\"state\":\"opened\",\"author_id\":2},"
				+ "\"object_attributes\":" + new ObjectMapper().writeValueAsString(note) + "}");
	}

	/**
	 * Web hooks are posted without credentials (null) and must answer 200.
	 */
	private static void hook(String event, String json) throws Exception {
		HttpResponse<String> response = server.send(server.request("gitlab/web-hook").header("X-Gitlab-Event", event)
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)), null);
		assertEquals(200, response.statusCode(), response.body());
	}

	/**
	 * Sends with the admin key, asserts the expected status and returns the body for further
	 * checks.
	 */
	private static String send(String method, String path, String json, int expectedStatus) throws Exception {
		HttpResponse<String> response = server.send(server.request(path).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
		assertEquals(expectedStatus, response.statusCode(), path + ": " + response.body());
		return response.body();
	}
}
