package com.melnevo.index.repository.artifact_store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.index.external.input.external_storage.StoreAnalysisResultsInExternalStorageTrigger;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;
import com.melnevo.ui.ServerWorker;

/**
 * A project whose external analysis data lies in a file-system storage backend: the artifact-store connector the
 * backend adds to the project reads the uploads back from the folder.
 */
class ExternalStorageConnectorTest {

	private static final RunningServer SERVER = RunningServer.get();

	/**
	 * A findings report stored in the backend's folder is read by the project's jobs: the connector's commit carries it
	 * and its partition is integrated.
	 */
	@Test
	void uploadStoredInFolderIsReadByProjectsJobs() throws Exception {
		Path directory = Files.createTempDirectory("artifact-store");
		Path code = Files.createTempDirectory("artifact-code");
		Files.createDirectories(code.resolve("src"));
		Files.writeString(code.resolve("src/Cart.java"), "class Cart {\n\tObject item;\n\n\tint size() {\n"
				+ "\t\treturn item.hashCode();\n\t}\n}\n");
		HttpResponse<String> option = SERVER.getAsAdmin("options/server/" + FileSystemAccessOption.OPTION_NAME);
		List<String> paths = new ArrayList<>(List.of(directory.toString(), code.toString()));
		if (option.statusCode() == 200) {
			JsonUtils.deserializeFromJson(option.body(), FileSystemAccessOption.class).getAccessibleFilepaths()
					.forEach(path -> paths.add(path.toString()));
		}
		assertEquals(204, SERVER.send(SERVER.request("options/server/" + FileSystemAccessOption.OPTION_NAME)
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(JsonUtils
						.serializeToJSON(Map.of("accessibleFilepaths", String.join("\n", paths))))),
				"admin:" + SERVER.adminKey).statusCode());
		assertEquals(204, post("external-storage-backends", "application/json", "{\"externalStorageBackendName\": "
				+ "\"artifact-fs\", \"type\": \"FILE_SYSTEM\", \"path\": \"" + directory.toUri() + "\"}").statusCode());
		HttpResponse<String> created = post("projects", "application/json", "{\"name\": \"artifact-store\", "
				+ "\"publicIds\": [\"artifact-store\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": "
				+ "\"Java (default)\"}], \"externalStorageBackend\": \"artifact-fs\", \"connectors\": [{\"type\": "
				+ "\"File System\", \"connectorIdentifierOptionName\": \"Connector Identifier\", \"options\": "
				+ "{\"Connector Identifier\": \"code\", \"Input directory\": \"" + code + "\", "
				+ "\"Included file names\": \"**.java\", \"Default branch name\": \"master\"}}]}");
		assertEquals(201, created.statusCode(), created.body());
		// the code first, then the report on it
		assertTrue(ServerWorker.runJobs("artifact-store", 300) > 0);
		String boundary = "artifact-boundary";
		assertEquals(204, post("projects/artifact-store/external-analysis/session/auto-create/report?format=FINDINGS"
				+ "&partition=lint", "multipart/form-data; boundary=" + boundary, "--" + boundary
						+ "\r\nContent-Disposition: form-data; name=\"report\"; filename=\"report\"\r\n\r\n"
						+ "[{\"path\": \"src/Cart.java\", \"findings\": [{\"findingTypeId\": \"lint-null\", "
						+ "\"message\": \"May be null\", \"startLine\": 3, \"endLine\": 3}]}]\r\n--" + boundary
						+ "--\r\n").statusCode());
		storeUploads();

		int jobs = ServerWorker.runJobs("artifact-store", 300);
		assertTrue(jobs > 0 && jobs < 300, "jobs run: " + jobs);
		// the connector's commit carries the report read from the folder
		HttpResponse<String> log = SERVER.getAsAdmin("projects/artifact-store/repository-logs");
		assertEquals(200, log.statusCode(), log.body());
		assertTrue(log.body().contains("\"repositoryIdentifier\":\"external-analysis-data\",\"commitTypes\":"
				+ "[\"EXTERNAL_ANALYSIS\"]"), log.body());
		IndexLayer indexLayer = SERVER.container.select(IndexLayer.class).get();
		List<String> partitions = indexLayer.openProjectStorageSystem(indexLayer.resolveProject(PublicProjectId.of(
				"artifact-store")).getInternalId()).openProjectIndex(FindingsIndex.class,
						HistoryAccessOption.readHead("master")).getPartitions();
		assertTrue(partitions.contains("external:lint"), partitions::toString);
	}

	/**
	 * Runs the maintenance job that the committed session scheduled, which writes the upload into the backend's folder
	 * (as a worker runs it, behind the licence check).
	 */
	private static void storeUploads() throws Exception {
		ServerJobs.run(null, StoreAnalysisResultsInExternalStorageTrigger.class);
	}

	private static HttpResponse<String> post(String path, String type, String body) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", type)
				.POST(HttpRequest.BodyPublishers.ofString(body)), "admin:" + SERVER.adminKey);
	}
}
