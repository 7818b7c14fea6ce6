package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.index.repository.git.gitea.GiteaChangeSynchronizer;
import com.melnevo.index.repository.git.gitea.GiteaMergeRequestUpdateTrigger;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import local.gitea.LocalGiteaServer;

/** A project with a Gitea connector on the stand-in {@link LocalGiteaServer} serving a two-branch repository. */
class GiteaProjectJobsTest {

	private static LocalGiteaServer gitea;

	private static TwoBranchRepository repository;

	/** Starts Gitea, creates the project through the API and runs its jobs. */
	@BeforeAll
	static void createProjectAndRunJobs() throws Exception {
		repository = PlatformProjects.createRepository();
		gitea = LocalGiteaServer.start(0, "token", Map.of("shop/app", repository.directory()));
		PlatformProjects.createAndAnalyse("gitea", "GITEA", "Gitea", gitea.getUrl(), "\"Repository Path\":\"shop/app\"");
	}

	@AfterAll
	static void stopGitea() {
		gitea.close();
	}

	/** The project lists the commits and branches; its creation added the webhook on Gitea. */
	@Test
	void commitsAndBranchesAreListed() throws Exception {
		PlatformProjects.assertListsCommitsAndFeatureBranch("gitea", repository.three(), repository.four());
		assertTrue(gitea.getHooks("shop/app").toString().contains("api/gitea/web-hook"), gitea.getHooks("shop/app")
				.toString());
	}

	/** A push announced by the webhook schedules the change synchronizer, whose run lists the new commit. */
	@Test
	void pushIsAnnouncedByWebhook() throws Exception {
		RevCommit pushed = PlatformProjects.commit(repository.directory(), "master", "Shop.java", "class Shop {\n}\n");
		PlatformProjects.assertWebhookSchedules("gitea", TriggerId.ofChangeSynchronizer(GiteaChangeSynchronizer.class,
				"gitea").getFullName(), RunningServer.get().request("gitea/web-hook").header("X-Gitea-Event", "push"),
				"{\"ref\":\"refs/heads/master\",\"repository\":{\"id\":1,\"full_name\":\"shop/app\"}}");
		ServerWorker.runJobs("gitea", 500);
		PlatformProjects.assertListsCommitsAndFeatureBranch("gitea", pushed);
	}

	/**
	 * A pull request adding a disabled test, announced by the webhook, gets the failed findings status on its head,
	 * the badges in its description and a review with the findings.
	 */
	@Test
	void pullRequestGetsStatusAndReview() throws Exception {
		RevCommit head = PlatformProjects.commit(repository.directory(), "feature", "IgnoredTest.java",
				PlatformProjects.IGNORED_TEST);
		long number = gitea.openPullRequest("shop/app", "feature", "master", "Ignored test");
		PlatformProjects.assertWebhookSchedules("gitea", TriggerId.ofPrivilegedTrigger(
				GiteaMergeRequestUpdateTrigger.class).getFullName(), RunningServer.get().request("gitea/web-hook")
						.header("X-Gitea-Event", "pull_request"), "{\"action\":\"opened\",\"number\":" + number
								+ ",\"pull_request\":{\"number\":" + number + "},\"repository\":{\"id\":1,"
								+ "\"full_name\":\"shop/app\"}}");
		ServerWorker.runJobs("gitea", 500);
		assertEquals("failure", gitea.getStatuses("shop/app", head.getName()).getFirst().get("status"),
				gitea.getStatuses("shop/app", head.getName()).toString());
		assertTrue(gitea.getDescription("shop/app", number).contains("<!-- Melnevo start -->"),
				gitea.getDescription("shop/app", number));
		assertTrue(gitea.getReviews("shop/app", number).toString().contains("IgnoredTest.java"),
				gitea.getReviews("shop/app", number).toString());
	}

	/** A project whose account has another token is refused with the connector's message. */
	@Test
	void wrongTokenIsRefused() throws Exception {
		HttpResponse<String> created = PlatformProjects.create("gitea-wrong", "GITEA", "Gitea", gitea.getUrl(),
				"other", "\"Repository Path\":\"shop/app\"");
		assertEquals(400, created.statusCode(), created.body());
		assertTrue(created.body().contains("failed with status 401 (Unauthorized)"), created.body());
	}
}
