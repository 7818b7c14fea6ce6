/*
 * Integration tests run against a shared running server. The one-time setup builds a local Git
 * repository in which "feature" branches off "master". It registers that repository through the
 * REST API as a project whose artificial merge request connector pairs the two branches, and runs
 * the project's jobs. It then adds a live commit to "feature" and stores the merge request's
 * encoded id. Each test calls one merge request endpoint, by that id or by the branch pair in
 * COMMITS, and checks the status and body. Some tests change the shared state (trigger mapping,
 * index, poll timestamp).
 */
package com.melnevo.service.merge_request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.PublicProjectId;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.api.progress.IBranchAnalysisStateChangeListener.ProjectContext;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.merge_request.voting.PostponedVoteSchedulingListener;
import com.melnevo.index.repository.MergeBaseResolver;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/**
 * The views of an analysed artificial merge request (branch "feature" into "master"): its finding delta, the postponed
 * votes debug view, test suggestions, repository and token element churn, parent info, single metric delta, changed
 * lines, its author's recent merge requests, the forced rerun of the synchronizers, the repository to trigger mapping
 * debug view and the clearing of the merge request index.
 */
class MergeRequestViewsTest {

	/**
	 * Branch:HEAD descriptors for source and target, appended to the endpoints that compare two
	 * commits instead of taking a merge request id.
	 */
	private static final String COMMITS = "?source=feature:HEAD&target=master:HEAD";

	/**
	 * Set once in the setup; every test and helper sends its requests through it.
	 */
	private static RunningServer server;

	/** The merge request's id with its repository, URL-encoded. */
	private static String mergeRequest;

