package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;
import com.sun.net.httpserver.HttpServer;

/**
 * Projects with the connectors of Gitea, Azure DevOps and Bitbucket Cloud. Each platform's REST API is a local HTTP
 * server whose repository's clone URL is a local repository.
 */
class HostedGitConnectorsTest {

	private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

	private static final RunningServer SERVER = RunningServer.get();

	private static HttpServer platform;

	private static String cloneUrl;

	private static RevCommit commit;

	/** Creates the repository and starts the platforms' APIs. */
	@BeforeAll
	static void startPlatform() throws Exception {
		Path directory = Files.createTempDirectory("hosted-repo");
		cloneUrl = directory.toUri().toString();
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			Files.writeString(directory.resolve("Shop.java"), "public class Shop {\n}\n");
			git.add().addFilepattern(".").call();
			commit = git.commit().setMessage("shop").call();
		}
		platform = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		platform.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getRawPath();
			REQUESTS.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			String json = path.endsWith("/repos/shop/app") ? "{\"id\":1,\"full_name\":\"shop/app\",\"clone_url\":\""
					+ cloneUrl + "\",\"permissions\":{\"admin\":true,\"push\":true,\"pull\":true}}"
					: path.endsWith("/_apis/git/repositories/app") ? "{\"id\":\"r1\",\"name\":\"app\",\"remoteUrl\":\""
							+ cloneUrl + "\",\"project\":{\"id\":\"p1\",\"name\":\"shop\"}}"
					: path.contains("/_apis/") ? "{\"value\":[],\"count\":0}"
					: exchange.getRequestMethod().equals("GET") ? "[]" : "{}";
			byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		platform.start();
		send("options/server/git.clone.directory", "PUT",
				"{\"cloneDirectory\":\"" + Files.createTempDirectory("hosted-clones") + "\"}");
	}

	@AfterAll
	static void stopPlatform() {
		platform.stop(0);
	}

	/** A Gitea project lists the repository's commit; creating it added the webhook. */
	@Test
	void giteaProjectListsCommit() throws Exception {
		assertProjectListsCommit("gitea", "GITEA", "Gitea", "\"Repository Path\":\"shop/app\"");
		assertTrue(REQUESTS.contains("POST /api/v1/repos/shop/app/hooks"), REQUESTS.toString());
	}

	/** An Azure DevOps project (project "shop", repository "app") lists the commit; creating it subscribed the hooks. */
	@Test
	void azureDevOpsProjectListsCommit() throws Exception {
		assertProjectListsCommit("azure", "AZURE_DEVOPS_GIT", "Azure DevOps Git", "\"Repository Path\":\"shop/app\"");
		assertTrue(REQUESTS.stream().anyMatch(request -> request.startsWith("POST /_apis/hooks/subscriptions")),
				REQUESTS.toString());
	}

	private static void assertProjectListsCommit(String name, String connectorEnum, String type, String options)
			throws Exception {
		send("external-credentials", "POST", "{\"credentialsName\":\"" + name + "-account\",\"uri\":\"http://localhost:"
				+ platform.getAddress().getPort() + "/\",\"username\":\"bot\",\"password\":\"token\","
				+ "\"connectorTypeInfo\":{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\""
				+ connectorEnum + "\"}}");
		send("projects", "POST", "{\"name\":\"" + name + "\",\"publicIds\":[\"" + name + "\"],\"codeScopes\":[{"
				+ "\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":\"" + type + "\","
				+ "\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector Identifier\":\""
				+ name + "\",\"Account\":\"" + name + "-account\",\"Included file names\":\"**.java\","
				+ "\"Default branch name\":\"main\"," + options + "}}]}");
		ServerWorker.runJobs(name, 300);
		HttpResponse<String> log = SERVER.getAsAdmin("projects/" + name + "/repository-logs");
		assertEquals(200, log.statusCode(), log.body());
		assertTrue(log.body().contains(commit.getName()), log.body() + REQUESTS);
	}

	private static void send(String path, String method, String json) throws Exception {
		HttpResponse<String> response = SERVER.send(SERVER.request(path).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(json)), "admin:" + SERVER.adminKey);
		assertTrue(response.statusCode() < 300, path + ": " + response.body() + REQUESTS);
	}
}
