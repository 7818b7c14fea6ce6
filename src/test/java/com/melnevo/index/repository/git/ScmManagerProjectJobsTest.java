package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.index.repository.git.scm_manager.ScmManagerChangeSynchronizer;
import com.melnevo.index.repository.git.scm_manager.ScmManagerMergeRequestUpdateTrigger;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import local.scmmanager.LocalScmManagerServer;

/**
 * A project with an SCM-Manager connector on the stand-in {@link LocalScmManagerServer} (context path "scm/") serving
 * a two-branch repository.
 */
class ScmManagerProjectJobsTest {

	private static LocalScmManagerServer scmManager;

	private static TwoBranchRepository repository;

	private static String cloneUrl;

	/** Starts SCM-Manager, creates the project through the API and runs its jobs. */
	@BeforeAll
	static void createProjectAndRunJobs() throws Exception {
		repository = PlatformProjects.createRepository();
		scmManager = LocalScmManagerServer.start(0, "token", Map.of("shop/app", repository.directory()));
		cloneUrl = scmManager.getUrl() + "scm/repo/shop/app";
		PlatformProjects.createAndAnalyse("scm", "SCM_MANAGER", "SCM-Manager", scmManager.getUrl() + "scm/",
				"\"Repository Path\":\"shop/app\"");
	}

	@AfterAll
	static void stopScmManager() {
		scmManager.close();
	}

	/** The project lists the commits and branches; its creation told the plugin the server's URL. */
	@Test
	void commitsAndBranchesAreListed() throws Exception {
		PlatformProjects.assertListsCommitsAndFeatureBranch("scm", repository.three(), repository.four());
		assertNotNull(scmManager.getMelnevoUrl("shop/app"));
	}

	/** A push announced by the webhook schedules the change synchronizer, whose run lists the new commit. */
	@Test
	void pushIsAnnouncedByWebhook() throws Exception {
		RevCommit pushed = PlatformProjects.commit(repository.directory(), "master", "Shop.java", "class Shop {\n}\n");
		PlatformProjects.assertWebhookSchedules("scm", TriggerId.ofChangeSynchronizer(
				ScmManagerChangeSynchronizer.class, "scm").getFullName(), RunningServer.get().request(
						"scm-manager/web-hook").header("X-SCM-Event", "SCM-Push-Event"), "{\"repositoryId\":"
								+ "\"shop/app\",\"repositoryUrl\":\"" + cloneUrl + "\",\"branchName\":\"master\"}");
		ServerWorker.runJobs("scm", 500);
		PlatformProjects.assertListsCommitsAndFeatureBranch("scm", pushed);
	}

	/**
	 * A pull request adding a disabled test, announced by the webhook, gets the failed CI status, the findings badge
	 * and the findings as comments on their lines.
	 */
	@Test
	void pullRequestGetsStatusAndComments() throws Exception {
		PlatformProjects.commit(repository.directory(), "feature", "IgnoredTest.java", PlatformProjects.IGNORED_TEST);
		long id = scmManager.openPullRequest("shop/app", "feature", "master", "Ignored test");
		PlatformProjects.assertWebhookSchedules("scm", TriggerId.ofPrivilegedTrigger(
				ScmManagerMergeRequestUpdateTrigger.class).getFullName(), RunningServer.get().request(
						"scm-manager/web-hook").header("X-SCM-Event", "SCM-Pull-Request-Created-Event"),
				"{\"repositoryId\":\"shop/app\",\"repositoryUrl\":\"" + cloneUrl + "\",\"pullRequestId\":\"" + id
						+ "\"}");
		ServerWorker.runJobs("scm", 500);
		assertEquals("FAILURE", scmManager.getCiStatuses("shop/app", id).getFirst().get("status"),
				scmManager.getCiStatuses("shop/app", id).toString());
		assertTrue(scmManager.getFindingsBadge("shop/app", id).contains("findings"), scmManager.getFindingsBadge(
				"shop/app", id));
		assertTrue(scmManager.getComments("shop/app", id).toString().contains("file=IgnoredTest.java"), scmManager
				.getComments("shop/app", id).toString());
	}

	/** A project whose account has another token is refused with the connector's message. */
	@Test
	void wrongTokenIsRefused() throws Exception {
		HttpResponse<String> created = PlatformProjects.create("scm-wrong", "SCM_MANAGER", "SCM-Manager",
				scmManager.getUrl() + "scm/", "other", "\"Repository Path\":\"shop/app\"");
		assertEquals(400, created.statusCode(), created.body());
		assertTrue(created.body().contains("failed with status 401 (Unauthorized)"), created.body());
	}
}
