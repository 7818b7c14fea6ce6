package com.melnevo.index.repository.tfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import local.tfs.LocalTfsServer;

/**
 * Projects with a TFVC connector on the stand-in of a TFS collection: project $/Proj, whose branch main holds one
 * file, added by changeset 1. It accepts only the token "right".
 */
class TfsConnectorTest {

	private static final RunningServer SERVER = RunningServer.get();

	/** The connector's validation asks the server for its projects; the refusal of the token rejects the project. */
	@Test
	void projectWithWrongTokenIsRejected() throws Exception {
		try (LocalTfsServer tfs = startCollection()) {
			HttpResponse<String> created = createProject(tfs, "tfs-refused", "wrong");
			assertEquals(400, created.statusCode(), created.body());
			assertTrue(created.body().contains("401"), created.body());
		}
	}

	/** The connector's jobs import changeset 1; its file is the project's file. */
	@Test
	void changesetOfCollectionIsProjectsCode() throws Exception {
		try (LocalTfsServer tfs = startCollection()) {
			HttpResponse<String> created = createProject(tfs, "tfs", "right");
			assertEquals(201, created.statusCode(), created.body());
			ServerWorker.runJobs("tfs", 300);
			HttpResponse<String> log = SERVER.getAsAdmin("projects/tfs/repository-logs");
			assertTrue(log.body().contains("\"revision\":\"1\""), log.body());
			HttpResponse<String> file = SERVER.getAsAdmin("projects/tfs/source-code-download/src/Order.java");
			assertTrue(file.body().contains("class Order"), file.statusCode() + file.body());
		}
	}

	private static HttpResponse<String> createProject(LocalTfsServer tfs, String name, String token) throws Exception {
		assertEquals(204, post("external-credentials", "{\"credentialsName\":\"" + name + "\",\"uri\":\""
				+ tfs.getCollectionUrl() + "\",\"username\":\"\",\"password\":\"" + token + "\",\"connectorTypeInfo\":{\"connectorType\":\"SOURCE_CODE_REPOSITORY\","
				+ "\"connectorEnum\":\"TFS\"}}").statusCode());
		return post("projects", "{\"name\":\"" + name + "\",\"publicIds\":[\"" + name + "\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":"
				+ "\"Azure DevOps TFVC (TFS)\",\"connectorIdentifierOptionName\":\"Connector Identifier\","
				+ "\"options\":{\"Connector Identifier\":\"tfs\",\"Account\":\"" + name + "\",\"Path suffix\":"
				+ "\"$/Proj\",\"Included file names\":\"**.java\",\"Default branch name\":\"main\"}}]}");
	}

	/** Starts the stand-in of the collection on a folder with the file. */
	private static LocalTfsServer startCollection() throws IOException {
		Path folder = Files.createTempDirectory("tfs");
		Files.createDirectories(folder.resolve("Proj/main/src"));
		Files.writeString(folder.resolve("Proj/main/src/Order.java"), "class Order {\n}\n");
		return LocalTfsServer.start(0, "right", folder);
	}

	private static HttpResponse<String> post(String path, String json) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + SERVER.adminKey);
	}
}
