/*
 * Tests AI merge request review on one project that is prepared once for all tests. Setup builds a
 * Git repository with a feature branch and analyses it as an artificial merge request. It then
 * commits a division by zero to the branch, points an OpenAI engine at the local model server,
 * routes tasks to models and links a Review Agent to the project. The tests share the state in the
 * static fields: runReview starts the review job only on its first call, so each test reads the
 * same single review. They check routing, the prompt the model received, token counts, usage and
 * review statistics, ratings, cleanup and benchmark data.
 */
package com.melnevo.service.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.PublicProjectId;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewCleanupTrigger;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewIndex;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;
import com.melnevo.ui.ServerWorker;

import local.ai.LocalModelServer;

/**
 * AI features on an analysed artificial merge request: an OpenAI provider whose base URL points at a local stand-in of
 * the chat completion API, the model routing that selects it for reviews, the agentic review of the merge request by a
 * linked Review Agent, the AI usage and review statistics and benchmark it leaves, comment ratings and the cleanup of
 * old reviews.
 */
class AiMergeRequestReviewTest {

	private static final String PROJECT = "projects/ai-review/";

	private static final String ANSWER = "{\"findings\":[{\"description\":\"Division by zero\",\"filePath\":"
			+ "\"src/Calc.java\",\"startLine\":3,\"endLine\":3,\"severity\":\"MAJOR\"}],\"summaryComment\":\"One bug\"}";

	private static RunningServer server;

	private static LocalModelServer standIn;

	/**
	 * The merge request's idWithRepository as the server lists it. It contains "/", so query
	 * parameters encode it as %2F.
	 */
	private static String mergeRequest;

	private static String agentId;

	private static String jobId;

