/*
 * Prepares an analysed Git project and an AI model configuration once, then runs architecture
 * recovery and refinement jobs whose model is the LocalModelServer in standIn. That server is
 * started on the file answer, whose content the tests treat as the model's reply. Setup must come
 * in this order: clone directory, account and project, then the analysis, then the provider and
 * the routing rule that sends ARCHITECTURE_MODELING tasks to openai/arch/gpt-arch. Each test posts
 * to a service, runs AiArchitectureGenerationTrigger through ServerJobs, reads the job status and
 * inspects the requests standIn recorded.
 */
package com.melnevo.service.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;
import com.melnevo.ui.ServerWorker;

import local.ai.LocalModelServer;

/**
 * AI architecture recovery on an analysed Git project: the generation job asks the model (the stand-in behind an
 * OpenAI provider) and its architecture is returned assessed through the job endpoint.
 */
class AiArchitectureModelingTest {

	/**
	 * Path prefix for the project with public id ai-arch; the trailing slash lets sub-paths be
	 * appended directly.
	 */
	private static final String PROJECT = "projects/ai-arch/";

	private static RunningServer server;

	private static LocalModelServer standIn;

	/**
	 * Shared by all tests; answerWithoutArchitectureFailsAfterOneCorrection rewrites it and then
	 * restores it.
	 */
	private static Path answer;

	@BeforeAll
	static void analyseProjectAndConfigureModel() throws Exception {
		server = RunningServer.get();
		// A summary block followed by a solmerio-architecture document with one component, Core,
		// mapping src/.*; the recovery test looks for the summary text.
		answer = Files.writeString(Files.createTempFile("ai-arch", ".txt"),
				"<architecture-summary>\n- One Core component.\n</architecture-summary>\n<solmerio-architecture "
						+ "xmlns=\"http://solmerio.cs.tum.edu/ns/architecture\" policy=\"deny\" file-based=\"true\" "
						+ "legacy-code-mapping=\"false\"><component name=\"Core\" pos=\"0, 0\" dim=\"240, 120\">"
						+ "<code-mapping regex=\"src/.*\" type=\"include\"/></component></solmerio-architecture>");
		// getUrl() of the started server is used below as the provider's base URL.
		standIn = LocalModelServer.start(0, answer);
		Path directory = Files.createTempDirectory("ai-arch-git");
		// One commit on master holding src/A.java, which matches the connector's **.java pattern
		// and its default branch name.
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.writeString(Files.createDirectories(directory.resolve("src")).resolve("A.java"), "class A {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("first").call();
		}
		// The clone directory is set before the project exists, so the Git connector has somewhere
		// to clone to.
		send("PUT", "options/server/git.clone.directory",
				"{\"cloneDirectory\":\"" + Files.createTempDirectory("ai-arch-clones") + "\"}");
		send("POST", "external-credentials", "{\"credentialsName\":\"ai-arch-git\",\"uri\":\"" + directory.toUri()
				+ "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}");
		send("POST", "projects", "{\"name\":\"AI Arch\",\"publicIds\":[\"ai-arch\"],\"codeScopes\":[{\"name\":"
				+ "\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":\"Git\","
				+ "\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector Identifier\":"
				+ "\"git\",\"Account\":\"ai-arch-git\",\"Included file names\":\"**.java\","
				+ "\"Default branch name\":\"master\"}}]}");
		// Runs the project's jobs so that it is analysed before any architecture job is asked for.
		ServerWorker.runJobs("ai-arch", 500);
		// %2F encodes the slash, keeping ai-engine.openai/arch a single path segment; the provider
		// "arch" with chat model gpt-arch makes up the name openai/arch/gpt-arch used in the
		// routing rule.
		send("PUT", "options/server/ai-engine.openai%2Farch", "{\"apiKey\":\"key\",\"baseUrl\":\"" + standIn.getUrl()
				+ "/v1\",\"chatModels\":\"gpt-arch\",\"embeddingModels\":\"\"}");
		// The only rule: tasks whose TASK attribute equals ARCHITECTURE_MODELING go to that model.
		send("PUT", "options/server/ai-model-routing", "{\"routing\":{\"rules\":[{\"modelName\":"
				+ "\"openai/arch/gpt-arch\",\"preconditions\":[{\"attribute\":\"TASK\",\"operation\":\"EQUALS\","
				+ "\"value\":\"ARCHITECTURE_MODELING\"}]}]}}");
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.close();
	}

