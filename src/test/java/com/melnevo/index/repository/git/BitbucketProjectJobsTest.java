package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudChangeSynchronizer;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerChangeSynchronizer;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.bitbucket.server.index.BitbucketServerWebhookPayloadIndex;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import local.bitbucket.LocalBitbucketCloudServer;
import local.bitbucket.LocalBitbucketServer;

/**
 * Projects with the connectors of Bitbucket Data Center and Bitbucket Cloud, each on a repository of two branches
 * served by its stand-in ({@link LocalBitbucketServer}, {@link LocalBitbucketCloudServer}, the latter reached through
 * the Bitbucket Cloud host settings): their jobs list commits and branches, webhooks announce pushes and pull requests,
 * whose votes are written to the stand-ins; a wrong token is refused.
 */
class BitbucketProjectJobsTest {

	private static final String SECRET = "the-app-installation-shared-secret";

	private static RunningServer server;

	private static LocalBitbucketServer dataCenter;

	private static LocalBitbucketCloudServer cloud;

	private static Path dataCenterRepository;

	private static Path cloudRepository;

	/** Starts the stand-ins, creates the projects (the Bitbucket app installed for Cloud) and runs their jobs. */
	@BeforeAll
	static void createProjects() throws Exception {
		server = RunningServer.get();
		send("PUT", "options/server/git.clone.directory",
				"{\"cloneDirectory\":\"" + Files.createTempDirectory("bitbucket-clones") + "\"}", 204);
		dataCenterRepository = repository("bitbucket-dc");
		dataCenter = LocalBitbucketServer.start(0, "dc-token", Map.of("SHOP/app", dataCenterRepository));
		send("POST", "external-credentials", account("bb-dc", "dc-token"), 204);
		send("POST", "projects", project("bb-dc", "Bitbucket Data Center (On-Premise)",
				"\"Account\":\"bb-dc\",\"Repository Path\":\"SHOP/app\""), 201);
		cloudRepository = repository("bitbucket-cloud");
		cloud = LocalBitbucketCloudServer.start(0, SECRET, Map.of("shop/app", cloudRepository));
		System.setProperty("com.melnevo.bitbucket-cloud.api-url", cloud.getUrl());
		System.setProperty("com.melnevo.bitbucket-cloud.site-url", cloud.getUrl());
		// the repositories of all installations are listed, so the stand-in's is the only one
		server.container.runOp(() -> {
			BitbucketCloudInstallationIndex installations = server.container.select(IndexLayer.class).get()
					.openGlobalIndex(BitbucketCloudInstallationIndex.class);
			for (BitbucketCloudInstallationIndex.BitbucketInstallation installation : installations
					.getAllInstallations()) {
				installations.removeInstallation(installation);
			}
		});
		install(cloud.getInstallation("shop"), 200);
		send("POST", "projects", project("bb-cloud", "Bitbucket Cloud", "\"Repository Path\":\"shop/app\""), 201);
		ServerWorker.runJobs("bb-dc", 500);
		ServerWorker.runJobs("bb-cloud", 500);
	}

	@AfterAll
	static void stopStandIns() {
		dataCenter.close();
		cloud.close();
		System.clearProperty("com.melnevo.bitbucket-cloud.api-url");
		System.clearProperty("com.melnevo.bitbucket-cloud.site-url");
	}

	/** Both projects list the commits of both branches and the branches; Data Center got the webhook. */
	@Test
	void commitsAndBranchesAreListed() throws Exception {
		assertTrue(platform(dataCenter.getUrl() + "rest/api/1.0/projects/SHOP/repos/app/webhooks", "bot:dc-token")
				.contains("bitbucket-server/web-hook"));
		for (String project : List.of("bb-dc", "bb-cloud")) {
			String log = server.getAsAdmin("projects/" + project + "/repository-logs").body();
			assertTrue(log.contains(head(project, "main")) && log.contains(head(project, "feature")), log);
			String branches = server.getAsAdmin("projects/" + project + "/branches").body();
			assertTrue(branches.contains("feature"), branches);
		}
	}