	@BeforeAll
	static void analyseMergeRequestAndConfigureModel() throws Exception {
		server = RunningServer.get();
		// Port 0 and a file holding ANSWER, which the model server returns as its reply.
		standIn = LocalModelServer.start(0, Files.writeString(Files.createTempFile("ai-review", ".txt"), ANSWER));
		Path account = Files.createTempDirectory("ai-review-git");
		// The repository sits at team/repo under the credentials' URI, which matches the
		// connector's "Repository Path".
		Path directory = Files.createDirectories(account.resolve("team/repo"));
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			write(directory, "src/A.java", "public class A {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("base").call();
			// The feature branch starts one commit ahead of master, so the merge request exists
			// before the bug is added.
			git.checkout().setCreateBranch(true).setName("feature").call();
			write(directory, "src/B.java", "public class B {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("base of feature").call();
			git.checkout().setName("master").call();
		}
		send("PUT", "options/server/git.clone.directory",
				"{\"cloneDirectory\":\"" + Files.createTempDirectory("ai-review-clones") + "\"}", 204);
		send("POST", "external-credentials", "{\"credentialsName\":\"ai-review-git\",\"uri\":\"" + account.toUri()
				+ "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}", 204);
		send("POST", "projects", "{\"name\":\"AI Review\",\"publicIds\":[\"ai-review\"],\"codeScopes\":"
				+ "[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":"
				+ "\"Artificial Merge Request Connector\",\"connectorIdentifierOptionName\":\"Connector Identifier\","
				+ "\"options\":{\"Connector Identifier\":\"repo\",\"Account\":\"ai-review-git\",\"Repository Path\":"
				+ "\"team/repo\",\"Included file names\":\"**.java\",\"Default branch name\":\"master\","
				+ "\"Branches for artificial merge requests\":\"feature -> master\"}}]}", 201);
		// First analysis: it creates the artificial merge request for "feature -> master".
		ServerWorker.runJobs("ai-review", 1000);
		// a bug pushed to the feature branch, for the review
		try (Git git = Git.open(directory.toFile())) {
			git.checkout().setName("feature").call();
			// The bug that the review must see in the diff sent to the model.
			write(directory, "src/Calc.java", "public class Calc {\n\tint half(int x) {\n\t\treturn x / 0;\n\t}\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("calc").call();
			git.checkout().setName("master").call();
		}
		// The post-commit hook makes the server take in the new feature commit before the second
		// analysis.
		send("POST", "post-commit-hook?repository=" + directory.toUri(), "", 204);
		ServerWorker.runJobs("ai-review", 1000);
		// Takes the first merge request in the project's list, which is the only one this project
		// has.
		mergeRequest = find("\"idWithRepository\":\"([^\"]+)\"", server.getAsAdmin(PROJECT + "merge-requests").body());

		// %2F encodes the slash in the engine name openai/local. The base URL sends chat
		// completion calls to the local model server.
		send("PUT", "options/server/ai-engine.openai%2Flocal", "{\"apiKey\":\"key\",\"baseUrl\":\"" + standIn.getUrl()
				+ "/v1\",\"chatModels\":\"gpt-test\",\"embeddingModels\":\"\"}", 204);
		// The routing test below expects FIX_FINDING tasks to get no model even though the second
		// rule, which has no preconditions, also matches them. So the first matching rule wins,
		// and reviews fall to the second rule.
		send("PUT", "options/server/ai-model-routing", "{\"routing\":{\"rules\":[{\"modelName\":\"<no model>\","
				+ "\"preconditions\":[{\"attribute\":\"TASK\",\"operation\":\"EQUALS\",\"value\":\"FIX_FINDING\"}]},"
				+ "{\"modelName\":\"openai/local/gpt-test\",\"preconditions\":[]}]}}", 204);
		send("POST", "review-agents", "{\"name\":\"AI Review Agent\",\"description\":\"Finds bugs\",\"mainPrompt\":"
				+ "\"Review the change for bugs.\",\"reviewRules\":[],\"tools\":[],\"attachments\":[]}", 204);
		// Reads the agent's id from the list, since the creation response is 204 with no body.
		agentId = find("\"id\":\"([^\"]+)\",\"name\":\"AI Review Agent\"", server.getAsAdmin("review-agents").body());
		send("PUT", "review-agents/" + agentId + "/project-links", "[\"ai-review\"]", 204);
	}

	@AfterAll
	static void stopStandIn() {
		standIn.close();
	}

	/** Reviews are routed to the configured model; finding fixes are routed to no model. */
	@Test
	void modelRoutingSelectsTheLocalModelForReviewsOnly() throws Exception {
		assertTrue(server.getAsAdmin("review-agents/model-configured").body().contains("\"configured\":true"));
		HttpResponse<String> review = server.getAsAdmin(PROJECT + "ai/merge-request/review/model-configured");
		assertTrue(review.body().contains("\"configured\":true"), review.body());
		HttpResponse<String> fix = server.getAsAdmin(PROJECT + "ai/findings/resolution/model-configured");
		assertTrue(fix.body().contains("\"configured\":false"), fix.body());
	}

	/** The model names of the configured engines are offered for the routing settings. */
	@Test
	void modelNamesListTheConfiguredChatModel() throws Exception {
		HttpResponse<String> names = server.getAsAdmin("ai/model-names");
		assertEquals(200, names.statusCode(), names.body());
		assertTrue(names.body().contains("\"openai/local/gpt-test\""), names.body());
	}

	/** The review job sends the merge request's diff to the model and stores the model's review. */
	@Test
	void reviewJobAsksTheModelAndStoresItsReview() throws Exception {
		String job = runReview();
		HttpResponse<String> status = server.getAsAdmin(PROJECT + "ai/merge-request/review/jobs/" + job);
		// At least one request to the model must include the file name and the buggy expression,
		// which shows that the diff was sent.
		assertTrue(standIn.getRequests().stream().anyMatch(request -> request.body().contains("Calc.java")
				&& request.body().contains("x / 0")), status.body() + standIn.getRequests());
		assertTrue(status.body().contains("\"DONE\""), status.body());
		HttpResponse<String> review = server
				.getAsAdmin(PROJECT + "ai/merge-request/review?merge-request-id=" + mergeRequest.replace("/", "%2F"));
		assertTrue(review.body().contains("Division by zero"), review.body());
	}

	/**
	 * Each step of the read-back review carries the input and output tokens that the model counted for its call (one
	 * token per four characters of the messages and of the answer).
	 */
	@Test
	void reviewStepsCarryTheTokensTheModelCounted() throws Exception {
		runReview();
		// One tokenUsage match per review step, in the order the steps appear in the review.
		Matcher steps = Pattern.compile("\"tokenUsage\":\\{\"inputTokens\":(\\d+),\"outputTokens\":(\\d+),")
				.matcher(server.getAsAdmin(PROJECT + "ai/merge-request/review?merge-request-id="
						+ mergeRequest.replace("/", "%2F")).body());
		List<String> counted = new ArrayList<>();
		for (LocalModelServer.Request request : standIn.getRequests()) {
			int characters = 0;
			// Sums the characters of every message content in the request sent to the model.
			for (JsonNode message : new ObjectMapper().readTree(request.body()).path("messages")) {
				characters += message.path("content").asText().length();
			}
			// (n + 3) / 4 rounds up n / 4: for example, 10 characters give 13 / 4 = 3 tokens.
			// Every answer is ANSWER, so the output count is the same for each request.
			counted.add((characters + 3) / 4 + "/" + (ANSWER.length() + 3) / 4);
		}
		// Needs exactly one step per model request, in the same order.
		assertEquals(counted, steps.results().map(step -> step.group(1) + "/" + step.group(2)).toList());
	}

	/** The tokens of the review are reported for the project and model. */
	@Test
	void usageStatisticsReportTheReviewTokens() throws Exception {
		runReview();
		long now = System.currentTimeMillis();
		HttpResponse<String> usage = server
				.getAsAdmin("ai/usage/chart-data?start=" + (now - 86_400_000L) + "&end=" + now + "&group-by=MODEL");
		assertEquals(200, usage.statusCode(), usage.body());
		assertTrue(usage.body().contains("openai/local/gpt-test") && usage.body().contains("ai-review"), usage.body());
	}

	/** A rating of a review comment is stored for the user and counted in the review statistics. */
	@Test
	void ratedReviewCommentCountsInTheReviewStatistics() throws Exception {
		runReview();
		String id = mergeRequest.replace("/", "%2F");
		String review = server.getAsAdmin(PROJECT + "ai/merge-request/review?merge-request-id=" + id).body();
		// Takes the first review id and the first finding id in the response, both from the single
		// review.
		String reviewId = find("\"aiResponse\":\\{\"id\":\"([^\"]+)\"", review);
		String commentId = find("\"findings\":\\[\\{\"id\":\"([^\"]+)\"", review);
		send("PUT", PROJECT + "ai/merge-request/review/" + reviewId + "/comments/" + commentId
				+ "/rating?merge-request-id=" + id, "{\"rating\":\"POSITIVE\"}", 204);
		assertEquals("{\"" + commentId + "\":\"POSITIVE\"}",
				server.getAsAdmin(PROJECT + "ai/merge-request/review/" + reviewId + "/ratings").body());
		long now = System.currentTimeMillis();
		HttpResponse<String> statistics = server.getAsAdmin("ai/statistics/mr-review/chart-data?start="
				+ (now - 86_400_000L) + "&end=" + now + "&project=ai-review");
		// reviewCount 1 holds only because runReview starts one review for the whole class.
		assertTrue(statistics.body().contains("\"reviewCount\":1,\"findingCounts\":{\"positive\":1,"),
				statistics.body());
	}

	/** The cleanup service's job removes reviews older than 90 days and keeps the recent one. */
	@Test
	void cleanupRemovesOnlyReviewsOlderThanNinetyDays() throws Exception {
		runReview();
		// 91 days ago, one day past the 90-day limit.
		long old = System.currentTimeMillis() - Duration.ofDays(91).toMillis();
		server.container.runOp(() -> {
			IndexLayer indexLayer = server.container.select(IndexLayer.class).get();
			// Writes an expired review straight into the project's review index. The
			// MergeRequestIdentifier("team/repo", 0) must name the tested merge request, because
			// the history check below reads that merge request.
			indexLayer.openNonHistorizedProjectIndex(AiMergeRequestReviewIndex.class,
					indexLayer.resolveProject(PublicProjectId.of("ai-review"))).addReview(
							new MergeRequestIdentifier("team/repo", 0), new AiMergeRequestReviewEntry(
									new AiReviewResponse("expired", List.of(), "old"), old, old, "head", "admin",
									List.of(), List.of(), List.of()));
		});
		String history = PROJECT + "ai/merge-request/review/history?merge-request-id=" + mergeRequest.replace("/", "%2F");
		assertTrue(server.getAsAdmin(history).body().contains("\"timestamp\":" + old));
		// The POST to agentic-review-cleanup must return 204 before the job is run directly.
		send("POST", "agentic-review-cleanup", "", 204);
		ServerJobs.run(null, AiMergeRequestReviewCleanupTrigger.class);
		// The history becomes empty, while the current review is still found.
		assertEquals("[]", server.getAsAdmin(history).body());
		assertTrue(server.getAsAdmin(PROJECT + "ai/merge-request/review?merge-request-id="
				+ mergeRequest.replace("/", "%2F")).body().contains("Division by zero"));
	}

	/** The benchmark overview and a shared-runs comparison count the review of the agent and model. */
	@Test
	void benchmarkOverviewAndComparisonCountTheReview() throws Exception {
		runReview();
		long start = System.currentTimeMillis() - 86_400_000L;
		// The window runs from one day ago to one day ahead, so the current review's time falls
		// inside it.
		long end = start + 2 * 86_400_000L;
		HttpResponse<String> overview = server.getAsAdmin("ai/benchmark/mr-review/overview?start=" + start + "&end="
				+ end + "&project=ai-review");
		assertTrue(overview.body().contains("\"agentId\":\"" + agentId + "\",\"agentName\":\"AI Review Agent\","
				+ "\"modelName\":\"openai/local/gpt-test\",\"runCount\":1,\"failureCount\":0"), overview.body());
		HttpResponse<String> comparison = send("POST", "ai/benchmark/mr-review/comparison", "{\"start\":" + start
				+ ",\"end\":" + end + ",\"projects\":[\"ai-review\"],\"mode\":\"SHARED_RUNS\",\"groups\":[[{"
				+ "\"agentId\":\"" + agentId + "\",\"modelName\":\"openai/local/gpt-test\"}]]}", 200);
		assertTrue(comparison.body().contains("\"sharedRunCount\":1,") && comparison.body().contains(
				"\"groups\":[{\"runCount\":1,"), comparison.body());
	}

	/** Starts the review of the merge request once and runs its job. */
	private static synchronized String runReview() throws Exception {
		// synchronized and the null check make sure the review is requested and run only once,
		// whatever order the tests run in.
		if (jobId == null) {
			// The response body is the job id as a JSON string, so the quotes are removed.
			jobId = send("POST", PROJECT + "ai/merge-request/review/jobs", "{\"mergeRequestId\":\"" + mergeRequest
					+ "\",\"agentIds\":[\"" + agentId + "\"]}", 200).body().replace("\"", "");
			ServerJobs.run(null, AiMergeRequestReviewTrigger.class);
		}
		return jobId;
	}

	/**
	 * Returns group 1 of the first match and fails the test when there is no match.
	 */
	private static String find(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(matcher.find(), text);
		return matcher.group(1);
	}

	private static void write(Path directory, String path, String content) throws Exception {
		Path file = directory.resolve(path);
		// Creates the parent directories first, so that nested paths such as src/ can be written.
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
	}

	/**
	 * Sends JSON with the given method as admin and checks the status, putting the path and body
	 * in the failure message.
	 */
	private static HttpResponse<String> send(String method, String path, String json, int expectedStatus)
			throws Exception {
		HttpResponse<String> response = server.send(server.request(path).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
		assertEquals(expectedStatus, response.statusCode(), path + ": " + response.body());
		return response;
	}
}
