package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.index.repository.git.gitlab.GitLabChangeSynchronizer;
import com.melnevo.index.resource.reparsing_dependency.ReparseRequiredIndex;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import local.gitlab.LocalGitLabServer;

/** A project with a GitLab connector on the stand-in {@link LocalGitLabServer} serving a two-branch repository. */
class GitLabRollbackTest {

	/**
	 * A rollback that the administrator forces to the second commit is carried out, although the connector's merge
	 * request synchronizer reads the revisions that upload retrievers write, and a commit pushed then is analysed.
	 */
	@Test
	void forcedRollbackIsCarriedOutAndLaterCommitIsAnalysed() throws Exception {
		TwoBranchRepository repository = PlatformProjects.createRepository();
		try (LocalGitLabServer gitlab = LocalGitLabServer.start(0, "token",
				Map.of("shop/app", repository.directory()))) {
			PlatformProjects.createAndAnalyse("gitlab-rollback", "GITLAB", "GitLab", gitlab.getUrl(),
					"\"Repository Path\":\"shop/app\"");
			RunningServer server = RunningServer.get();
			HttpRequest.Builder rollback = server.request("projects/gitlab-rollback/admin/debug/force-rollback")
					.header("Content-Type", "application/x-www-form-urlencoded");
			assertEquals(204, server.send(rollback.POST(HttpRequest.BodyPublishers.ofString("commit=master:"
					+ repository.two().getCommitTime() * 1000L)), "admin:" + server.adminKey).statusCode());
			ServerWorker.runJobs("gitlab-rollback", 500);

			PlatformProjects.commit(repository.directory(), "master", "IgnoredTest.java",
					PlatformProjects.IGNORED_TEST);
			PlatformProjects.assertWebhookSchedules("gitlab-rollback", TriggerId.ofChangeSynchronizer(
					GitLabChangeSynchronizer.class, "gitlab-rollback").getFullName(), server.request("gitlab/web-hook")
							.header("X-Gitlab-Event", "Push Hook"), "{\"repository\":{\"git_http_url\":\""
									+ repository.directory().toUri() + "\"}}");
			ServerWorker.runJobs("gitlab-rollback", 500);
			String findings = server.getAsAdmin("projects/gitlab-rollback/findings/list").body();
			assertTrue(findings.contains("IgnoredTest.java"), findings);
		}
	}

	/** A rollback removes the reparse entries of the rolled-back commits and keeps those of earlier commits. */
	@Test
	void rollbackRemovesReparseEntriesOfRolledBackCommits() throws Exception {
		ReparseRequiredIndex index = new ReparseRequiredIndex(new InMemoryStore());
		CommitDescriptor kept = new CommitDescriptor("master", 10);
		CommitDescriptor rolledBack = new CommitDescriptor("master", 20);
		index.storeAdditionalUniformPathsForReparsing(kept, Set.of("a.c"), Set.of());
		index.storeAdditionalUniformPathsForReparsing(rolledBack, Set.of("b.c"), Set.of());
		index.performRollback(Map.of("master", 10L), UUID.randomUUID());
		assertEquals(List.of("a.c"), index.getAdditionalReparsingRequiredPaths(kept));
		assertEquals(List.of(), index.getAdditionalReparsingRequiredPaths(rolledBack));
	}

	/** A second rollback of a live project, while it is still in rollback analysis, keeps it in rollback analysis. */
	@Test
	void secondRollbackKeepsRollbackAnalysis() throws Exception {
		ProjectAnalysisProgressIndex progress = new ProjectAnalysisProgressIndex(new InMemoryStore());
		progress.setAnalysisState(EAnalysisState.LIVE_ANALYSIS);
		progress.performRollback(Map.of("master", 20L));
		progress.performRollback(Map.of("master", 10L));
		assertEquals(EAnalysisState.ROLLBACK_ANALYSIS, progress.getAnalysisState());
	}
}
