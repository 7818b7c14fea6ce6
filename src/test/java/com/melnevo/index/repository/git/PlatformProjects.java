package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.collections.DurableDistributedList;

import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/**
 * Projects of the {@link RunningServer} on a hosting platform's stand-in, each on a {@link TwoBranchRepository}: their
 * creation through the API, webhooks announcing changes, and commits to the repository.
 */
final class PlatformProjects {

	/** A JUnit test that is disabled: three findings of a pull request adding it. */
	static final String IGNORED_TEST = "import org.junit.Ignore;\nimport org.junit.Test;\n\npublic class IgnoredTest {"
			+ "\n\t@Ignore\n\t@Test\n\tpublic void test() {\n\t}\n}\n";

	private static final RunningServer SERVER = RunningServer.get();

	private PlatformProjects() {
	}

	/** Creates the two-branch repository and a clone directory of its own for the server. */
	static TwoBranchRepository createRepository() throws Exception {
		assertEquals(204, SERVER.send(SERVER.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("platform-clones") + "\"}")),
				"admin:" + SERVER.adminKey).statusCode());
		return TwoBranchRepository.create(Files.createTempDirectory("platform-repo"));
	}

	/**
	 * Creates an account of the connector with the URI and token, then the project (branch analysis of Java files)
	 * with the connector's options; returns the answer to the project's creation.
	 */
	static HttpResponse<String> create(String project, String connectorEnum, String connectorType, String uri,
			String token, String options) throws Exception {
		assertEquals(204, post("external-credentials", "{\"credentialsName\":\"" + project + "-account\",\"uri\":\""
				+ uri + "\",\"username\":\"bot\",\"password\":\"" + token + "\",\"connectorTypeInfo\":{"
				+ "\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"" + connectorEnum + "\"}}")
				.statusCode());
		return post("projects", "{\"name\":\"" + project + "\",\"publicIds\":[\"" + project + "\"],\"codeScopes\":[{"
				+ "\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"branchingConfiguration\":{"
				+ "\"branchConfigurations\":[{\"branchPattern\":\".*\",\"timespan\":\"10 years\"}]},\"connectors\":[{"
				+ "\"type\":\"" + connectorType + "\",\"connectorIdentifierOptionName\":\"Connector Identifier\","
				+ "\"options\":{\"Connector Identifier\":\"" + project + "\",\"Account\":\"" + project + "-account\","
				+ options + ",\"Included file names\":\"**.java\",\"Default branch name\":\"master\","
				+ "\"Enable branch analysis\":\"true\"}}]}");
	}

	/** Creates the project as {@link #create} does and runs its jobs. */
	static void createAndAnalyse(String project, String connectorEnum, String connectorType, String uri,
			String options) throws Exception {
		HttpResponse<String> created = create(project, connectorEnum, connectorType, uri, "token", options);
		assertEquals(201, created.statusCode(), created.body());
		int jobs = ServerWorker.runJobs(project, 500);
		assertTrue(jobs > 0 && jobs < 500, "jobs run: " + jobs);
	}

	/** Asserts that the project lists the commits in its repository log and the branch "feature". */
	static void assertListsCommitsAndFeatureBranch(String project, RevCommit... commits) throws Exception {
		HttpResponse<String> log = SERVER.getAsAdmin("projects/" + project + "/repository-logs");
		assertEquals(200, log.statusCode(), log.body());
		for (RevCommit commit : commits) {
			assertTrue(log.body().contains(commit.getName()), log.body());
		}
		HttpResponse<String> branches = SERVER.getAsAdmin("projects/" + project + "/branches");
		assertTrue(branches.body().contains("\"feature\""), branches.body());
	}

	/** Commits the file with the content on the branch of the repository; returns the commit. */
	static RevCommit commit(Path directory, String branch, String file, String content) throws Exception {
		try (Git git = Git.open(directory.toFile())) {
			git.checkout().setName(branch).call();
			Files.writeString(directory.resolve(file), content);
			git.add().addFilepattern(file).call();
			RevCommit commit = git.commit().setMessage("add " + file).call();
			git.checkout().setName("master").call();
			return commit;
		}
	}

	/**
	 * Posts the webhook (as administrator) and asserts that it scheduled the given trigger of the project, which
	 * stays scheduled.
	 */
	static void assertWebhookSchedules(String project, String trigger, HttpRequest.Builder webhook, String payload)
			throws Exception {
		IndexLayer indexLayer = SERVER.container.select(IndexLayer.class).get();
		InternalProjectId id = SERVER.container.callOp(
				() -> indexLayer.resolveProject(PublicProjectId.of(project)).getInternalId());
		DurableDistributedList<JobDescriptor> external = AnalysisProgressIndexBase.open(indexLayer, id)
				.createExternallyScheduledJobsSet(id, indexLayer.getMessageBroker());
		external.getAllAndClear();
		HttpResponse<String> answer = SERVER.send(webhook.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(payload)), "admin:" + SERVER.adminKey);
		assertTrue(answer.statusCode() == 200 || answer.statusCode() == 204, answer.statusCode() + answer.body());
		List<JobDescriptor> jobs = external.getAllAndClear();
		for (JobDescriptor job : jobs) {
			external.add(job);
		}
		assertTrue(jobs.stream().anyMatch(job -> job.getTriggerName().equals(trigger)), jobs.toString());
	}

	private static HttpResponse<String> post(String path, String json) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + SERVER.adminKey);
	}
}
