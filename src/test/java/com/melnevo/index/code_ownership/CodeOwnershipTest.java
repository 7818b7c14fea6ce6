/*
 * Builds a local Git repository with four commits to one file and registers it with the running
 * server over its JSON REST API. Registration covers the clone directory, credentials, a copy of
 * the Java default profile with code ownership switched on, and a project. The test then runs the
 * project's jobs and reads the code ownership index at the head of master to check the edit count
 * per author. Every request goes through send, which fails the test on any status of 300 or more.
 */
package com.melnevo.index.code_ownership;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/** Code ownership of a Git project whose analysis profile enables it, as the running server records it. */
class CodeOwnershipTest {

	/**
	 * This single server instance is used by both the test and send.
	 */
	private static final RunningServer SERVER = RunningServer.get();

	/** Each edit of a file counts for its author, added to the counts of the commits before. */
	@Test
	void editsAreCountedPerAuthor() throws Exception {
		Path directory = Files.createTempDirectory("ownership-git");
		// The initial branch is master because the project connector later names master as its
		// default branch.
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			// Four commits by three authors, with the second author committing twice, yield the
			// expected counts of 2 and 1.
			for (String author : List.of("Ann", "Bob", "Cid", "Bob")) {
				// Appending a line on every pass makes each commit change the file; CREATE lets
				// the first pass create it.
				Files.writeString(directory.resolve("Shop.java"), "// " + author + "\n", StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
				git.add().addFilepattern(".").call();
				// The same identity is set as author and committer of each commit.
				PersonIdent ident = new PersonIdent(author, author.toLowerCase() + "@example.com");
				git.commit().setMessage("by " + author).setAuthor(ident).setCommitter(ident).call();
			}
		}
		// The server's Git clones go into a fresh temporary directory.
		send("options/server/git.clone.directory", "PUT",
				"{\"cloneDirectory\":\"" + Files.createTempDirectory("ownership-clones") + "\"}");
		// The credentials point at the local repository's file URI with an empty user and
		// password. The project's Account option refers to them by this credentialsName.
		send("external-credentials", "POST", "{\"credentialsName\":\"ownership-git\",\"uri\":\"" + directory.toUri()
				+ "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}");
		// The built-in Java default profile is fetched, renamed and given the ownership option,
		// then posted as a new profile named Ownership, which the project's code scope uses.
		ObjectNode profile = (ObjectNode) new ObjectMapper().readTree(SERVER.getAsAdmin(
				"analysis-profiles/Java%20(default)").body());
		profile.put("name", "Ownership").withObject("options").put("Enable Code Ownership Analysis", "true");
		send("analysis-profiles", "POST", profile.toString());
		send("projects", "POST", "{\"name\":\"ownership\",\"publicIds\":[\"ownership\"],\"codeScopes\":[{\"name\":"
				+ "\"Default\",\"profile\":\"Ownership\"}],\"connectors\":[{\"type\":\"Git\","
				+ "\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector Identifier\":"
				+ "\"git\",\"Account\":\"ownership-git\",\"Included file names\":\"**.java\","
				+ "\"Default branch name\":\"master\"}}]}");
		// Runs at most 500 jobs for the project, which includes cloning and analysis.
		ServerWorker.runJobs("ownership", 500);

		IndexLayer indexLayer = SERVER.container.select(IndexLayer.class).get();
		// The read runs inside callOp. The public id is resolved to the internal project id, and
		// readHead("master") reads the latest state of master. get(0) takes the single entry for
		// the one path asked.
		CodeOwnershipData ownership = SERVER.container.callOp(() -> indexLayer.openProjectStorageSystem(
				indexLayer.resolveProject(PublicProjectId.of("ownership")).getInternalId())
				.openProjectIndex(CodeOwnershipIndex.class, HistoryAccessOption.readHead("master"))
				.getCodeOwnershipData(List.of("Shop.java")).get(0));
		// The failure message prints the whole ownership data so all counts are visible.
		assertEquals(2, ownership.changesByAuthor().get("Bob"), ownership.toString());
		assertEquals(1, ownership.changesByAuthor().get("Cid"), ownership.toString());
	}

	/**
	 * Sends the JSON body with the given method as admin and fails the test on any status of 300
	 * or more, showing the path and response body.
	 */
	private static void send(String path, String method, String json) throws Exception {
		HttpResponse<String> response = SERVER.send(SERVER.request(path).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(json)), "admin:" + SERVER.adminKey);
		assertTrue(response.statusCode() < 300, path + ": " + response.body());
	}
}