	/**
	 * A Data Center push webhook of the repository (as the stand-in gives it) queues the update: the commit shows; the
	 * legacy end-point (legacy API switch) takes the push without a request id.
	 */
	@Test
	void dataCenterPushShowsNewCommit() throws Exception {
		String commit = push("bb-dc", "feature", "Till");
		assertTrue(server.getAsAdmin("projects/bb-dc/repository-logs").body().contains(commit));
		assertWebhookSchedules("bb-dc", TriggerId.ofChangeSynchronizer(BitbucketServerChangeSynchronizer.class, "bb-dc"),
				HttpRequest.newBuilder(URI.create(server.api + "../bitbucket-server-hook").normalize())
						.header("X-Event-Key", "repo:refs_changed"), "{\"repository\":" + platform(dataCenter.getUrl()
								+ "rest/api/1.0/projects/SHOP/repos/app", "bot:dc-token") + ",\"changes\":[{\"refId\":"
								+ "\"refs/heads/feature\"}],\"actor\":{\"name\":\"ann\"}}");
	}

	/** A Cloud push webhook signed by the app installation queues the update: the new commit shows. */
	@Test
	void cloudPushShowsNewCommit() throws Exception {
		String commit = push("bb-cloud", "feature", "Till");
		assertTrue(server.getAsAdmin("projects/bb-cloud/repository-logs").body().contains(commit));
	}

	/**
	 * A pull request of a pushed branch, opened on Data Center and announced by its webhook, is updated: the vote
	 * (negative, the new class has findings) is the build status of its head, read back from the stand-in.
	 */
	@Test
	void dataCenterPullRequestGetsVote() throws Exception {
		String head = push("bb-dc", "review", "Order");
		String pullRequest = platform(dataCenter.getUrl() + "rest/api/1.0/projects/SHOP/repos/app/pull-requests",
				"bot:dc-token", "{\"title\":\"Order\",\"fromRef\":{\"id\":\"refs/heads/review\"},\"toRef\":{\"id\":"
						+ "\"refs/heads/main\"}}");
		assertWebhookSchedules("bb-dc", TriggerId.ofPrivilegedTrigger(BitbucketServerMergeRequestUpdateTrigger.class),
				server.request("bitbucket-server/web-hook").header("X-Event-Key", "pr:opened").header("X-Request-Id",
						"pr-" + head), "{\"pullRequest\":" + pullRequest + ",\"actor\":{\"name\":\"ann\"}}");
		ServerWorker.runJobs("bb-dc", 500);
		String statuses = platform(dataCenter.getUrl() + "rest/build-status/1.0/commits/" + head, "bot:dc-token");
		assertTrue(statuses.contains("\"state\":\"FAILED\""), statuses);
	}

	/**
	 * A pull request of a pushed branch, opened on Cloud and announced by the app's webhook, is updated: the vote is
	 * the build status of its head, read back from the stand-in.
	 */
	@Test
	void cloudPullRequestGetsVote() throws Exception {
		String head = push("bb-cloud", "review", "Order");
		String pullRequest = platform(cloud.getUrl() + "2.0/repositories/shop/app/pullrequests", "ann:" + SECRET,
				"{\"title\":\"Order\",\"source\":{\"branch\":{\"name\":\"review\"}},\"destination\":{\"branch\":{"
						+ "\"name\":\"main\"}}}");
		assertWebhookSchedules("bb-cloud", TriggerId.ofPrivilegedTrigger(BitbucketCloudMergeRequestUpdateTrigger.class),
				server.request("bitbucket-cloud/app/web-hook").header("X-Event-Key", "pullrequest:created")
						.header("Authorization", cloud.getWebhookAuthorization("shop")), "{\"event\":"
								+ "\"pullrequest:created\",\"data\":{\"repository\":" + cloudRepositoryJson()
								+ ",\"pullrequest\":" + pullRequest + "}}");
		ServerWorker.runJobs("bb-cloud", 500);
		String statuses = platform(cloud.getUrl() + "2.0/repositories/shop/app/commit/" + head + "/statuses",
				"ann:" + SECRET);
		assertTrue(statuses.contains("\"state\":\"FAILED\""), statuses);
	}

