package com.melnevo.index.repository.tfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.sun.net.httpserver.HttpServer;

/** A project with a TFVC connector on a collection whose server refuses the account's token. */
class TfsConnectorTest {

	/** The connector's validation asks the server for its projects; the refusal rejects the project. */
	@Test
	void projectOnRefusingServerIsRejected() throws Exception {
		HttpServer tfs = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		tfs.createContext("/", exchange -> {
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
		});
		tfs.start();
		try {
			RunningServer server = RunningServer.get();
			assertEquals(204, post(server, "external-credentials", "{\"credentialsName\":\"tfs-refusing\",\"uri\":"
					+ "\"http://localhost:" + tfs.getAddress().getPort() + "/collection/\",\"username\":\"\","
					+ "\"password\":\"token\",\"connectorTypeInfo\":{\"connectorType\":\"SOURCE_CODE_REPOSITORY\","
					+ "\"connectorEnum\":\"TFS\"}}").statusCode());
			HttpResponse<String> created = post(server, "projects", "{\"name\":\"Tfs\",\"publicIds\":[\"tfs\"],"
					+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":"
					+ "\"Azure DevOps TFVC (TFS)\",\"connectorIdentifierOptionName\":\"Connector Identifier\","
					+ "\"options\":{\"Connector Identifier\":\"tfs\",\"Account\":\"tfs-refusing\",\"Path suffix\":"
					+ "\"$/Proj\",\"Included file names\":\"**.java\",\"Default branch name\":\"main\"}}]}");
			assertEquals(400, created.statusCode(), created.body());
			assertTrue(created.body().contains("401"), created.body());
		} finally {
			tfs.stop(0);
		}
	}

	private static HttpResponse<String> post(RunningServer server, String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
	}
}
