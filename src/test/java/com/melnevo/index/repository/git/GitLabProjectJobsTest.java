package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.collections.DurableDistributedList;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.repository.git.gitlab.GitLabChangeSynchronizer;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;
import com.melnevo.service.webhook.github.GitHubApplicationWebhookService;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import local.gitlab.LocalGitLabServer;

/**
 * A project with a GitLab connector; GitLab is the stand-in {@link LocalGitLabServer} serving a local repository. The
 * project's jobs run, then the platforms' webhooks announce pushes to its repository.
 */
class GitLabProjectJobsTest {

	private static LocalGitLabServer gitlab;

	private static RunningServer server;

	/**
	 * Head of main after setup; the listing and summary tests look for its name.
	 */
	private static RevCommit first;

	/**
	 * Head of branch feature; the merge request test expects the stored merge request to carry
	 * this commit.
	 */
	private static RevCommit feature;

	/**
	 * File URI of the local repository; webhook payloads carry it as the repository's clone or
	 * remote URL.
	 */
	private static String cloneUrl;

	/** Starts GitLab, creates the project through the API and runs its jobs. */
	@BeforeAll
	static void createProjectAndRunJobs() throws Exception {
		// The server is shared; the options, credentials and apps set here stay in it after this
		// class.
		server = RunningServer.get();
		Path directory = Files.createTempDirectory("gitlab-repo");
		cloneUrl = directory.toUri().toString();
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			Files.writeString(directory.resolve("Shop.java"), "public class Shop {\n}\n");
			git.add().addFilepattern(".").call();
			first = git.commit().setMessage("first").call();
			// feature branches off the first commit and adds one more, so the repository holds two
			// commits in all, the commitsOverall of 2 that the summary test expects.
			git.checkout().setCreateBranch(true).setName("feature").call();
			Files.writeString(directory.resolve("Cart.java"), "public class Cart {\n}\n");
			git.add().addFilepattern(".").call();
			feature = git.commit().setMessage("cart").call();
			// Leaves main checked out in the working tree.
			git.checkout().setName("main").call();
		}
		// Serves the repository under path shop/app, the same path the connector's Repository Path
		// names and the payloads use.
		gitlab = LocalGitLabServer.start(0, "token", Map.of("shop/app", directory));
		// Set before the project exists, so its jobs clone into a fresh temporary directory.
		assertEquals(204, server.send(server.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("gitlab-clones") + "\"}")),
				"admin:" + server.adminKey).statusCode());
		assertEquals(204, post("external-credentials", "{\"credentialsName\":\"gitlab-account\",\"uri\":"
				+ "\"" + gitlab.getUrl() + "\",\"username\":\"bot\",\"password\":"
				+ "\"token\",\"connectorTypeInfo\":{\"connectorType\":\"SOURCE_CODE_REPOSITORY\","
				+ "\"connectorEnum\":\"GITLAB\"}}").statusCode());
		// The connector identifier gitlab is the one assertPushSchedulesUpdate passes to
		// TriggerId.ofChangeSynchronizer; a change here must change it there too.
		HttpResponse<String> created = post("projects", "{\"name\":\"GitLab Shop\",\"publicIds\":[\"gitlab-shop\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":"
				+ "\"GitLab\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{"
				+ "\"Connector Identifier\":\"gitlab\",\"Account\":\"gitlab-account\",\"Repository Path\":\"shop/app\","
				+ "\"Included file names\":\"**.java\",\"Default branch name\":\"main\","
				+ "\"Enable branch analysis\":\"true\"}}]}");
		assertEquals(201, created.statusCode(), created.body());
		// 500 caps the jobs run; a count strictly between 0 and 500 shows that jobs ran and that
		// none were left when the run ended.
		int jobs = ServerWorker.runJobs("gitlab-shop", 500);
		assertTrue(jobs > 0 && jobs < 500, "jobs run: " + jobs);
		// the Bitbucket Cloud app's installation (stored directly: no Bitbucket here confirms a posted one) and a
		// GitHub App with a webhook secret, for the webhooks
		ScopedSeContainer container = RunningServer.get().container;
		// clientKey bb-client is the issuer of the Bitbucket tests' JWTs, and sharedSecret is the
		// key the valid one is signed with.
		container.runOp(() -> container.select(IndexLayer.class).get().openGlobalIndex(
				BitbucketCloudInstallationIndex.class).addInstallation(JsonUtils.deserializeFromJson("{\"clientKey\":"
						+ "\"bb-client\",\"sharedSecret\":\"bitbucket-shared-secret-of-32-bytes\",\"principal\":{"
						+ "\"uuid\":\"bot\"}}", BitbucketCloudInstallationIndex.BitbucketInstallation.class)));
		// App id 42 and secret hook-secret match the X-GitHub-Hook-Installation-Target-ID header
		// and the signature key of the GitHub tests.
		GitHubApplicationDescription app = new GitHubApplicationDescription();
		app.appId = "42";
		app.webhookSecret = "hook-secret";
		container.runOp(() -> ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY,
				"auth.github.application", "42", app,
				container.select(IndexLayer.class).get().openGlobalIndex(ServerOptionIndex.class)));
	}

	@AfterAll
	static void stopGitLab() {
		gitlab.close();
	}

	/** Creating the project created the webhook on GitLab; the jobs stored the commits and branches, summarized. */
	@Test
	void commitsAndBranchesAreListed() throws Exception {
		assertTrue(gitlab.getHookUrls("shop/app").stream().anyMatch(url -> url.endsWith("gitlab/web-hook")),
				gitlab.getHookUrls("shop/app").toString());
		HttpResponse<String> log = server.getAsAdmin("projects/gitlab-shop/repository-logs");
		assertEquals(200, log.statusCode(), log.body());
		assertTrue(log.body().contains(first.getName()), log.body());
		HttpResponse<String> branches = server.getAsAdmin("projects/gitlab-shop/branches");
		assertEquals(200, branches.statusCode(), branches.body());
		assertTrue(branches.body().contains("feature"), branches.body());
		HttpResponse<String> summary = server.getAsAdmin("projects/gitlab-shop/repository-summary");
		assertEquals(200, summary.statusCode(), summary.body());
		// Two commits: first on main and cart on feature.
		assertTrue(summary.body().contains("\"commitsOverall\":2") && summary.body().contains(first.getName()),
				summary.body());
	}

	/**
	 * A GitLab merge request event of the project's repository schedules the update of that merge request, which
	 * stores it for the project.
	 */
	@Test
	void gitLabMergeRequestHookSchedulesMergeRequestUpdate() throws Exception {
		// The returned iid goes into the hook payload and must show up in the scheduled job's
		// parameter.
		int iid = gitlab.openMergeRequest("shop/app", "feature", "main", "Cart");
		List<JobDescriptor> jobs = sendHook(200, "gitlab/web-hook", "{\"object_kind\":\"merge_request\","
				+ "\"project\":{\"id\":1,\"path_with_namespace\":\"shop/app\",\"git_http_url\":\"" + cloneUrl
				+ "\"},\"object_attributes\":{\"iid\":" + iid + ",\"action\":\"open\",\"source_project_id\":1,"
				+ "\"target_project_id\":1}}", "X-Gitlab-Event", "Merge Request Hook");
		// The job is matched by the privileged trigger's full name and by a parameter string
		// containing "id": followed by the iid.
		String trigger = TriggerId.ofPrivilegedTrigger(GitLabMergeRequestUpdateTrigger.class).getFullName();
		assertTrue(jobs.stream().anyMatch(job -> job.getTriggerName().equals(trigger)
				&& String.valueOf(job.getParameter()).contains("\"id\":" + iid)), jobs.toString());
		// Running the jobs lets the update trigger store the merge request, whose listing then
		// includes feature's head commit.
		ServerWorker.runJobs("gitlab-shop", 500);
		HttpResponse<String> mergeRequests = server.getAsAdmin("projects/gitlab-shop/merge-requests");
		assertEquals(200, mergeRequests.statusCode(), mergeRequests.body());
		assertTrue(mergeRequests.body().contains(feature.getName()), mergeRequests.body());
	}

	/** A Gitea push to the repository's path schedules the project's change synchronizer. */
	@Test
	void giteaPushSchedulesUpdate() throws Exception {
		// Gitea's payload names the repository only by full_name shop/app, matched against the
		// connector's path.
		assertPushSchedulesUpdate("gitea/web-hook", "{\"repository\":{\"id\":1,\"full_name\":\"shop/app\"}}",
				"X-Gitea-Event", "push");
	}

	/** An Azure DevOps push to the repository (project "shop", repository "app") schedules the update. */
	@Test
	void azureDevOpsPushSchedulesUpdate() throws Exception {
		// No event header is sent; the event type git.push is only in the body, and the repository
		// is given by project name shop, repository name app and the remote URL.
		assertPushSchedulesUpdate("azure-devops-git/web-hook", "{\"eventType\":\"git.push\",\"message\":{\"text\":"
				+ "\"pushed\"},\"resource\":{\"repository\":{\"id\":\"r1\",\"name\":\"app\",\"remoteUrl\":\"" + cloneUrl
				+ "\",\"project\":{\"id\":\"p1\",\"name\":\"shop\"}}}}");
	}

	/**
	 * The Bitbucket Cloud app being installed, a push signed with the installation's secret to the repository
	 * (workspace "shop", repository "app") schedules the update.
	 */
	@Test
	void bitbucketCloudPushSchedulesUpdate() throws Exception {
		// Same secret as the stored installation; at 35 bytes it meets the 256-bit minimum that
		// MACSigner needs for HS256.
		String secret = "bitbucket-shared-secret-of-32-bytes";
		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256),
				new JWTClaimsSet.Builder().issuer("bb-client").build());
		jwt.sign(new MACSigner(secret.getBytes(StandardCharsets.UTF_8)));
		// The event is named both in the X-Event-Key header and in the body; the JWT goes in the
		// Authorization header with the JWT prefix.
		assertPushSchedulesUpdate("bitbucket-cloud/app/web-hook", "{\"event\":\"repo:push\",\"data\":{\"actor\":{"
				+ "\"links\":{},\"display_name\":\"Ann\",\"uuid\":\"ann\"},\"repository\":{\"workspace\":{"
				+ "\"uuid\":\"shop\",\"slug\":\"shop\"},\"full_name\":\"shop/app\",\"slug\":\"app\",\"links\":{"
				+ "\"clone\":[]},\"project\":{\"key\":\"P\"},\"uuid\":\"app\"}}}", "X-Event-Key", "repo:push",
				"Authorization", "JWT " + jwt.serialize());
	}

	/**
	 * A GitHub App's signed push to the repository's clone URL schedules the update, also through the legacy
	 * end-point (legacy API switch).
	 */
	@Test
	void gitHubPushSchedulesUpdate() throws Exception {
		String payload = "{\"repository\":{\"full_name\":\"shop/app\",\"clone_url\":\"" + cloneUrl
				+ "\",\"html_url\":\"https://github.com/shop/app\"}}";
		// The second path leaves the API path: sendHook's normalize turns it into the server's
		// github-hook endpoint beside it, and both must schedule the update.
		for (String path : new String[] { "github/web-hook", "../github-hook" }) {
			assertPushSchedulesUpdate(path, payload, "X-GitHub-Event", "push", "X-Hub-Signature-256",
					GitHubApplicationWebhookService.generateWebhookSignature(payload, "hook-secret"),
					"X-GitHub-Hook-Installation-Target-ID", "42");
		}
	}

	/** A GitHub push with a signature made with another secret is refused and schedules nothing. */
	@Test
	void gitHubPushWithWrongSignatureIsRefused() throws Exception {
		String payload = "{\"repository\":{\"clone_url\":\"" + cloneUrl + "\",\"html_url\":"
				+ "\"https://github.com/shop/app\"}}";
		// The signature is made with other-secret, not the app's hook-secret, so the server
		// answers 400 and the list of scheduled jobs stays empty.
		assertTrue(sendHook(400, "github/web-hook", payload, "X-GitHub-Event", "push", "X-Hub-Signature-256",
				GitHubApplicationWebhookService.generateWebhookSignature(payload, "other-secret"),
				"X-GitHub-Hook-Installation-Target-ID", "42").isEmpty());
	}

	/** A Bitbucket Cloud push whose JWT is signed with another secret is answered (200) but schedules nothing. */
	@Test
	void bitbucketCloudPushWithWrongSecretSchedulesNothing() throws Exception {
		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256),
				new JWTClaimsSet.Builder().issuer("bb-client").build());
		// A different 34-byte key; the issuer still names the stored installation, so only the
		// signature fails.
		jwt.sign(new MACSigner("another-shared-secret-of-32-bytes!".getBytes(StandardCharsets.UTF_8)));
		// Unlike GitHub, Bitbucket Cloud gets 200 here, and the test only shows that no job is
		// scheduled.
		assertTrue(sendHook(200, "bitbucket-cloud/app/web-hook", "{\"event\":\"repo:push\"}", "X-Event-Key",
				"repo:push", "Authorization", "JWT " + jwt.serialize()).isEmpty());
	}

	/** Sends the webhook and asserts that it scheduled the project's change synchronizer. */
	private static void assertPushSchedulesUpdate(String path, String body, String... headers) throws Exception {
		List<JobDescriptor> jobs = sendHook(200, path, body, headers);
		// Built from the connector class and the identifier gitlab given to the project in setup.
		String synchronizer = TriggerId.ofChangeSynchronizer(GitLabChangeSynchronizer.class, "gitlab").getFullName();
		assertTrue(jobs.stream().anyMatch(job -> job.getTriggerName().equals(synchronizer)), jobs.toString());
	}

	/** Sends the webhook, asserts its status and returns the project's jobs it scheduled (they stay scheduled). */
	private static List<JobDescriptor> sendHook(int status, String path, String body, String... headers)
			throws Exception {
		IndexLayer indexLayer = RunningServer.get().container.select(IndexLayer.class).get();
		InternalProjectId project = indexLayer.resolveProject(PublicProjectId.of("gitlab-shop")).getInternalId();
		DurableDistributedList<JobDescriptor> external = AnalysisProgressIndexBase.open(indexLayer, project)
				.createExternallyScheduledJobsSet(project, indexLayer.getMessageBroker());
		// Emptied first so that the returned list holds only what this hook schedules, not jobs
		// left by setup or earlier tests.
		external.getAllAndClear();
		// normalize resolves ".." segments in the path, which gitHubPushSchedulesUpdate uses to
		// reach an endpoint outside the API path.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.api + path).normalize())
				.header("Content-Type", "application/json");
		// The varargs are name/value pairs in order; an odd count makes headers[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		// Passes null where admin calls pass admin credentials, so the hook carries only its own
		// headers and signature.
		HttpResponse<String> hook = server.send(request.POST(HttpRequest.BodyPublishers.ofString(body)), null);
		assertEquals(status, hook.statusCode(), hook.body());
		// Taken and cleared to return them, then added back below so a later runJobs still runs
		// them, as the merge request test does.
		List<JobDescriptor> jobs = external.getAllAndClear();
		// the scheduler takes them from there
		for (JobDescriptor job : jobs) {
			external.add(job);
		}
		return jobs;
	}

	/**
	 * Posts JSON with admin credentials; the caller checks the status.
	 */
	private static HttpResponse<String> post(String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
	}
}
