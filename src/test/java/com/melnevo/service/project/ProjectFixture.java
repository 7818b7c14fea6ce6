package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import com.melnevo.index.repository.git.TwoBranchRepository;
import com.melnevo.ui.RunningServer;

/** Calls of the running server as the administrator, and Git projects on local repositories for the tests here. */
final class ProjectFixture {

	private static boolean cloneDirectorySet;

	private ProjectFixture() {
	}

	/** Sends the JSON body (none if null) with the method to the path below the API, as the administrator. */
	static HttpResponse<String> send(String method, String path, String json) throws Exception {
		RunningServer server = RunningServer.get();
		return server.send(server.request(path).header("Content-Type", "application/json").method(method,
				json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)),
				"admin:" + server.adminKey);
	}

	/** Creates a {@link TwoBranchRepository} and external Git credentials of the name for it. */
	static TwoBranchRepository gitAccount(String name) throws Exception {
		TwoBranchRepository repository = TwoBranchRepository.create(Files.createTempDirectory(name));
		gitAccount(name, repository.directory());
		return repository;
	}

	/** Creates external Git credentials of the name for the repository in the directory, to be cloned. */
	static void gitAccount(String name, Path directory) throws Exception {
		HttpResponse<String> account = send("POST", "external-credentials", "{\"credentialsName\":\"" + name
				+ "\",\"uri\":\"" + directory.toUri() + "\",\"username\":\"\",\"password\":\"\","
				+ "\"connectorTypeInfo\":{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}");
		assertEquals(204, account.statusCode(), account.body());
		if (!cloneDirectorySet) {
			// without a clone directory the Git connector reads nothing
			assertEquals(204, send("PUT", "options/server/git.clone.directory", "{\"cloneDirectory\":\""
					+ Files.createTempDirectory("clones") + "\"}").statusCode());
			cloneDirectorySet = true;
		}
	}

	/** The JSON of a Git connector on the account. */
	static String gitConnector(String account) {
		return "{\"type\":\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{"
				+ "\"Connector Identifier\":\"git\",\"Account\":\"" + account + "\",\"Included file names\":\"**.txt\","
				+ "\"Default branch name\":\"master\"}}";
	}

	/** Creates a project of the id with a Git connector on a new {@link TwoBranchRepository} (to be cloned). */
	static TwoBranchRepository gitProject(String id) throws Exception {
		TwoBranchRepository repository = gitAccount(id);
		HttpResponse<String> created = send("POST", "projects", "{\"name\":\"" + id + "\",\"publicIds\":[\"" + id
				+ "\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"branchingConfiguration\":"
				+ "{\"branchConfigurations\":[{\"branchPattern\":\".*\",\"timespan\":\"10 years\"}]},\"connectors\":["
				+ gitConnector(id) + "]}");
		assertEquals(201, created.statusCode(), created.body());
		return repository;
	}
}
