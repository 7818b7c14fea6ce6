package com.melnevo.index.repository.tfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Projects with a TFVC connector on a local stand-in of a TFS collection: project $/Proj, whose branch main holds one
 * file, added by changeset 1. It accepts only the token "right".
 */
class TfsConnectorTest {

	private static final RunningServer SERVER = RunningServer.get();

	/** The file of the changeset */
	private static final String FILE = "$/Proj/main/src/Order.java";

	/** The connector's validation asks the server for its projects; the refusal of the token rejects the project. */
	@Test
	void projectWithWrongTokenIsRejected() throws Exception {
		HttpServer tfs = startCollection();
		try {
			HttpResponse<String> created = createProject(tfs, "tfs-refused", "wrong");
			assertEquals(400, created.statusCode(), created.body());
			assertTrue(created.body().contains("401"), created.body());
		} finally {
			tfs.stop(0);
		}
	}

	/** The connector's jobs import changeset 1; its file is the project's file. */
	@Test
	void changesetOfCollectionIsProjectsCode() throws Exception {
		HttpServer tfs = startCollection();
		try {
			HttpResponse<String> created = createProject(tfs, "tfs", "right");
			assertEquals(201, created.statusCode(), created.body());
			ServerWorker.runJobs("tfs", 300);
			HttpResponse<String> log = SERVER.getAsAdmin("projects/tfs/repository-logs");
			assertTrue(log.body().contains("\"revision\":\"1\""), log.body());
			HttpResponse<String> file = SERVER.getAsAdmin("projects/tfs/source-code-download/src/Order.java");
			assertTrue(file.body().contains("class Order"), file.statusCode() + file.body());
		} finally {
			tfs.stop(0);
		}
	}

	private static HttpResponse<String> createProject(HttpServer tfs, String name, String token) throws Exception {
		assertEquals(204, post("external-credentials", "{\"credentialsName\":\"" + name + "\",\"uri\":"
				+ "\"http://localhost:" + tfs.getAddress().getPort() + "/collection/\",\"username\":\"\","
				+ "\"password\":\"" + token + "\",\"connectorTypeInfo\":{\"connectorType\":\"SOURCE_CODE_REPOSITORY\","
				+ "\"connectorEnum\":\"TFS\"}}").statusCode());
		return post("projects", "{\"name\":\"" + name + "\",\"publicIds\":[\"" + name + "\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":"
				+ "\"Azure DevOps TFVC (TFS)\",\"connectorIdentifierOptionName\":\"Connector Identifier\","
				+ "\"options\":{\"Connector Identifier\":\"tfs\",\"Account\":\"" + name + "\",\"Path suffix\":"
				+ "\"$/Proj\",\"Included file names\":\"**.java\",\"Default branch name\":\"main\"}}]}");
	}

	/** Starts the stand-in of the collection. */
	private static HttpServer startCollection() throws IOException {
		HttpServer tfs = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		tfs.createContext("/collection/", TfsConnectorTest::answer);
		tfs.start();
		return tfs;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/collection/".length());
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String changeset = "{\"changesetId\":1,\"createdDate\":\"2024-01-10T10:00:00Z\",\"comment\":\"Add the order\","
				+ "\"author\":{\"id\":\"1\",\"uniqueName\":\"anna\"}}";
		String item = "{\"path\":\"" + FILE + "\",\"version\":1,\"isFolder\":false,\"isBranch\":false}";
		String body;
		if (!("Basic " + Base64.getEncoder().encodeToString(":right".getBytes(StandardCharsets.UTF_8)))
				.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		} else if (path.equals("_apis/projects")) {
			body = "{\"count\":1,\"value\":[{\"name\":\"Proj\"}]}";
		} else if (path.equals("_apis/tfvc/items") && query.contains("download=true")) {
			body = "class Order {\n}\n";
		} else if (path.equals("_apis/tfvc/items")) {
			body = "{\"value\":[{\"path\":\"$/Proj\",\"isFolder\":true}]}";
		} else if (path.equals("_apis/tfvc/changesets") && query.matches(".*fromId=([2-9]|\\d\\d).*")) {
			body = "{\"value\":[]}";
		} else if (path.equals("_apis/tfvc/changesets") || path.equals("_apis/tfvc/changesetsbatch")) {
			body = "{\"value\":[" + changeset + "]}";
		} else if (path.equals("_apis/tfvc/changesets/1")) {
			body = changeset;
		} else if (path.equals("_apis/tfvc/changesets/1/changes")) {
			body = "{\"value\":[{\"item\":" + item + ",\"changeType\":\"add\"}]}";
		} else if (path.equals("_apis/tfvc/itembatch")) {
			// each descriptor denotes the file if its path is the file's or a folder above it
			StringBuilder sets = new StringBuilder();
			Matcher descriptor = Pattern.compile("\"path\"\\s*:\\s*\"([^\"]*)\"").matcher(request);
			while (descriptor.find()) {
				sets.append(sets.isEmpty() ? "" : ",").append(FILE.startsWith(descriptor.group(1)) ? "[" + item + "]"
						: "[]");
			}
			body = "{\"value\":[" + sets + "]}";
		} else {
			body = "{\"value\":[]}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static HttpResponse<String> post(String path, String json) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + SERVER.adminKey);
	}
}