	/**
	 * A pull request deleted (its webhook's tombstone in the Data Center project's payload cache) stays deleted when a
	 * list of open pull requests fetched before the deletion is applied afterwards.
	 */
	@Test
	void dataCenterDeletedPullRequestStaysDeletedAfterOlderSnapshot() throws Exception {
		IndexLayer indexLayer = server.container.select(IndexLayer.class).get();
		MergeRequestIdentifier identifier = new MergeRequestIdentifier("SHOP/app", 4711);
		BitbucketServerPullRequest pullRequest = new BitbucketServerPullRequest(4711, 2, "OPEN", "Old", "", null, null,
				null, null, 0, 0);
		server.container.runOp(() -> {
			BitbucketServerWebhookPayloadIndex index = indexLayer.openProjectStorageSystem(
					indexLayer.resolveToInternalProjectId("bb-dc")).openProjectIndex(
							BitbucketServerWebhookPayloadIndex.class, null);
			index.storePullRequest(identifier, pullRequest);
			index.markPullRequestAsDeleted(identifier, 2);
			index.applyOpenPullRequestsSnapshot("SHOP/app", List.of(pullRequest));
			assertNull(index.getPullRequest(identifier));
		});
	}

	/** A Data Center account with another token is refused (401) with the connector's message. */
	@Test
	void dataCenterWrongTokenIsRefused() throws Exception {
		send("POST", "external-credentials", account("bb-dc-wrong", "other-token"), 204);
		String refusal = send("POST", "projects", project("bb-dc-wrong", "Bitbucket Data Center (On-Premise)",
				"\"Account\":\"bb-dc-wrong\",\"Repository Path\":\"SHOP/app\""), 400);
		assertTrue(refusal.contains("failed with status 401 (Unauthorized)")
				&& refusal.contains("Authentication failed"), refusal);
	}

	/**
	 * A Cloud app installation with another shared secret gets no access token: it is refused with the token exchange's
	 * message and not stored.
	 */
	@Test
	void cloudWrongSecretIsRefused() throws Exception {
		try {
			String refusal = install(cloud.getInstallation("shop").replace(SECRET, "another-shared-secret-of-32-bytes")
					.replace("local-shop", "other-client"), 400);
			assertTrue(refusal.contains("site/oauth2/access_token failed with status 401 (Unauthorized)"), refusal);
			assertTrue(server.container.callOp(() -> server.container.select(IndexLayer.class).get()
					.openGlobalIndex(BitbucketCloudInstallationIndex.class)
					.getBitbucketInstallationForClientKey("other-client").isEmpty()));
		} finally {
			install(cloud.getInstallation("shop"), 200);
		}
	}

	/** Creates a repository with a class on branch "main" and another on branch "feature". */
	private static Path repository(String name) throws Exception {
		Path directory = Files.createTempDirectory(name);
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			Files.writeString(directory.resolve("Shop.java"), "public class Shop {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("shop").call();
		}
		commit(directory, "feature", "Cart");
		return directory;
	}

	/** Commits the class on the branch (created from "main" if needed) and returns the commit. */
	private static String commit(Path directory, String branch, String name) throws Exception {
		try (Git git = Git.open(directory.toFile())) {
			git.checkout().setName(branch).setCreateBranch(git.getRepository().resolve(branch) == null).call();
			Files.writeString(directory.resolve(name + ".java"), "public class " + name + " {\n}\n");
			git.add().addFilepattern(".").call();
			String commit = git.commit().setMessage(name).call().getName();
			git.checkout().setName("main").call();
			return commit;
		}
	}

	/**
	 * Commits the class on the branch of the project's repository, announces the push with the platform's webhook
	 * (asserting that it queues the project's update) and runs the jobs; returns the commit.
	 */
	private static String push(String project, String branch, String name) throws Exception {
		if (project.equals("bb-dc")) {
			String commit = commit(dataCenterRepository, branch, name);
			assertWebhookSchedules(project, TriggerId.ofChangeSynchronizer(BitbucketServerChangeSynchronizer.class,
					project), server.request("bitbucket-server/web-hook").header("X-Event-Key", "repo:refs_changed")
							.header("X-Request-Id", "push-" + commit), "{\"repository\":" + platform(dataCenter.getUrl()
									+ "rest/api/1.0/projects/SHOP/repos/app", "bot:dc-token") + ",\"changes\":[{"
									+ "\"refId\":\"refs/heads/" + branch + "\"}],\"actor\":{\"name\":\"ann\"}}");
			ServerWorker.runJobs(project, 500);
			return commit;
		}
		String commit = commit(cloudRepository, branch, name);
		assertWebhookSchedules(project, TriggerId.ofChangeSynchronizer(BitbucketCloudChangeSynchronizer.class,
				project), server.request("bitbucket-cloud/app/web-hook").header("X-Event-Key", "repo:push")
						.header("Authorization", cloud.getWebhookAuthorization("shop")), "{\"event\":\"repo:push\","
								+ "\"data\":{\"repository\":" + cloudRepositoryJson() + "}}");
		ServerWorker.runJobs(project, 500);
		return commit;
	}

