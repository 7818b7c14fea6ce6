package com.melnevo.index.precommit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IProjectIndex;

import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/**
 * Pre-commit staging on a Git project analysed by its jobs: requests are staged as the pre-commit upload stages them
 * (the upload through the plug-in's client is tested in PreCommitClientTest), and the project's jobs put them on
 * pre-commit branches off an eligible base commit.
 */
class PreCommitStagingTest {

	private static final RunningServer SERVER = RunningServer.get();

	private static final String PROJECT = "precommit-git";

	private static String revision;

	@BeforeAll
	static void analyseProjectAndStageRequests() throws Exception {
		Path directory = Files.createTempDirectory(PROJECT);
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Path file = directory.resolve("src/Cart.java");
			Files.createDirectories(file.getParent());
			Files.writeString(file, "public class Cart {\n}\n");
			git.add().addFilepattern(".").call();
			PersonIdent ident = new PersonIdent(new PersonIdent("dev", "dev@example.org"),
					new Date(1_700_000_000_000L), TimeZone.getTimeZone("UTC"));
			revision = git.commit().setMessage("first").setAuthor(ident).setCommitter(ident).call().getName();
		}
		assertEquals(204, send("PUT", "options/server/git.clone.directory",
				"{\"cloneDirectory\":\"" + Files.createTempDirectory("precommit-clones") + "\"}"));
		assertEquals(204, send("POST", "external-credentials", "{\"credentialsName\":\"" + PROJECT + "\",\"uri\":\""
				+ directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}"));
		assertEquals(201, send("POST", "projects", "{\"name\":\"" + PROJECT + "\",\"publicIds\":[\"" + PROJECT
				+ "\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
				+ "\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchPattern\":\".*\","
				+ "\"timespan\":\"10 years\"}]},\"connectors\":[{\"type\":"
				+ "\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector "
				+ "Identifier\":\"git\",\"Account\":\"" + PROJECT + "\",\"Included file names\":\"**.java\","
				+ "\"Default branch name\":\"master\"}}]}"));
		ServerWorker.runJobs(PROJECT, 500);
		long now = System.currentTimeMillis();
		stage(new CommitDescriptor("__precommit__admin", now), List.of("no-such-revision", revision));
		stage(new CommitDescriptor("__precommit__other", now), List.of("no-such-revision"));
		stage(new CommitDescriptor("__precommit__old", now - 8 * 86_400_000L), List.of(revision));
		ServerWorker.runJobs(PROJECT, 500);
	}

	/** The server's pre-commit limits are the defaults of the limits option. */
	@Test
	void serverLimitsAreServed() throws Exception {
		HttpResponse<String> limits = SERVER.getAsAdmin("pre-commit/server-limits");
		assertEquals(200, limits.statusCode(), limits.body());
		assertEquals("{\"maxFileCount\":20,\"maxFileSizeBytes\":1000000,\"minSecondsBetweenUploads\":5}",
				limits.body());
	}

	/**
	 * The analysed Git commit is an eligible base: a request naming it among its hints starts the user's pre-commit
	 * branch off it and is persisted by the branch's jobs; a request without an eligible hint is discarded, and one
	 * older than the age limit (7 days) is deleted as stale (whether the daily cleanup or the retriever comes first).
	 */
	@Test
	void stagedRequestStartsPreCommitBranchOffEligibleBaseCommit() throws Exception {
		Optional<CommitDescriptor> base = SERVER.container
				.callOp(() -> index(PreCommitBaseCommitsIndex.class).getBaseCommit("__precommit__admin"));
		assertEquals(Optional.of(new CommitDescriptor("master", 1_700_000_000_000L)), base);
		List<CommitDescriptor> staged = SERVER.container
				.callOp(() -> index(ActivePreCommitRequestsIndex.class).getPreCommitCommits());
		assertEquals(List.of("__precommit__admin"), staged.stream().map(CommitDescriptor::getBranchName).toList());
		HttpResponse<String> debug = SERVER.getAsAdmin("projects/" + PROJECT + "/pre-commit/debug/staging-index");
		assertEquals(200, debug.statusCode(), debug.body());
	}

	/** Stages the request as the pre-commit upload does and schedules its retriever. */
	private static void stage(CommitDescriptor commit, List<String> revisionHints) throws Exception {
		SERVER.container.callOp(() -> {
			index(ActivePreCommitRequestsIndex.class).addRequest(commit,
					new PreCommitRequest(Map.of("src/Cart.java", "public class Cart {}\n"), revisionHints, false));
			IndexLayer indexLayer = SERVER.container.select(IndexLayer.class).get();
			ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(indexLayer, projectId(indexLayer),
					EExternalUploadType.PRE_COMMIT.getChangeRetriever().getFullName());
			return null;
		});
	}

	private static <I extends IProjectIndex> I index(Class<I> type) throws Exception {
		IndexLayer indexLayer = SERVER.container.select(IndexLayer.class).get();
		return indexLayer.openProjectStorageSystem(projectId(indexLayer)).openProjectIndex(type, null);
	}

	private static InternalProjectId projectId(IndexLayer indexLayer) throws Exception {
		return indexLayer.resolveProject(PublicProjectId.of(PROJECT)).getInternalId();
	}

	private static int send(String method, String path, String json) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", "application/json").method(method,
				HttpRequest.BodyPublishers.ofString(json)), "admin:" + SERVER.adminKey).statusCode();
	}
}
