package com.melnevo.index.repository.git;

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

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;
import com.sun.net.httpserver.HttpServer;

/**
 * A project with a GitHub connector through a GitHub App on a GitHub Enterprise server (its REST API a local HTTP
 * server, the clone URL a local repository).
 */
class GitHubProjectJobsTest {

	/**
	 * The app (with its key) is configured, the project created through the API (the connector finds the app's
	 * installation for the repository and its clone URL), its jobs run and the repository log lists the commit.
	 */
	@Test
	void jobsOfGitHubProjectRunAndCommitsAreListed() throws Exception {
		RunningServer server = RunningServer.get();
		Path directory = Files.createTempDirectory("github-repo");
		RevCommit first;
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			Files.writeString(directory.resolve("Shop.java"), "public class Shop {\n}\n");
			git.add().addFilepattern(".").call();
			first = git.commit().setMessage("first").call();
		}
		HttpServer github = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		String url = "http://localhost:" + github.getAddress().getPort();
		github.createContext("/api/v3/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String json = path.endsWith("/app/installations") ? "[{\"id\":11,\"account\":{\"login\":\"octo\","
					+ "\"id\":1,\"type\":\"Organization\"},\"target_type\":\"Organization\",\"app_id\":7}]"
					: path.endsWith("/access_tokens") ? "{\"token\":\"t\",\"expires_at\":\"2099-01-01T00:00:00Z\"}"
							: path.endsWith("/installation/repositories") ? "{\"total_count\":1,\"repositories\":"
									+ "[{\"id\":2,\"name\":\"shop\",\"full_name\":\"octo/shop\"}]}"
									: path.endsWith("/repos/octo/shop") ? "{\"full_name\":\"octo/shop\",\"clone_url\":\""
											+ directory.toUri() + "\",\"html_url\":\"" + url + "/octo/shop\"}"
											: path.endsWith("/meta") ? "{}" : "[]";
			byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(path.endsWith("/access_tokens") ? 201 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		github.start();
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			StringWriter pem = new StringWriter();
			try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
				writer.writeObject(generator.generateKeyPair().getPrivate());
			}
			GitHubApplicationDescription app = new GitHubApplicationDescription();
			app.appId = "7";
			app.serverUrl = url;
			app.privateKey = pem.toString();
			app.skipCollaboratorCheck = true;
			ScopedSeContainer container = RunningServer.get().container;
			container.runOp(() -> ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY,
					"auth.github.application", "7", app,
					container.select(IndexLayer.class).get().openGlobalIndex(ServerOptionIndex.class)));
			assertEquals(204, server.send(server.request("options/server/git.clone.directory")
					.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
							"{\"cloneDirectory\":\"" + Files.createTempDirectory("github-clones") + "\"}")),
					"admin:" + server.adminKey).statusCode());
			HttpResponse<String> created = server.send(server.request("projects").header("Content-Type",
					"application/json").POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"GitHub Shop\","
							+ "\"publicIds\":[\"github-shop\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":"
							+ "\"Java (default)\"}],\"connectors\":[{\"type\":\"GitHub\",\"connectorIdentifierOptionName\":"
							+ "\"Connector Identifier\",\"options\":{\"Connector Identifier\":\"github\",\"GitHub Server URL\":\""
							+ url + "\",\"Repository Path\":\"octo/shop\",\"Included file names\":\"**.java\","
							+ "\"Default branch name\":\"main\"}}]}")), "admin:" + server.adminKey);
			assertEquals(201, created.statusCode(), created.body());

			int jobs = ServerWorker.runJobs("github-shop", 500);
			assertTrue(jobs > 0 && jobs < 500, "jobs run: " + jobs);
			HttpResponse<String> log = server.getAsAdmin("projects/github-shop/repository-logs");
			assertEquals(200, log.statusCode(), log.body());
			assertTrue(log.body().contains(first.getName()), log.body());
		} finally {
			github.stop(0);
		}
	}
}