	/** Returns the Cloud repository as the stand-in gives it. */
	private static String cloudRepositoryJson() throws Exception {
		return platform(cloud.getUrl() + "2.0/repositories/shop/app", "ann:" + SECRET);
	}

	/** Returns the head of the branch of the project's repository. */
	private static String head(String project, String branch) throws Exception {
		try (Git git = Git.open((project.equals("bb-dc") ? dataCenterRepository : cloudRepository).toFile())) {
			return git.getRepository().resolve(branch).getName();
		}
	}

	/**
	 * Installs the Bitbucket app as Bitbucket Cloud does with the installation's JSON, asserts the status and returns
	 * the answer.
	 */
	private static String install(String installation, int status) throws Exception {
		HttpResponse<String> response = server.send(server.request("bitbucket-cloud/app/installed").header(
				"Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(installation)), null);
		assertEquals(status, response.statusCode(), response.body());
		return response.body();
	}

	private static String account(String name, String token) {
		return "{\"credentialsName\":\"" + name + "\",\"uri\":\"" + dataCenter.getUrl() + "\",\"username\":\"bot\","
				+ "\"password\":\"" + token + "\",\"connectorTypeInfo\":{\"connectorType\":\"SOURCE_CODE_REPOSITORY\","
				+ "\"connectorEnum\":\"BITBUCKET_SERVER\"}}";
	}

	private static String project(String name, String type, String options) {
		return "{\"name\":\"" + name + "\",\"publicIds\":[\"" + name + "\"],\"codeScopes\":[{\"name\":\"Default\","
				+ "\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":\"" + type + "\","
				+ "\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector Identifier\":\""
				+ name + "\"," + options + ",\"Included file names\":\"**.java\",\"Default branch name\":\"main\","
				+ "\"Enable branch analysis\":\"true\"}}]}";
	}

	/** GETs (or POSTs the JSON to) the stand-in's URL with basic credentials "user:token" and returns the answer. */
	private static String platform(String url, String credentials, String... json) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		if (json.length > 0) {
			request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json[0]));
		}
		HttpResponse<String> response = server.send(request, credentials);
		assertTrue(response.statusCode() < 300, url + ": " + response.body());
		return response.body();
	}

	/** Posts the webhook (200) and asserts that it queued the given trigger of the project (jobs stay queued). */
	private static void assertWebhookSchedules(String project, TriggerId<?> trigger, HttpRequest.Builder webhook,
			String payload) throws Exception {
		IndexLayer indexLayer = server.container.select(IndexLayer.class).get();
		InternalProjectId id = server.container.callOp(() -> indexLayer.resolveToInternalProjectId(project));
		var queue = indexLayer.openProgressIndex(id).createExternallyScheduledJobsSet(id,
				indexLayer.getMessageBroker());
		List<JobDescriptor> earlier = queue.getAllAndClear();
		HttpResponse<String> answer = server.send(webhook.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(payload)), null);
		List<JobDescriptor> queued = queue.getAllAndClear();
		// the scheduler takes them from there
		for (List<JobDescriptor> jobs : List.of(earlier, queued)) {
			for (JobDescriptor job : jobs) {
				queue.add(job);
			}
		}
		assertEquals(200, answer.statusCode(), answer.body());
		assertTrue(queued.stream().anyMatch(job -> job.getTriggerName().equals(trigger.getFullName())),
				queued.toString());
	}

	private static String send(String method, String path, String json, int status) throws Exception {
		HttpResponse<String> response = server.send(server.request(path).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
		assertEquals(status, response.statusCode(), path + ": " + response.body());
		return response.body();
	}
}
