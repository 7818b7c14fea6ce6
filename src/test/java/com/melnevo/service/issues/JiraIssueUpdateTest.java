package com.melnevo.service.issues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import local.jira.LocalJiraServer;

/**
 * A project with a Git and a Jira connector whose option "Add to Jira issues" names the description: a live commit
 * naming SHOP-5 makes the project's jobs write the project's row into that issue (in Jira's stand-in); the debug
 * service forces the update again.
 */
class JiraIssueUpdateTest {

	@Test
	void liveCommitNamingIssueUpdatesItsDescription() throws Exception {
		Path issues = Files.createTempDirectory("jira-update-issues");
		Files.writeString(issues.resolve("SHOP-5.json"), "{\"fields\":{\"summary\":\"Checkout fails\",\"description\":"
				+ "\"Fails on submit\",\"created\":\"2023-05-01T10:00:00.000+0000\",\"updated\":"
				+ "\"2023-05-02T10:00:00.000+0000\",\"status\":{\"name\":\"Open\"}}}");
		LocalJiraServer jira = LocalJiraServer.start(0, "bot:secret", issues);
		try {
			RunningServer server = RunningServer.get();
			Path directory = Files.createTempDirectory("jira-update-git");
			try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
				Files.writeString(directory.resolve("Cart.java"), "public class Cart {\n}\n");
				git.add().addFilepattern(".").call();
				git.commit().setMessage("first").call();
				assertEquals(204, server.send(server.request("options/server/git.clone.directory")
						.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
								"{\"cloneDirectory\":\"" + Files.createTempDirectory("jira-update-clones") + "\"}")),
						"admin:" + server.adminKey).statusCode());
				assertEquals(204, post(server, "external-credentials", "{\"credentialsName\":\"jira-update-git\","
						+ "\"uri\":\"" + directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
						+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
				assertEquals(204, post(server, "external-credentials", "{\"credentialsName\":\"jira-update\",\"uri\":"
						+ "\"" + jira.getUrl() + "\",\"username\":\"bot\",\"password\":"
						+ "\"secret\",\"connectorTypeInfo\":{\"connectorType\":\"ISSUE_TRACKER\",\"connectorEnum\":"
						+ "\"JIRA\"}}").statusCode());
				HttpResponse<String> created = post(server, "projects", "{\"name\":\"Jira Update\",\"publicIds\":"
						+ "[\"jira-update\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
						+ "\"connectors\":[{\"type\":\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\","
						+ "\"options\":{\"Connector Identifier\":\"git\",\"Account\":\"jira-update-git\",\"Included file "
						+ "names\":\"**.java\",\"Default branch name\":\"master\"}},{\"type\":\"Jira\","
						+ "\"connectorIdentifierOptionName\":\"Issue Connector Identifier\",\"options\":{\"Issue Connector "
						+ "Identifier\":\"jira\",\"Account\":\"jira-update\",\"Add to Jira issues\":\"{\\\"destinations\\\":"
						+ "[\\\"description\\\"],\\\"categories\\\":[\\\"FINDINGS_BALANCE\\\"]}\"}}]}");
				assertEquals(201, created.statusCode(), created.body());
				ServerWorker.runJobs("jira-update", 500);
				Files.writeString(directory.resolve("Cart.java"), "public class Cart {\n\tint items;\n}\n");
				git.add().addFilepattern(".").call();
				git.commit().setMessage("SHOP-5: count the items").call();
			}
			ServerWorker.runJobs("jira-update", 500);
			String issue = Files.readString(issues.resolve("SHOP-5.json"));
			assertTrue(issue.contains("Fails on submit") && issue.contains("Jira Update"), issue);
			Files.writeString(issues.resolve("SHOP-5.json"), issue.replace("Jira Update", "Old Row"));
			assertEquals(204, post(server, "projects/jira-update/debug/issue-badge-update?issue-id=jira%7CSHOP-5", "")
					.statusCode());
			ServerWorker.runJobs("jira-update", 500);
			issue = Files.readString(issues.resolve("SHOP-5.json"));
			assertTrue(issue.contains("Jira Update"), issue);
		} finally {
			jira.close();
		}
	}

	private static HttpResponse<String> post(RunningServer server, String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
	}
}
