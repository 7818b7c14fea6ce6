package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.index.repository.git.gerrit.GerritChangeSynchronizer;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import local.gerrit.LocalGerritServer;

/**
 * A project with a Gerrit connector on the stand-in {@link LocalGerritServer} serving a two-branch repository as
 * project "shop/app". Gerrit announces ref updates through the post-commit hook.
 */
class GerritProjectJobsTest {

	private static LocalGerritServer gerrit;

	private static TwoBranchRepository repository;

	/** Starts Gerrit, creates the project through the API and runs its jobs. */
	@BeforeAll
	static void createProjectAndRunJobs() throws Exception {
		repository = PlatformProjects.createRepository();
		gerrit = LocalGerritServer.start(0, "token", Map.of("shop/app", repository.directory()));
		PlatformProjects.createAndAnalyse("gerrit", "GERRIT", "Gerrit", gerrit.getUrl(),
				"\"Project Name\":\"shop/app\"");
	}

	@AfterAll
	static void stopGerrit() {
		gerrit.close();
	}

	/** The project lists the commits and branches. */
	@Test
	void commitsAndBranchesAreListed() throws Exception {
		PlatformProjects.assertListsCommitsAndFeatureBranch("gerrit", repository.three(), repository.four());
	}

	/** A push announced by the post-commit hook schedules the change synchronizer, whose run lists the new commit. */
	@Test
	void pushIsAnnouncedByPostCommitHook() throws Exception {
		RevCommit pushed = PlatformProjects.commit(repository.directory(), "master", "Shop.java", "class Shop {\n}\n");
		announceRefUpdate();
		ServerWorker.runJobs("gerrit", 500);
		PlatformProjects.assertListsCommitsAndFeatureBranch("gerrit", pushed);
	}

	/**
	 * A change adding a disabled test gets one review, with the negative vote and the findings as comments; tolerating
	 * one of its findings updates the vote with the number of findings that remain.
	 */
	@Test
	void changeGetsVote() throws Exception {
		RevCommit patchSet;
		try (Git git = Git.open(repository.directory().toFile())) {
			git.branchCreate().setName("change").setStartPoint(repository.four()).call();
			patchSet = PlatformProjects.commit(repository.directory(), "change", "IgnoredTest.java",
					PlatformProjects.IGNORED_TEST);
			git.branchDelete().setBranchNames("change").setForce(true).call();
		}
		long change = gerrit.createChange("shop/app", "master", patchSet.getName());
		announceRefUpdate();
		ServerWorker.runJobs("gerrit", 500);
		List<Map<String, Object>> reviews = gerrit.getReviews(change);
		assertTrue(reviews.size() == 1 && reviews.get(0).get("labels").equals(Map.of("Code-Review", "-1"))
				&& reviews.get(0).get("message").toString().contains("found 3 new finding(s)")
				&& reviews.get(0).get("comments").toString().contains("IgnoredTest.java"), reviews.toString());
		RunningServer server = RunningServer.get();
		String t = "?t=" + URLEncoder.encode("_gerrit_/" + change + "/1:HEAD", StandardCharsets.UTF_8);
		String list = server.getAsAdmin("projects/gerrit/findings/list" + t).body();
		String id = list.replaceFirst("(?s).*\"id\":\"([^\"]+)\".*IgnoredTest.java.*", "$1");
		assertEquals(204, server.send(server.request("projects/gerrit/findings/tolerated" + t + "&operation=ADD")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"findingIds\":[\"" + id + "\"],\"blacklistInfo\":{\"rationale\":\"test\"}}")),
				"admin:" + server.adminKey).statusCode(), list);
		ServerWorker.runJobs("gerrit", 500);
		reviews = gerrit.getReviews(change);
		assertTrue(reviews.size() == 2 && reviews.get(1).get("message").equals("Findings were blacklisted or "
				+ "un-blacklisted in Melnevo. 2 new finding(s) remain in this patch set."), reviews.toString());
	}

	/** A project whose account has another token is refused with the connector's message. */
	@Test
	void wrongTokenIsRefused() throws Exception {
		HttpResponse<String> created = PlatformProjects.create("gerrit-wrong", "GERRIT", "Gerrit", gerrit.getUrl(),
				"other", "\"Project Name\":\"shop/app\"");
		assertEquals(400, created.statusCode(), created.body());
		assertTrue(created.body().contains("Could not list the Gerrit projects")
				&& created.body().contains("failed with status 401 (Unauthorized)"), created.body());
	}

	/** Announces an update of the project's refs through the post-commit hook, which schedules the synchronizer. */
	private static void announceRefUpdate() throws Exception {
		PlatformProjects.assertWebhookSchedules("gerrit", TriggerId.ofChangeSynchronizer(
				GerritChangeSynchronizer.class, "gerrit").getFullName(), RunningServer.get().request(
						"post-commit-hook?repository=" + URLEncoder.encode(gerrit.getUrl() + "shop/app/",
								StandardCharsets.UTF_8)), "");
	}
}
