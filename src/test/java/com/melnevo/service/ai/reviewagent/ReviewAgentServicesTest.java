/*
 * Exercises the review agent REST services of the shared running server with the admin key.
 * Creating an agent answers 204 with no body, so each test finds the new agent's id with a regex
 * over the agent listing. The tests share server state, so each one gives AGENT its own name
 * through replace before formatting.
 */
package com.melnevo.service.ai.reviewagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/**
 * A review agent is created, changed and its versions compared, and exported and imported, through the running
 * server's REST services.
 */
class ReviewAgentServicesTest {

	/**
	 * The %s is filled with the JSON objects of reviewRules; an empty string gives an agent with
	 * no rules.
	 */
	private static final String AGENT = "{\"name\":\"Versioned Agent\",\"description\":\"Finds leaks\",\"mainPrompt\":"
			+ "\"Review for security issues.\",\"reviewRules\":[%s],\"tools\":[],\"attachments\":[]}";

	@Test
	void agentIsCreatedChangedAndItsVersionsCompared() throws Exception {
		RunningServer server = RunningServer.get();
		assertEquals(204, send(server, "POST", "review-agents", AGENT.formatted("")).statusCode());
		Matcher id = Pattern.compile("\"id\":\"([^\"]+)\",\"name\":\"Versioned Agent\"")
				.matcher(server.getAsAdmin("review-agents").body());
		assertTrue(id.find());
		String agent = id.group(1);
		// The edit-comment query value "more rules" is what the history has to show for this
		// change.
		HttpResponse<String> changed = send(server, "PUT", "review-agents/" + agent + "?edit-comment=more%20rules",
				AGENT.formatted("{\"title\":\"Secrets\",\"prompt\":\"No secrets in code\"}"));
		assertEquals(204, changed.statusCode(), changed.body());

		HttpResponse<String> history = server.getAsAdmin("review-agents/history/" + agent);
		assertTrue(history.body().contains("Review Agent created") && history.body().contains("more rules"),
				history.body());
		// Versions count from 0 at creation, so version 1 is the first change.
		HttpResponse<String> diff = server
				.getAsAdmin("review-agents/compare-versions/" + agent + "?new-version=1&old-version=0");
		assertEquals(200, diff.statusCode(), diff.body());
		assertTrue(diff.body().contains("No secrets in code"), diff.body());
		// Renaming the rule's title creates version 2, and its diff against version 1 reports the
		// old title.
		assertEquals(204, send(server, "PUT", "review-agents/" + agent, AGENT.formatted(
				"{\"title\":\"Credentials\",\"prompt\":\"No secrets in code\"}")).statusCode());
		diff = server.getAsAdmin("review-agents/compare-versions/" + agent + "?new-version=2&old-version=1");
		assertTrue(diff.body().contains("\"reviewRules[1].title\",\"oldValue\":\"Secrets\""), diff.body());
	}

	@Test
	void exportedAgentIsImportedAgainAfterItsDeletion() throws Exception {
		RunningServer server = RunningServer.get();
		assertEquals(204, send(server, "POST", "review-agents", AGENT.replace("Versioned", "Exported").formatted(""))
				.statusCode());
		Matcher id = Pattern.compile("\"id\":\"([^\"]+)\",\"name\":\"Exported Agent\"")
				.matcher(server.getAsAdmin("review-agents").body());
		assertTrue(id.find());
		// The export body is later sent back unchanged as the "review-agent" part of a multipart
		// import.
		HttpResponse<String> export = server.getAsAdmin("review-agents/" + id.group(1) + "/export");
		assertEquals(200, export.statusCode(), export.body());
		assertEquals(204, server.send(server.request("review-agents/" + id.group(1)).DELETE(),
				"admin:" + server.adminKey).statusCode());
		String boundary = "agent-boundary";
		HttpResponse<String> imported = server.send(server.request("review-agents/import")
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString("--" + boundary + "\r\nContent-Disposition: form-data; "
						+ "name=\"review-agent\"; filename=\"a.tsreviewagent\"\r\nContent-Type: application/json"
						+ "\r\n\r\n" + export.body() + "\r\n--" + boundary + "--\r\n")), "admin:" + server.adminKey);
		assertEquals(204, imported.statusCode(), imported.body());
		// The history is asked for under the deleted agent's id, so the import has to restore that
		// id.
		HttpResponse<String> history = server.getAsAdmin("review-agents/history/" + id.group(1));
		assertTrue(history.body().contains("Review Agent imported"), history.body());
	}

	/** A new agent named like a stored one is refused, also when its body carries the stored agent's id. */
	@Test
	void agentWithTakenNameIsRefusedAlsoWithTheOtherAgentsId() throws Exception {
		RunningServer server = RunningServer.get();
		String agent = AGENT.replace("Versioned", "Named").formatted("");
		assertEquals(204, send(server, "POST", "review-agents", agent).statusCode());
		Matcher id = Pattern.compile("\"id\":\"([^\"]+)\",\"name\":\"Named Agent\"")
				.matcher(server.getAsAdmin("review-agents").body());
		assertTrue(id.find());
		// substring(1) drops the opening brace, so the stored agent's id becomes the first member
		// of an otherwise identical body.
		HttpResponse<String> again = send(server, "POST", "review-agents", "{\"id\":\"" + id.group(1) + "\","
				+ agent.substring(1));
		assertEquals(400, again.statusCode(), again.body());
	}

	private static HttpResponse<String> send(RunningServer server, String method, String path, String json)
			throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
	}
}
