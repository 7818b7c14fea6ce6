package com.melnevo.service.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;

import com.melnevo.ui.RunningServer;

/**
 * A project with a Git connector on a local repository, created through the API for a test; its first commit (an
 * hour ago, at {@code time}) adds a Java file with a disabled test.
 */
public record AnalyzedProject(Path directory, long time) {

	/** Creates the repository and the project (whose jobs are not run yet). */
	public static AnalyzedProject create(String project, String authorEmail) throws Exception {
		return create(project, authorEmail, "Java (default)");
	}

	/** Creates the repository and the project with the given analysis profile (its jobs are not run yet). */
	public static AnalyzedProject create(String project, String authorEmail, String profile) throws Exception {
		RunningServer server = RunningServer.get();
		AnalyzedProject created = new AnalyzedProject(Files.createTempDirectory(project),
				(System.currentTimeMillis() - 3_600_000) / 1000 * 1000);
		Git.init().setDirectory(created.directory.toFile()).setInitialBranch("master").call().close();
		created.commit("ShopTest", authorEmail, created.time);
		send(server, "options/server/git.clone.directory", "PUT",
				"{\"cloneDirectory\":\"" + Files.createTempDirectory("clones") + "\"}", 204);
		send(server, "external-credentials", "POST", "{\"credentialsName\":\"" + project + "\",\"uri\":\""
				+ created.directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}", 204);
		send(server, "projects", "POST", "{\"name\":\"" + project + "\",\"publicIds\":[\"" + project + "\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"" + profile + "\"}],\"connectors\":[{\"type\":"
				+ "\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector "
				+ "Identifier\":\"git\",\"Account\":\"" + project + "\",\"Included file names\":\"**.java\","
				+ "\"Default branch name\":\"master\"}}]}", 201);
		return created;
	}

	/** Commits a Java file of the given class with a disabled test, by the given author at the given time. */
	public void commit(String className, String authorEmail, long timestamp) throws Exception {
		Files.writeString(directory.resolve(className + ".java"), "import org.junit.Ignore;\nimport org.junit.Test;\n"
				+ "\npublic class " + className + " {\n\t@Ignore\n\t@Test\n\tpublic void test() {\n\t}\n}\n");
		try (Git git = Git.open(directory.toFile())) {
			git.add().addFilepattern(".").call();
			PersonIdent author = new PersonIdent("dev", authorEmail, new Date(timestamp), TimeZone.getTimeZone("UTC"));
			git.commit().setMessage(className).setAuthor(author).setCommitter(author).call();
		}
	}

	private static void send(RunningServer server, String path, String method, String json, int status)
			throws Exception {
		HttpResponse<String> response = server.send(server.request(path).header("Content-Type", "application/json")
				.method(method, BodyPublishers.ofString(json)), "admin:" + server.adminKey);
		assertEquals(status, response.statusCode(), response.body());
	}
}
