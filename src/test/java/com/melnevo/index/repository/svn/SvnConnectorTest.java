package com.melnevo.index.repository.svn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/** A project on a local Subversion repository (trunk and branches), analysed through the server's scheduling. */
class SvnConnectorTest {

	private static final RunningServer SERVER = RunningServer.get();

	/**
	 * Three revisions (the last one creates a branch) become commits and the files of the trunk's head are the
	 * project's files, although the first synchronization reads only part of the log and runs again while the
	 * retriever it scheduled waits for it. A fourth revision committed later is picked up by the next polling.
	 */
	@Test
	void revisionsOfTheRepositoryAreTheProjectsCommits(@TempDir Path directory) throws Exception {
		FSRepositoryFactory.setup();
		SVNURL url = SVNRepositoryFactory.createLocalRepository(directory.resolve("repo").toFile(), true, false);
		SVNRepository repository = SVNRepositoryFactory.create(url);
		ISVNEditor editor = repository.getCommitEditor("layout", null);
		editor.openRoot(-1);
		editor.addDir("trunk", null, -1);
		addFile(editor, "trunk/A.java");
		editor.closeDir();
		editor.addDir("branches", null, -1);
		editor.closeDir();
		editor.closeDir();
		editor.closeEdit();
		commit(repository, "second", "trunk/B.java");
		editor = repository.getCommitEditor("branch", null);
		editor.openRoot(-1);
		editor.openDir("branches", -1);
		editor.addDir("branches/feature", "/trunk", 2);
		editor.closeDir();
		editor.closeDir();
		editor.closeDir();
		editor.closeEdit();

		assertEquals(204, post("external-credentials", "{\"credentialsName\":\"local-svn\",\"uri\":\"" + url
				+ "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":{\"connectorType\":"
				+ "\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"SVN\"}}").statusCode());
		HttpResponse<String> created = post("projects", "{\"name\":\"svn\",\"publicIds\":[\"svn\"],\"codeScopes\":"
				+ "[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":\"Subversion\","
				+ "\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector Identifier\":"
				+ "\"svn\",\"Account\":\"local-svn\",\"Included file names\":\"**.java\",\"Default branch name\":"
				+ "\"trunk\",\"Enable branch analysis\":true}}]}");
		assertEquals(201, created.statusCode(), created.body());
		// the first synchronization reads two log entries and asks to run again half a second later
		String log = "";
		for (int round = 0; round < 10 && !log.contains("\"revision\":\"3\""); round++) {
			Thread.sleep(round == 0 ? 0 : 500);
			ServerWorker.runJobs("svn", 300);
			log = SERVER.getAsAdmin("projects/svn/repository-logs").body();
		}
		for (String revision : new String[] { "1", "2", "3" }) {
			assertTrue(log.contains("\"revision\":\"" + revision + "\""), log);
		}
		assertTrue(log.contains("\"branchName\":\"feature\""), log);
		String files = SERVER.getAsAdmin("projects/svn/directory?uniform-path=").body();
		assertTrue(files.contains("A.java") && files.contains("B.java"), files);

		commit(repository, "fourth", "trunk/C.java");
		repository.closeSession();
		ServerWorker.runJobs("svn", 300);
		log = SERVER.getAsAdmin("projects/svn/repository-logs").body();
		assertTrue(log.contains("\"revision\":\"4\""), log);
		HttpResponse<String> file = SERVER.getAsAdmin("projects/svn/source-code-download/C.java");
		assertTrue(file.body().contains("class C"), file.statusCode() + file.body());
	}

	/** Commits one added file through SVNKit's commit editor. */
	private static void commit(SVNRepository repository, String message, String file) throws Exception {
		ISVNEditor editor = repository.getCommitEditor(message, null);
		editor.openRoot(-1);
		editor.openDir("trunk", -1);
		addFile(editor, file);
		editor.closeDir();
		editor.closeDir();
		editor.closeEdit();
	}

	/** Adds the file with a class named after it to the open directory. */
	private static void addFile(ISVNEditor editor, String file) throws Exception {
		editor.addFile(file, null, -1);
		editor.applyTextDelta(file, null);
		String name = file.substring(file.lastIndexOf('/') + 1, file.lastIndexOf('.'));
		String checksum = new SVNDeltaGenerator().sendDelta(file,
				new ByteArrayInputStream(("class " + name + " {}\n").getBytes(StandardCharsets.UTF_8)), editor, true);
		editor.closeFile(file, checksum);
	}

	private static HttpResponse<String> post(String path, String json) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + SERVER.adminKey);
	}
}