	@BeforeAll
	static void analyseMergeRequest() throws Exception {
		server = RunningServer.get();
		// The credentials point at this account directory, and the repository lies at team/repo
		// below it, matching the connector's "Repository Path" option.
		Path account = Files.createTempDirectory("mr-views-git");
		Path directory = Files.createDirectories(account.resolve("team/repo"));
		// Master gets A.java; feature branches off it and adds B.java, so the merge base is
		// master's only commit and B.java is the feature's first change.
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			write(directory, "src/A.java", "public class A {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("base").call();
			git.checkout().setCreateBranch(true).setName("feature").call();
			write(directory, "src/B.java", "public class B {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("base of feature").call();
			git.checkout().setName("master").call();
		}
		// The server clones into a fresh temporary directory, set before the project is created.
		assertEquals(204, send("PUT", "options/server/git.clone.directory",
				"{\"cloneDirectory\":\"" + Files.createTempDirectory("mr-views-clones") + "\"}").statusCode());
		// The credentials name the account directory by its file URI, with empty username and
		// password; the connector refers to them through its "Account" option.
		assertEquals(204, send("POST", "external-credentials", "{\"credentialsName\":\"mr-views-git\",\"uri\":\""
				+ account.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		// The single connector turns the branch pair "feature -> master" into an artificial merge
		// request and includes only .java files.
		HttpResponse<String> created = send("POST", "projects", "{\"name\":\"MR Views\",\"publicIds\":"
				+ "[\"mr-views\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
				+ "\"connectors\":[{\"type\":\"Artificial Merge Request Connector\","
				+ "\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{"
				+ "\"Connector Identifier\":\"repo\",\"Account\":\"mr-views-git\",\"Repository Path\":\"team/repo\","
				+ "\"Included file names\":\"**.java\",\"Default branch name\":\"master\","
				+ "\"Branches for artificial merge requests\":\"feature -> master\"}}]}");
		// Passing the body as message shows the server's error text if creation fails.
		assertEquals(201, created.statusCode(), created.body());
		// Finishes the initial analysis before the next commit, so that commit is analysed live
		// rather than as part of the initial analysis.
		ServerWorker.runJobs("mr-views", 1000);
		// the merge request is voted on for commits analysed live, after the initial analysis
		try (Git git = Git.open(directory.toFile())) {
			git.checkout().setName("feature").call();
			// A test that is both ignored and annotated as a test; the delta test expects its
			// "Avoid disabled JUnit tests" finding.
			write(directory, "src/IgnoredTest.java", "import org.junit.Ignore;\nimport org.junit.Test;\n\n"
					+ "public class IgnoredTest {\n\t@Ignore\n\t@Test\n\tpublic void test() {\n\t}\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("ignored test").call();
			git.checkout().setName("master").call();
		}
		// The hook names the repository by its URI so the server fetches the new feature commit;
		// the jobs that follow analyse it.
		assertEquals(204, send("POST", "post-commit-hook?repository=" + directory.toUri(), "").statusCode());
		ServerWorker.runJobs("mr-views", 1000);
		String list = server.getAsAdmin("projects/mr-views/merge-requests").body();
		// Takes the first idWithRepository in the JSON list; the setup creates a single branch
		// pair, so this is the feature-to-master request.
		Matcher id = Pattern.compile("\"idWithRepository\":\"([^\"]+)\"").matcher(list);
		assertTrue(id.find(), list);
		// Encoded because the id is used as a path segment in the URLs that follow.
		mergeRequest = URLEncoder.encode(id.group(1), StandardCharsets.UTF_8);
	}

	@Test
	void deltaListsTheAddedFinding() throws Exception {
		HttpResponse<String> delta = server.getAsAdmin("projects/mr-views/merge-requests/" + mergeRequest + "/delta");
		assertEquals(200, delta.statusCode(), delta.body());
		assertTrue(delta.body().contains("Avoid disabled JUnit tests"), delta.body());
	}

	/** A recorded postponed vote is shown, scheduled when its source branch goes live and consumed by the vote. */
	@Test
	void postponedVoteIsRecordedAndConsumedWhenItsSourceBranchGoesLive() throws Exception {
		String path = "projects/mr-views/merge-requests/debug/postponed-votes";
		// Posting the encoded id to the debug path records a postponed vote for this merge
		// request.
		assertEquals(204, send("POST", path + "/" + mergeRequest, "").statusCode());
		HttpResponse<String> view = server.getAsAdmin(path);
		assertEquals(200, view.statusCode(), view.body());
		// The recorded entry shows up under the repository path team/repo.
		assertTrue(view.body().contains("# Postponed Votes:") && view.body().contains("team/repo/"), view.body());
		// Calls the listener directly inside the container, reporting that "feature" entered live
		// analysis, instead of waiting for a real state change.
		server.container.runOp(() -> {
			IndexLayer indexLayer = server.container.select(IndexLayer.class).get();
			new PostponedVoteSchedulingListener().onBranchAnalysisStateChange("feature", null,
					EAnalysisState.LIVE_ANALYSIS, new ProjectContext(indexLayer.resolveToInternalProjectId("mr-views"),
							indexLayer));
		});
		// Runs the vote the listener scheduled, which consumes the postponed entry.
		ServerWorker.runJobs("mr-views", 1000);
		assertFalse(server.getAsAdmin(path).body().contains("team/repo/"));
	}

	@Test
	void repositoryTriggerMappingIsShownAndDeleted() throws Exception {
		String path = "projects/mr-views/merge-requests/debug/repository-trigger-mapping-index";
		String dump = server.getAsAdmin(path).body();
		// Dump lines read "<first>: <second> (repo)"; the two groups capture the non-space tokens
		// of the first such line.
		Matcher mapping = Pattern.compile("(\\S+): (\\S+) \\(repo\\)").matcher(dump);
		assertTrue(mapping.find(), dump);
		// The delete path takes both tokens as URL-encoded segments, the second suffixed with
		// "#repo".
		assertEquals(204, send("DELETE", path + "/" + URLEncoder.encode(mapping.group(1), StandardCharsets.UTF_8)
				+ "/" + URLEncoder.encode(mapping.group(2) + "#repo", StandardCharsets.UTF_8), "").statusCode());
		// The whole matched line must be gone after the delete.
		assertFalse(server.getAsAdmin(path).body().contains(mapping.group()));
	}

	@Test
	void clearedIndexKeepsThePollTimestamp() throws Exception {
		// Read before clearing so the test can check that clearing leaves the timestamp unchanged.
		Instant poll = lastMergeRequestPoll();
		assertEquals(204, send("DELETE", "projects/mr-views/merge-requests/clear-index-without-polling-timestamps", "")
				.statusCode());
		assertEquals(poll, lastMergeRequestPoll());
		// With the index cleared the list holds no merge request.
		assertFalse(server.getAsAdmin("projects/mr-views/merge-requests").body().contains("idWithRepository"));
		// a rerun of the synchronizers polls the merge request again
		assertEquals(204, send("POST", "merge-requests/rerun-synchronizers", "").statusCode());
		ServerWorker.runJobs("mr-views", 1000);
		// Rerunning the synchronizers also restores the list for the tests that need the merge
		// request.
		assertTrue(server.getAsAdmin("projects/mr-views/merge-requests").body().contains("idWithRepository"));
	}

	@Test
	void testSuggestionsNeedTestwiseCoverage() throws Exception {
		// No test-wise coverage was uploaded for these commits.
		HttpResponse<String> suggestions = server
				.getAsAdmin("projects/mr-views/merge-requests/test-suggestions" + COMMITS);
		assertEquals(200, suggestions.statusCode(), suggestions.body());
		// without test-wise coverage no test is impacted
		assertTrue(suggestions.body().contains("\"hasTestwiseCoverage\":false")
				&& suggestions.body().contains("\"impactedTests\":[]"), suggestions.body());
	}

	@Test
	void repositoryChurnListsTheFeatureCommit() throws Exception {
		HttpResponse<String> churn = server.getAsAdmin("projects/mr-views/merge-requests/repository-churn" + COMMITS);
		assertEquals(200, churn.statusCode(), churn.body());
		// "ignored test" is the live commit's message. The quoted "\"base\"" matches only master's
		// commit message "base", not "base of feature", so commits reachable from the target are
		// excluded.
		assertTrue(churn.body().contains("ignored test") && !churn.body().contains("\"base\""), churn.body());
	}

	@Test
	void parentInfoCacheKeyServesTokenElementChurn() throws Exception {
		HttpResponse<String> info = server.getAsAdmin("projects/mr-views/merge-requests/parent-info" + COMMITS);
		assertEquals(200, info.statusCode(), info.body());
		assertTrue(info.body().contains("\"mergeBase\":{\"branchName\":\"master\""), info.body());
		// The first cacheStorageKey (word characters only) from the parent info is passed as
		// merge-base-cache-key to the churn request.
		String key = Pattern.compile("\"cacheStorageKey\":\"(\\w+)\"").matcher(info.body()).results().findFirst()
				.orElseThrow().group(1);
		HttpResponse<String> churn = server.getAsAdmin(
				"projects/mr-views/merge-requests/token-element-churn" + COMMITS + "&merge-base-cache-key=" + key);
		assertEquals(200, churn.statusCode(), churn.body());
		// A.java is unchanged between the merge base and feature, so only the added file appears.
		assertTrue(churn.body().contains("src/IgnoredTest.java") && !churn.body().contains("src/A.java"),
				churn.body());
	}

	@Test
	void singleMetricDeltaTableListsTheAddedLines() throws Exception {
		// Metric name "Lines of Code", URL-encoded, compared from master to feature with an empty
		// uniform path.
		HttpResponse<String> table = server.getAsAdmin("projects/mr-views/merge-requests/single-metric/delta-table"
				+ "?metric-name=Lines%20of%20Code&t1=master:HEAD&t2=feature:HEAD&uniform-path=");
		assertEquals(200, table.statusCode(), table.body());
		// The file is absent on master, so its change value equals its absolute value and it is
		// marked ADD.
		assertTrue(table.body().contains("{\"path\":\"src/IgnoredTest.java\",\"changeValue\":10.0,"
				+ "\"absoluteValue\":10.0,\"trendColor\":\"#3c3c3c\",\"changeType\":\"ADD\""), table.body());
	}

	/** An added file has no start value to relate its delta to; it counts as grown by 100%. */
	@Test
	void entryBasedPercentageOfAnAddedFileIsWhole() throws Exception {
		HttpResponse<String> table = server.getAsAdmin("projects/mr-views/merge-requests/single-metric/delta-table"
				+ "?metric-name=Lines%20of%20Code&t1=master:HEAD&t2=feature:HEAD&uniform-path="
				+ "&calculate-entry-based-delta-percentage=true");
		assertEquals(200, table.statusCode(), table.body());
		assertTrue(table.body().contains("{\"path\":\"src/IgnoredTest.java\",\"changeValue\":10.0,"
				+ "\"absoluteValue\":10.0,\"trendColor\":\"#3c3c3c\",\"changeType\":\"ADD\","
				+ "\"deltaChangePercentage\":1.0}"), table.body());
	}

	@Test
	void changedLinesOfAnAddedFileAreAllItsLines() throws Exception {
		// Origin and current path are the same because the file was added, not moved.
		HttpResponse<String> lines = server.getAsAdmin("projects/mr-views/merge-requests/" + mergeRequest
				+ "/test-coverage/changed-lines?origin-path=src/IgnoredTest.java&path=src/IgnoredTest.java");
		assertEquals(200, lines.statusCode(), lines.body());
		// Every line of an added file counts as changed.
		assertEquals("[1,2,3,4,5,6,7,8,9,10]", lines.body());
	}

	@Test
	void testCoverageCountsTheCoveredChangedLines() throws Exception {
		// line 1 of B.java (added on the feature branch) is covered, line 2 is not
		String boundary = "mr-boundary";
		String report = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><report name=\"r\"><package name=\"\">"
				+ "<sourcefile name=\"B.java\"><line nr=\"1\" mi=\"0\" ci=\"2\" mb=\"0\" cb=\"0\"/>"
				+ "<line nr=\"2\" mi=\"2\" ci=\"0\" mb=\"0\" cb=\"0\"/></sourcefile></package></report>";
		// Multipart upload into an auto-created session of partition "unit", attached to the head
		// of feature; like every admin request it authenticates with the admin key.
		HttpResponse<String> upload = server.send(server.request("projects/mr-views/external-analysis/session/"
				+ "auto-create/report?format=JACOCO&partition=unit&t=feature:HEAD")
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString("--" + boundary + "\r\nContent-Disposition: form-data; "
						+ "name=\"report\"; filename=\"report\"\r\nContent-Type: application/octet-stream\r\n\r\n"
						+ report + "\r\n--" + boundary + "--\r\n")), "admin:" + server.adminKey);
		assertEquals(204, upload.statusCode(), upload.body());
		ServerWorker.runJobs("mr-views", 1000);
		// the upload is no code commit: the merge request's relevant commits are the two Git commits of "feature"
		assertEquals(2, server.container.callOp(() -> {
			IndexLayer indexLayer = server.container.select(IndexLayer.class).get();
			CommitDescriptorIndex commits = indexLayer.openCommitDescriptorIndex("mr-views");
			return MergeRequestUtils.determineRelevantCommitsInMergeRequest(indexLayer.openNonHistorizedProjectIndex(
					RepositoryLogIndex.class, "mr-views"), MergeBaseResolver.computeMergeBaseInfo(
							UnresolvedCommitDescriptorUtils.parseAndResolveCommit("feature:HEAD", () -> commits),
							UnresolvedCommitDescriptorUtils.parseAndResolveCommit("master:HEAD", () -> commits), commits)
					.orElseThrow()).size();
		}));
		HttpResponse<String> coverage = server.getAsAdmin("projects/mr-views/merge-requests/" + mergeRequest
				+ "/test-coverage");
		assertEquals(200, coverage.statusCode(), coverage.body());
		// B.java has no origin path and one of its two coverable lines covered.
		assertTrue(coverage.body().contains("\"files\":[{\"uniformPath\":\"src/B.java\",\"originPath\":null,"
				+ "\"coveredLines\":1,\"coverableLines\":2}]"), coverage.body());
	}

	@Test
	void recentMergeRequestsOfItsAuthor() throws Exception {
		// Creates a second user, whose access key is the response body of the next request.
		assertEquals(204, send("PUT", "users/alice-mock", "{\"firstName\":\"Alice\",\"password\":\"alice-Pass1\"}")
				.statusCode());
		String key = send("POST", "users/alice-mock/access-key", "").body();
		// The Observer role on the project lets the user see its merge requests.
		assertEquals(204, send("POST", "roles/project-role-assignments/mr-views", "{\"additions\":[{"
				+ "\"subjectType\":\"USER\",\"subjectId\":\"alice-mock\",\"roleName\":\"Observer\"}],"
				+ "\"removals\":[]}").statusCode());
		// Authenticates as the new user, not as admin.
		HttpResponse<String> recent = server.send(server.request("recent/merge-requests"), "alice-mock:" + key);
		assertEquals(200, recent.statusCode(), recent.body());
		assertTrue(recent.body().contains("\"title\":\"Request to merge feature into master\"")
				&& recent.body().contains("\"role\":\"AUTHOR\""), recent.body());
	}

	@Test
	void synchronizerRerunPollsTheMergeRequestsAgain() throws Exception {
		assertEquals(204, send("POST", "merge-requests/rerun-synchronizers", "").statusCode());
		// The rerun resets the poll timestamp to the epoch until the jobs poll again.
		assertEquals(Instant.EPOCH, lastMergeRequestPoll());
		ServerWorker.runJobs("mr-views", 1000);
		// After the jobs the poll is stamped with a real time.
		assertTrue(lastMergeRequestPoll().isAfter(Instant.EPOCH));
	}

	/**
	 * Reads the poll timestamp stored for the repository path team/repo in the project's merge
	 * request index; orElseThrow fails if none is recorded.
	 */
	private static Instant lastMergeRequestPoll() throws Exception {
		return server.container.callOp(() -> {
			IndexLayer indexLayer = server.container.select(IndexLayer.class).get();
			return indexLayer.openNonHistorizedProjectIndex(MergeRequestIndex.class,
					indexLayer.resolveProject(PublicProjectId.of("mr-views")).getInternalId())
					.getLastMergeRequestPollTimestamp("team/repo").orElseThrow();
		});
	}

	/**
	 * Creates missing parent directories, so paths such as src/A.java can be written into an empty
	 * repository.
	 */
	private static void write(Path directory, String path, String content) throws Exception {
		Path file = directory.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
	}

	/**
	 * Every request authenticates as admin with a JSON content type; an empty string sends an
	 * empty body.
	 */
	private static HttpResponse<String> send(String method, String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
	}
}
