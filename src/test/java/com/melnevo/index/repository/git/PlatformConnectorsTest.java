package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.PacketLineOut;
import org.eclipse.jgit.transport.RefAdvertiser;
import org.eclipse.jgit.transport.UploadPack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.collections.DurableDistributedList;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.index.repository.git.scm_manager.ScmManagerChangeSynchronizer;
import com.melnevo.index.repository.git.scm_manager.ScmManagerMergeRequestUpdateTrigger;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Projects with the connectors of Gerrit and SCM-Manager. Each platform's REST API is a local
 * HTTP server that also serves the local repository below "/git/" over Git's smart HTTP protocol.
 */
class PlatformConnectorsTest {

	private static RunningServer server;

	private static Path gitDirectory;

	private static RevCommit commit;

	private static HttpServer platform;

	/** The platform's requests with a body: method, path and body. */
	private static final List<String> WRITES = new CopyOnWriteArrayList<>();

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
		if (!exchange.getRequestMethod().equals("GET")) {
			WRITES.add(exchange.getRequestMethod() + " " + path + " " + new String(exchange.getRequestBody()
					.readAllBytes(), StandardCharsets.UTF_8));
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

	/** A new Gerrit change (patch set ref of a commit adding a class) is analysed and voted on through the REST API. */
	@Test
	void gerritChangeIsVotedOn() throws Exception {
		String change = ")]}'\n%s{\"id\":\"git~main~I1\",\"project\":\"git\",\"branch\":\"main\",\"change_id\":\"I1\","
				+ "\"_number\":1,\"status\":\"NEW\",\"created\":\"2026-01-01 00:00:00.000000000\",\"revisions\":{"
				+ "\"%s\":{\"_number\":1}}}%s";
		api = path -> path.equals("/a/projects/") ? ")]}'\n{\"git\":{\"id\":\"git\"}}"
				: path.equals("/a/changes/") ? ")]}'\n[]" : path.startsWith("/a/changes/") ? ")]}'\n{}" : null;
		assertProjectListsCommit("gerrit-vote", "GERRIT", "Gerrit", "\"Project Name\":\"git\","
				+ "\"Enable branch analysis\":\"true\"");
		try (Git git = Git.open(gitDirectory.toFile())) {
			Files.writeString(gitDirectory.getParent().resolve("Cart.java"), "public class Cart {\n}\n");
			git.add().addFilepattern("Cart.java").call();
			RevCommit patchSet = git.commit().setMessage("cart").call();
			git.reset().setMode(ResetType.HARD).setRef(commit.getName()).call();
			RefUpdate ref = git.getRepository().updateRef("refs/changes/01/1/1");
			ref.setNewObjectId(patchSet);
			ref.forceUpdate();
			api = path -> path.equals("/a/changes/") ? change.formatted("[", patchSet.getName(), "]")
					: path.equals("/a/changes/1") ? change.formatted("", patchSet.getName(), "")
							: path.startsWith("/a/") ? ")]}'\n{}" : null;
		}
		WRITES.clear();
		ServerWorker.runJobs("gerrit-vote", 500);
		assertTrue(WRITES.stream().anyMatch(write -> write.startsWith("POST /a/changes/1/revisions/1/review ")
				&& write.contains("found 1 new finding") && write.contains("\"Code-Review\":\"-1\"")),
				WRITES.toString());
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

	/**
	 * An SCM-Manager push to branch "feature" of a pull request, announced through the webhook, schedules the
	 * project's update, the pull request's event its update; the jobs analyse the new head and put the vote (negative: the new class has a finding) as CI
	 * status on the pull request.
	 */
	@Test
	void scmManagerWebhooksScheduleUpdatesAndPullRequestIsVotedOn() throws Exception {
		String cloneUrl = "http://localhost:" + platform.getAddress().getPort() + "/git";
		String pullRequest = "{\"id\":\"1\",\"title\":\"Cart\",\"source\":\"feature\",\"target\":\"main\","
				+ "\"status\":\"OPEN\",\"sourceRevision\":\"%s\",\"creationDate\":\"2026-01-01T00:00:00Z\","
				+ "\"author\":{\"id\":\"ann\",\"displayName\":\"Ann\",\"mail\":\"ann@example.com\"}}";
		api = path -> path.endsWith("/api/v2/repositories/shop/vote") ? "{\"_links\":{\"protocol\":[{\"name\":"
				+ "\"http\",\"href\":\"" + cloneUrl + "\"}]}}"
				: path.contains("/melnevo/configuration/") ? "{\"url\":\"\"}"
						: path.endsWith("/pull-request/shop/vote") ? "{\"_embedded\":{\"pullRequests\":["
								+ pullRequest.formatted(head("feature")) + "]}}"
								: path.endsWith("/pull-request/shop/vote/1") ? pullRequest.formatted(head("feature"))
										: path.contains("/comments/") ? "{\"_embedded\":{\"pullRequestComments\":[]}}"
												: path.endsWith("/diff/parsed") ? "{\"files\":[]}" : "{}";
		try (Git git = Git.open(gitDirectory.toFile())) {
			git.branchCreate().setName("feature").setStartPoint(commit).setForce(true).call();
		}
		assertProjectListsCommit("scm-vote", "SCM_MANAGER", "SCM-Manager", "\"Repository Path\":\"shop/vote\","
				+ "\"Enable branch analysis\":\"true\"");
		commitOnFeature();
		String synchronizer = TriggerId.ofChangeSynchronizer(ScmManagerChangeSynchronizer.class, "scm-vote")
				.getFullName();
		assertWebhookSchedules("scm-vote", synchronizer, server.request("scm-manager/web-hook").header("X-SCM-Event",
				"SCM-Push-Event"), "{\"repositoryId\":\"shop/vote\",\"repositoryUrl\":\"" + cloneUrl
						+ "\",\"branchName\":\"feature\"}");
		assertWebhookSchedules("scm-vote", TriggerId.ofPrivilegedTrigger(ScmManagerMergeRequestUpdateTrigger.class)
				.getFullName(), server.request("scm-manager/web-hook").header("X-SCM-Event",
						"SCM-Pull-Request-Updated-Event"), "{\"repositoryId\":\"shop/vote\",\"repositoryUrl\":\""
								+ cloneUrl + "\",\"pullRequestId\":\"1\"}");
		WRITES.clear();
		ServerWorker.runJobs("scm-vote", 500);
		assertTrue(WRITES.stream().anyMatch(write -> write.startsWith("PUT /api/v2/ci/shop/vote/pullrequest/1/")
				&& write.contains("\"status\":\"FAILURE\"")), WRITES.toString());
	}

	/** Returns the head commit of the local repository's branch. */
	private static String head(String branch) {
		try (Git git = Git.open(gitDirectory.toFile())) {
			return git.getRepository().resolve(branch).getName();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Adds a commit to branch "feature" of the local repository. */
	private static void commitOnFeature() throws Exception {
		try (Git git = Git.open(gitDirectory.toFile())) {
			git.checkout().setName("feature").call();
			Files.writeString(gitDirectory.getParent().resolve("Cart.java"), "public class Cart {\n}\n");
			git.add().addFilepattern("Cart.java").call();
			git.commit().setMessage("cart").call();
			git.checkout().setName("main").call();
		}
	}

	/** Posts the webhook (200) and asserts that it scheduled the given trigger of the project. */
	private static void assertWebhookSchedules(String project, String trigger, HttpRequest.Builder webhook,
			String payload) throws Exception {
		IndexLayer indexLayer = server.container.select(IndexLayer.class).get();
		InternalProjectId id = server.container.callOp(
				() -> indexLayer.resolveProject(PublicProjectId.of(project)).getInternalId());
		DurableDistributedList<JobDescriptor> external = AnalysisProgressIndexBase.open(indexLayer, id)
				.createExternallyScheduledJobsSet(id, indexLayer.getMessageBroker());
		external.getAllAndClear();
		HttpResponse<String> answer = server.send(webhook.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(payload)), null);
		assertEquals(200, answer.statusCode(), answer.body());
		List<JobDescriptor> jobs = external.getAllAndClear();
		for (JobDescriptor job : jobs) {
			external.add(job);
		}
		assertTrue(jobs.stream().anyMatch(job -> job.getTriggerName().equals(trigger)), jobs.toString());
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