	/** The recovery job sends the project's file overview to the model; its architecture is assessed. */
	@Test
	void recoveryJobReturnsTheModelsArchitecture() throws Exception {
		// The job id arrives as a JSON string, so its quotes are stripped before it goes into the
		// status path.
		String job = send("POST", PROJECT + "ai/architecture/recover", "{\"hints\":\"one component\"}").body()
				.replace("\"", "");
		ServerJobs.run(null, AiArchitectureGenerationTrigger.class);
		HttpResponse<String> status = server.getAsAdmin(PROJECT + "ai/architecture/jobs/" + job);
		assertEquals(200, status.statusCode(), status.body());
		// DONE, the summary text from answer and the model name together show that the reply was
		// taken from the configured model.
		assertTrue(status.body().contains("\"status\":\"DONE\"") && status.body().contains("One Core component")
				&& status.body().contains("openai/arch/gpt-arch"), status.body());
		// The hint appears in a request sent to standIn, so it reached the model.
		assertTrue(standIn.getRequests().stream().anyMatch(request -> request.body().contains("one component")),
				standIn.getRequests().toString());
	}

	/** The refinement job sends the current architecture, its assessment and the change request to the model. */
	@Test
	void refinementJobSendsTheArchitectureToRefine() throws Exception {
		// The architecture to refine has one component, Old, and the instruction asks to rename
		// it.
		String job = send("POST", PROJECT + "ai/architecture/refine", "{\"architecture\":{\"name\":\"a\","
				+ "\"isFileBased\":true,\"scopeIncludePattern\":\"\",\"scopeExcludePattern\":\"\","
				+ "\"findingCreation\":\"VIOLATIONS\",\"root\":[{\"name\":\"Old\",\"comment\":\"\","
				+ "\"stereotype\":\"NONE\",\"subComponents\":[],\"position\":{\"x\":0,\"y\":0},"
				+ "\"dimension\":{\"width\":9,\"height\":9}}]},\"instructions\":\"rename Old\"}").body()
				.replace("\"", "");
		ServerJobs.run(null, AiArchitectureGenerationTrigger.class);
		HttpResponse<String> status = server.getAsAdmin(PROJECT + "ai/architecture/jobs/" + job);
		assertTrue(status.body().contains("\"status\":\"DONE\""), status.body());
		// name=\"Old\" is the XML attribute as it appears escaped inside a JSON body, showing that
		// the architecture was sent as XML together with the instruction.
		assertTrue(standIn.getRequests().stream().anyMatch(request -> request.body().contains("rename Old")
				&& request.body().contains("name=\\\"Old\\\"")), standIn.getRequests().toString());
	}

	/** An answer without architecture is sent back once for correction; then the job fails with the reason. */
	@Test
	void answerWithoutArchitectureFailsAfterOneCorrection() throws Exception {
		String architecture = Files.readString(answer);
		Files.writeString(answer, "no architecture");
		try {
			// Counted before the job so that only this job's requests are measured.
			int calls = standIn.getRequests().size();
			String job = send("POST", PROJECT + "ai/architecture/recover", "").body().replace("\"", "");
			ServerJobs.run(null, AiArchitectureGenerationTrigger.class);
			String status = server.getAsAdmin(PROJECT + "ai/architecture/jobs/" + job).body();
			assertTrue(status.contains("\"FAILED\"") && status.contains("did not contain a <solmerio"), status);
			// Two more requests: the first ask and exactly one correction before the job fails.
			assertEquals(calls + 2, standIn.getRequests().size());
		} finally {
			// Restores the answer because the other tests expect an architecture and the order of
			// tests is not fixed.
			Files.writeString(answer, architecture);
		}
	}

	/**
	 * Sends JSON as the administrator and fails on any status of 300 or above, so the setup stops
	 * at its first refused step.
	 */
	private static HttpResponse<String> send(String method, String path, String json) throws Exception {
		HttpResponse<String> response = server.send(server.request(path).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
		assertTrue(response.statusCode() < 300, path + ": " + response.body());
		return response;
	}
}
