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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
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

	/** GitHub's requests with a body: method, path and body. */
	private static final List<String> WRITES = new CopyOnWriteArrayList<>();

	private static RunningServer server;

	private static HttpServer github;

	private static String url;

	private static RevCommit first;

	/** Starts GitHub's REST API, configures the app (with its key) and creates the project through the API. */
	@BeforeAll
	static void configureAppAndCreateProject() throws Exception {
		server = RunningServer.get();
		Path directory = Files.createTempDirectory("github-repo");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			Files.writeString(directory.resolve("Shop.java"), "public class Shop {\n}\n");
			git.add().addFilepattern(".").call();
			first = git.commit().setMessage("first").call();
		}
		github = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		url = "http://localhost:" + github.getAddress().getPort();
		github.createContext("/api/v3/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (!exchange.getRequestMethod().equals("GET")) {
				WRITES.add(exchange.getRequestMethod() + " " + path + " " + new String(exchange.getRequestBody()
						.readAllBytes(), StandardCharsets.UTF_8));
			}
			String json = path.endsWith("/app/installations") ? "[{\"id\":11,\"account\":{\"login\":\"octo\","
					+ "\"id\":1,\"type\":\"Organization\"},\"target_type\":\"Organization\",\"app_id\":7}]"
					: path.endsWith("/access_tokens") ? "{\"token\":\"t\",\"expires_at\":\"2099-01-01T00:00:00Z\"}"
							: path.endsWith("/installation/repositories") ? "{\"total_count\":1,\"repositories\":"
									+ "[{\"id\":2,\"name\":\"shop\",\"full_name\":\"octo/shop\"}]}"
									: path.endsWith("/repos/octo/shop") ? "{\"full_name\":\"octo/shop\",\"clone_url\":\""
											+ directory.toUri() + "\",\"html_url\":\"" + url + "/octo/shop\"}"
											: path.endsWith("/commits/abc123/check-runs") ? "{\"check_runs\":[{"
													+ "\"id\":9,\"name\":\"Melnevo Findings\",\"status\":"
													+ "\"in_progress\",\"output\":{\"title\":\"Melnevo\"}}]}"
													: path.endsWith("/meta") ? "{}" : "[]";
			byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(path.endsWith("/access_tokens") ? 201 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		github.start();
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
	}

	@AfterAll
	static void stopGitHub() {
		github.stop(0);
	}

	/**
	 * The project's connector found the app's installation for the repository and its clone URL; its jobs run and
	 * the repository log lists the commit.
	 */
	@Test
	void jobsOfGitHubProjectRunAndCommitsAreListed() throws Exception {
		int jobs = ServerWorker.runJobs("github-shop", 500);
		assertTrue(jobs > 0 && jobs < 500, "jobs run: " + jobs);
		HttpResponse<String> log = server.getAsAdmin("projects/github-shop/repository-logs");
		assertEquals(200, log.statusCode(), log.body());
		assertTrue(log.body().contains(first.getName()), log.body());
	}

	/** The app services list the server URL of the configured apps and the repositories of the app's installations. */
	@Test
	void appServicesListServerUrlAndInstallationRepositories() throws Exception {
		HttpResponse<String> urls = server.getAsAdmin("github/urls");
		assertEquals(200, urls.statusCode(), urls.body());
		assertTrue(urls.body().contains(url), urls.body());
		HttpResponse<String> repositories = server.getAsAdmin("github/repositories?appId=7");
		assertEquals(200, repositories.statusCode(), repositories.body());
		assertEquals("[\"octo/shop\"]", repositories.body());
	}

	/** The repository settings service writes the voting settings into the project's GitHub connector, reads them. */
	@Test
	void repositorySettingsAreWrittenAndRead() throws Exception {
		String path = "repositories/github/github-shop/settings";
		assertEquals(204, server.send(server.request(path).header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString("{\"votingEnabled\":true,\"commentsEnabled\":false}")),
				"admin:" + server.adminKey).statusCode());
		HttpResponse<String> settings = server.getAsAdmin(path);
		assertEquals(200, settings.statusCode(), settings.body());
		assertEquals("{\"commentsEnabled\":false,\"votingEnabled\":true}", settings.body());
	}

	/** The debug service synchronizes the installation index from the app's installations and shows it. */
	@Test
	void installationIndexIsSynchronizedAndShown() throws Exception {
		String path = "github/debug/installation-index";
		assertEquals(204, server.send(server.request(path).POST(HttpRequest.BodyPublishers.noBody()),
				"admin:" + server.adminKey).statusCode());
		HttpResponse<String> index = server.getAsAdmin(path);
		assertEquals(200, index.statusCode(), index.body());
		assertTrue(index.body().contains("octo/shop") && index.body().contains("11"), index.body());
	}

	/** The debug service concludes Melnevo's check run that is still in progress on the given commit as skipped. */
	@Test
	void inProgressCheckRunIsCancelled() throws Exception {
		HttpResponse<String> cancelled = server.send(server.request("projects/github-shop/github/debug/check-runs/"
				+ "cancel?repository=octo/shop&refs=abc123").POST(HttpRequest.BodyPublishers.noBody()),
				"admin:" + server.adminKey);
		assertEquals(200, cancelled.statusCode(), cancelled.body());
		assertTrue(WRITES.stream().anyMatch(write -> write.startsWith("PATCH /api/v3/repos/octo/shop/check-runs/9 ")
				&& write.contains("\"conclusion\":\"skipped\"")), WRITES.toString());
	}
}
