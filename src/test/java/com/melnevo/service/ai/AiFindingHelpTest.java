/*
 * Sets up, once for the class, a local Git repository holding one Java file, a project that
 * analyses it, and two model engines whose base URLs point at one local model server, then calls
 * the finding resolution and code summary endpoints. The model server answers from a directory
 * holding one text file per chat model name, so each routed task gets its own reply. Both tests
 * read the same request log of that server, so a path check only shows that some call reached it,
 * not which test made it.
 */
package com.melnevo.service.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import local.ai.LocalModelServer;

/**
 * AI help on an analysed Git project: finding resolutions routed to a Gemini provider and code summaries routed to an
 * Anthropic provider, both pointed at the model stand-in, which answers in each provider's own streaming format.
 */
class AiFindingHelpTest {

	/**
	 * Ends in a slash so endpoint paths append directly; ai-help is the public id given to the
	 * project created in setup.
	 */
	private static final String PROJECT = "projects/ai-help/";

	private static RunningServer server;

	private static LocalModelServer standIn;

	@BeforeAll
	static void analyseProjectAndConfigureModels() throws Exception {
		server = RunningServer.get();
		Path answers = Files.createTempDirectory("ai-help-answers");
		// The two file names match the chat models configured below, claude-help and gemini-help,
		// so each provider gets a reply the tests can tell apart.
		Files.writeString(answers.resolve("claude-help.txt"), "summary from claude");
		// A fenced Java block; fixedByModel appears nowhere in the analysed file, so finding it in
		// the resolution shows the text came from the model.
		Files.writeString(answers.resolve("gemini-help.txt"),
				"```java\npublic class IgnoredTest {\n\tpublic void fixedByModel() {\n\t}\n}\n```");
		standIn = LocalModelServer.start(0, answers);
		Path directory = Files.createTempDirectory("ai-help-git");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Path file = Files.createDirectories(directory.resolve("src")).resolve("IgnoredTest.java");
			// A JUnit 4 test disabled with Ignore, which the first test expects the analysis to
			// report as at least one finding.
			Files.writeString(file, "import org.junit.Ignore;\nimport org.junit.Test;\n\npublic class IgnoredTest {\n"
					+ "\t@Ignore\n\t@Test\n\tpublic void test() {\n\t}\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("first").call();
		}
		send("PUT", "options/server/git.clone.directory",
				"{\"cloneDirectory\":\"" + Files.createTempDirectory("ai-help-clones") + "\"}");
		send("POST", "external-credentials", "{\"credentialsName\":\"ai-help-git\",\"uri\":\"" + directory.toUri()
				+ "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}");
		send("POST", "projects", "{\"name\":\"AI Help\",\"publicIds\":[\"ai-help\"],\"codeScopes\":[{\"name\":"
				+ "\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":\"Git\","
				+ "\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector Identifier\":"
				+ "\"git\",\"Account\":\"ai-help-git\",\"Included file names\":\"**.java\","
				+ "\"Default branch name\":\"master\"}}]}");
		// Runs the project's queued jobs so the findings and the analysed file exist before any
		// engine is configured.
		ServerWorker.runJobs("ai-help", 500);
		String base = standIn.getUrl();
		// The %2F in the option key encodes a slash, naming the engine anthropic/help; with its
		// chat model this gives anthropic/help/claude-help as used in the routing. The base ends
		// in /v1/, and the summary test expects calls at /v1/messages.
		send("PUT", "options/server/ai-engine.anthropic%2Fhelp", "{\"apiKey\":\"key\",\"baseUrl\":\"" + base
				+ "/v1/\",\"chatModels\":\"claude-help\",\"thinking\":false}");
		// The base ends in /v1beta, under which the resolution test expects
		// /v1beta/models/gemini-help:streamGenerateContent.
		send("PUT", "options/server/ai-engine.gemini%2Fhelp", "{\"apiKey\":\"key\",\"baseUrl\":\"" + base
				+ "/v1beta\",\"chatModels\":\"gemini-help\",\"embeddingModels\":\"\"}");
		// FIX_FINDING goes to the Gemini model and SUMMARIZE_CODE to the Anthropic one, so each
		// test exercises a different provider format.
		send("PUT", "options/server/ai-model-routing", "{\"routing\":{\"rules\":[" + rule("FIX_FINDING",
				"gemini/help/gemini-help") + "," + rule("SUMMARIZE_CODE", "anthropic/help/claude-help") + "]}}");
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.close();
	}

	/** The resolution of a finding is the code block of the (Gemini) model's answer, diffed against the element. */
	@Test
	void findingResolutionAnswersWithTheModelsCode() throws Exception {
		String findings = server.getAsAdmin(PROJECT + "findings/list").body();
		// Takes the first id in the list; if the analysis produced no finding, the assertion
		// prints the list.
		Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(findings);
		assertTrue(id.find(), findings);
		HttpResponse<String> resolution = server.getAsAdmin(PROJECT + "ai/findings/" + id.group(1) + "/resolution");
		assertEquals(200, resolution.statusCode(), resolution.body());
		assertTrue(resolution.body().contains("fixedByModel") && resolution.body().contains("\"error\":null"),
				resolution.body());
		assertTrue(paths().contains("/v1beta/models/gemini-help:streamGenerateContent"), paths().toString());
	}

	/** The Anthropic provider answers the code summary through its messages API; the call shows in the AI log. */
	@Test
	void anthropicProviderSummarizesCode() throws Exception {
		HttpResponse<String> summary = server.getAsAdmin(PROJECT + "ai/content/summary?uniform-path=src/IgnoredTest.java");
		assertEquals(200, summary.statusCode(), summary.body());
		assertTrue(summary.body().contains("summary from claude"), summary.body());
		assertTrue(paths().contains("/v1/messages"), paths().toString());
		// %20 encodes the spaces of the regex that filters the detailed AI log for the Anthropic
		// reply.
		String log = server.getAsAdmin(PROJECT + "logs/ai?searchDetailedLogs=true&filterRegex=summary%20from%20claude")
				.body();
		assertTrue(log.contains("\"logCount\""), log);
	}

	private static String rule(String task, String model) {
		return "{\"modelName\":\"" + model + "\",\"preconditions\":[{\"attribute\":\"TASK\",\"operation\":\"EQUALS\","
				+ "\"value\":\"" + task + "\"}]}";
	}

	/**
	 * Paths of every request the model server has recorded so far, from both tests.
	 */
	private static List<String> paths() {
		return standIn.getRequests().stream().map(LocalModelServer.Request::path).toList();
	}

	private static void send(String method, String path, String json) throws Exception {
		HttpResponse<String> response = server.send(server.request(path).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
		assertTrue(response.statusCode() < 300, path + ": " + response.body());
	}
}
