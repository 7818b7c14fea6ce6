package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.PacketLineOut;
import org.eclipse.jgit.transport.RefAdvertiser;
import org.eclipse.jgit.transport.UploadPack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Projects with the connectors of Gerrit, Bitbucket Data Center and SCM-Manager. Each platform's REST API is a local
 * HTTP server that also serves the local repository below "/git/" over Git's smart HTTP protocol.
 */
class PlatformConnectorsTest {

	private static RunningServer server;

	private static Path gitDirectory;

	private static RevCommit commit;

	private static HttpServer platform;

	/** The answers of the platform's REST API by request path; null answers 404. */
	private static volatile Function<String, String> api = path -> null;

	/** Creates the repository, starts the platform and sets the server's clone directory. */
	@BeforeAll
	static void startPlatform() throws Exception {
		server = RunningServer.get();
		Path directory = Files.createTempDirectory("platform-repo");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			Files.writeString(directory.resolve("Shop.java"), "public class Shop {\n}\n");
			git.add().addFilepattern(".").call();
			commit = git.commit().setMessage("first").call();
			gitDirectory = git.getRepository().getDirectory().toPath();
		}
		platform = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		platform.createContext("/", PlatformConnectorsTest::answer);
		platform.start();
		assertEquals(204, server.send(server.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("platform-clones") + "\"}")),
				"admin:" + server.adminKey).statusCode());
	}

	@AfterAll
	static void stopPlatform() {
		platform.stop(0);
	}

	/** Serves the repository below "/git/" (advertisement and upload pack), or answers the REST API. */
	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String body = api.apply(path);
		byte[] bytes = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
		if (path.endsWith("/git/info/refs") || path.endsWith("/git/git-upload-pack")) {
			boolean advertisement = path.endsWith("/info/refs");
			exchange.getResponseHeaders().add("Content-Type", "application/x-git-upload-pack-"
					+ (advertisement ? "advertisement" : "result"));
			exchange.sendResponseHeaders(200, 0);
			try (Git git = Git.open(gitDirectory.toFile()); OutputStream out = exchange.getResponseBody()) {
				UploadPack upload = new UploadPack(git.getRepository());
				upload.setBiDirectionalPipe(false);
				if (advertisement) {
					PacketLineOut packets = new PacketLineOut(out);
					packets.writeString("# service=git-upload-pack\n");
					packets.end();
					upload.sendAdvertisedRefs(new RefAdvertiser.PacketLineOutRefAdvertiser(packets));
				} else {
					InputStream in = exchange.getRequestBody();
					boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
					upload.upload(gzip ? new GZIPInputStream(in) : in, out, null);
				}
			}
			return;
		}
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		if (bytes == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
		}
		exchange.close();
	}

	/** A Gerrit project: its account, the project through the API, its jobs; the commit is listed. */
	@Test
	void gerritProjectListsCommit() throws Exception {
		api = path -> path.equals("/a/projects/") ? ")]}'\n{\"git\":{\"id\":\"git\"}}"
				: path.startsWith("/a/changes/") ? ")]}'\n[]" : null;
		assertProjectListsCommit("gerrit", "GERRIT", "Gerrit", "\"Project Name\":\"git\"");
	}

	/** A Bitbucket Data Center project whose repository answers the clone URL of the local repository. */
	@Test
	void bitbucketServerProjectListsCommit() throws Exception {
		String cloneUrl = "http://localhost:" + platform.getAddress().getPort() + "/git";
		api = path -> path.endsWith("/application-properties") ? "{\"version\":\"8.9.0\"}"
				: path.toLowerCase().endsWith("/projects/shop/repos/app") ? "{\"slug\":\"app\",\"project\":{\"key\":\"SHOP\"},"
						+ "\"links\":{\"clone\":[{\"name\":\"http\",\"href\":\"" + cloneUrl + "\"}]}}"
						: "{\"values\":[],\"isLastPage\":true,\"size\":0}";
		assertProjectListsCommit("bitbucket-dc", "BITBUCKET_SERVER", "Bitbucket Data Center (On-Premise)",
				"\"Repository Path\":\"shop/app\"");
	}

	/** An SCM-Manager project whose repository answers the clone URL of the local repository. */
	@Test
	void scmManagerProjectListsCommit() throws Exception {
		String cloneUrl = "http://localhost:" + platform.getAddress().getPort() + "/git";
		api = path -> path.endsWith("/api/v2/repositories/shop/app") ? "{\"_links\":{\"protocol\":[{\"name\":"
				+ "\"http\",\"href\":\"" + cloneUrl + "\"}]}}"
				: path.contains("/melnevo/configuration/") ? "{\"url\":\"\"}" : "{\"_embedded\":{\"pullRequests\":[]}}";
		assertProjectListsCommit("scm-manager", "SCM_MANAGER", "SCM-Manager", "\"Repository Path\":\"shop/app\"");
	}

	/** Creates the account and the project through the API, runs its jobs and asserts that the commit is listed. */
	private static void assertProjectListsCommit(String name, String accountType, String connectorType,
			String options) throws Exception {
		assertEquals(204, post("external-credentials", "{\"credentialsName\":\"" + name + "-account\",\"uri\":"
				+ "\"http://localhost:" + platform.getAddress().getPort() + "/\",\"username\":"
				+ "\"bot\",\"password\":\"token\",\"connectorTypeInfo\":{\"connectorType\":\"SOURCE_CODE_REPOSITORY\","
				+ "\"connectorEnum\":\"" + accountType + "\"}}").statusCode());
		HttpResponse<String> created = post("projects", "{\"name\":\"" + name + "\",\"publicIds\":[\"" + name
				+ "\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{"
				+ "\"type\":\"" + connectorType + "\",\"connectorIdentifierOptionName\":\"Connector Identifier\","
				+ "\"options\":{\"Connector Identifier\":\"" + name + "\",\"Account\":\"" + name + "-account\","
				+ options + ",\"Included file names\":\"**.java\",\"Default branch name\":\"main\"}}]}");
		assertEquals(201, created.statusCode(), created.body());
		int jobs = ServerWorker.runJobs(name, 500);
		assertTrue(jobs > 0 && jobs < 500, "jobs run: " + jobs);
		HttpResponse<String> log = server.getAsAdmin("projects/" + name + "/repository-logs");
		assertEquals(200, log.statusCode(), log.body());
		assertTrue(log.body().contains(commit.getName()), log.body());
	}

	private static HttpResponse<String> post(String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
	}
}
