package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;

import com.melnevo.index.repository.git.TwoBranchRepository;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/** The commits of a revision, on a Git project whose jobs ran, against the older repository-timestamp service. */
class RevisionCommitsServiceTest {

	/**
	 * A revision on master and on branch feature, full and abbreviated, lists the same commit as the older service; an
	 * unknown revision lists none, nor does the commit of branch gone, rolled back once the branch was deleted.
	 */
	@Test
	void commitsOfRevisionAreListed() throws Exception {
		TwoBranchRepository repository = ProjectFixture.gitAccount("revision-commits");
		// the branches' commits are processed with branch analysis only
		String connector = ProjectFixture.gitConnector("revision-commits").replace("\"Default branch name\"",
				"\"Enable branch analysis\":\"true\",\"Default branch name\"");
		HttpResponse<String> created = ProjectFixture.send("POST", "projects", "{\"name\":\"revision-commits\","
				+ "\"publicIds\":[\"revision-commits\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":"
				+ "\"Java (default)\"}],\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchPattern\":"
				+ "\".*\",\"timespan\":\"10 years\"}]},\"connectors\":[" + connector + "]}");
		assertEquals(201, created.statusCode(), created.body());
		RevCommit gone;
		try (Git git = Git.open(repository.directory().toFile())) {
			git.checkout().setCreateBranch(true).setName("gone").call();
			Files.writeString(repository.directory().resolve("gone.txt"), "gone");
			git.add().addFilepattern("gone.txt").call();
			gone = git.commit().setMessage("gone").call();
			git.checkout().setName("master").call();
			ServerWorker.runJobs("revision-commits", 500);
			git.branchDelete().setBranchNames("gone").setForce(true).call();
			ServerWorker.runJobs("revision-commits", 500);
		}
		RunningServer server = RunningServer.get();
		for (RevCommit commit : new RevCommit[] { repository.four(), repository.three() }) {
			for (String revision : new String[] { commit.getName(), commit.getName().substring(0, 8) }) {
				HttpResponse<String> older = server.send(HttpRequest.newBuilder(URI.create(server.api
						+ "../p/revision-commits/repository-timestamp-by-revision/" + revision).normalize()),
						"admin:" + server.adminKey);
				String commits = server.getAsAdmin("projects/revision-commits/revision/" + revision + "/commits")
						.body();
				assertTrue(older.body().contains(commit.getCommitTime() + "000"), older.body());
				assertEquals(older.body(), commits);
			}
		}
		assertEquals("[]", server.getAsAdmin("projects/revision-commits/revision/0123abcd/commits").body());
		assertEquals("[]", server.getAsAdmin("projects/revision-commits/revision/" + gone.getName() + "/commits")
				.body());
	}
}
