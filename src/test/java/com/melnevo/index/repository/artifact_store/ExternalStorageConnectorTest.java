package com.melnevo.index.repository.artifact_store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.index.external.input.external_storage.StoreAnalysisResultsInExternalStorageTrigger;
import com.melnevo.service.upload.ExternalStorageService;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;
import com.melnevo.ui.ServerWorker;

import local.artifactory.LocalArtifactoryServer;

/**
 * A project whose external analysis data lies in a file-system storage backend: the artifact-store connector the
 * backend adds to the project reads the uploads back from the folder; and reports read from Artifactory's archives.
 */
class ExternalStorageConnectorTest {

	private static final RunningServer SERVER = RunningServer.get();

	private static final String CART = "package shop;\n\nclass Cart {\n\tint add() {\n\t\treturn 1;\n\t}\n}\n";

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
		// The PUT below sends the whole path list, so the paths already granted are read first and
		// kept. Any answer other than 200 is taken as no list yet.
		HttpResponse<String> option = SERVER.getAsAdmin("options/server/" + FileSystemAccessOption.OPTION_NAME);
		List<String> paths = new ArrayList<>(List.of(directory.toString(), code.toString()));
		if (option.statusCode() == 200) {
			JsonUtils.deserializeFromJson(option.body(), FileSystemAccessOption.class).getAccessibleFilepaths()
					.forEach(path -> paths.add(path.toString()));
		}
		// The option holds the paths as one newline-separated string. Both the backend's folder
		// and the code folder are added to it.
		assertEquals(204, SERVER.send(SERVER.request("options/server/" + FileSystemAccessOption.OPTION_NAME)
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(JsonUtils
						.serializeToJSON(Map.of("accessibleFilepaths", String.join("\n", paths))))),
				"admin:" + SERVER.adminKey).statusCode());
		// The backend is given its folder as a file URI.
		assertEquals(204, post("external-storage-backends", "application/json", "{\"externalStorageBackendName\": "
				+ "\"artifact-fs\", \"type\": \"FILE_SYSTEM\", \"path\": \"" + directory.toUri() + "\"}").statusCode());
		// The project names the backend as its external storage; the File System connector imports
		// only the .java files of the code folder.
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
		// The committed upload reaches the backend's folder only through this job, so it has to
		// run before the jobs that read the folder.
		storeUploads();

		int jobs = ServerWorker.runJobs("artifact-store", 300);
		// A count below 300 shows the jobs finished before the job limit.
		assertTrue(jobs > 0 && jobs < 300, "jobs run: " + jobs);
		// the connector's commit carries the report read from the folder
		HttpResponse<String> log = SERVER.getAsAdmin("projects/artifact-store/repository-logs");
		assertEquals(200, log.statusCode(), log.body());
		assertTrue(log.body().contains("\"repositoryIdentifier\":\"external-analysis-data\",\"commitTypes\":"
				+ "[\"EXTERNAL_ANALYSIS\"]"), log.body());
		// Reads the findings index at the head of master straight from the server container's
		// index layer, not through the REST API.
		IndexLayer indexLayer = SERVER.container.select(IndexLayer.class).get();
		List<String> partitions = indexLayer.openProjectStorageSystem(indexLayer.resolveProject(PublicProjectId.of(
				"artifact-store")).getInternalId()).openProjectIndex(FindingsIndex.class,
						HistoryAccessOption.readHead("master")).getPartitions();
		assertTrue(partitions.contains("external:lint"), partitions::toString);
	}

	/**
	 * An Artifactory connector that deletes partitions without new uploads (its default): the coverage of a report
	 * that the next commit's archives no longer hold goes, as in a fresh analysis of that commit.
	 */
	@Test
	void reportMissingFromNextArchivesIsRemoved() throws Exception {
		Path folder = Files.createTempDirectory("artifactory-reports");
		Path uploads = folder.resolve("builds/shop/uploads/master");
		// The current time is cut to whole seconds, minus two hours. For example, 1700000123456
		// becomes 1700000123000 - 7200000 = 1699992923000. The later upload, one hour on, then
		// still lies before the present.
		long first = System.currentTimeMillis() / 1000 * 1000 - 7_200_000;
		zip(uploads.resolve(first + "/app/code/code.zip"), "src/shop/Cart.java", CART);
		zip(uploads.resolve(first + "/app/reports/reports.zip"), "cov/JACOCO/jacoco.xml", "<report name=\"r\">"
				+ "<package name=\"shop\"><sourcefile name=\"Cart.java\"><line nr=\"5\" mi=\"0\" ci=\"2\" mb=\"0\" "
				+ "cb=\"0\"/></sourcefile></package></report>");
		try (LocalArtifactoryServer artifactory = LocalArtifactoryServer.start(0, "reader:secret", folder)) {
			assertEquals(204, post("external-credentials", "application/json", "{\"credentialsName\": "
					+ "\"artifactory-reports\", \"uri\": \"" + artifactory.getUrl() + "\", \"username\": \"reader\", "
					+ "\"password\": \"secret\"}").statusCode());
			assertEquals(201, post("projects", "application/json", "{\"name\": \"artifactory-reports\", \"publicIds\": "
					+ "[\"artifactory-reports\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": \"Java "
					+ "(default)\"}], \"connectors\": [{\"type\": \"Artifactory\", \"connectorIdentifierOptionName\": "
					+ "\"Connector Identifier\", \"options\": {\"Connector Identifier\": \"artifacts\", \"Account\": "
					+ "\"artifactory-reports\", \"Repository\": \"builds\", \"Included file names\": \"**.java\", "
					+ "\"Prefix Extraction Pattern\": \"\"}}]}").statusCode());
			ServerWorker.runJobs("artifactory-reports", 300);
			String coverage = "projects/artifactory-reports/test-coverage/src/shop/Cart.java?partitions=cov";
			assertTrue(SERVER.getAsAdmin(coverage).body().contains("\"fullyCoveredLines\":[5]"));
			// The second upload holds only the code archive and no reports.zip. Under the
			// connector's default, the coverage partition is deleted and the covered lines become
			// empty.
			zip(uploads.resolve((first + 3_600_000) + "/app/code/code.zip"), "src/shop/Cart.java", CART);
			ServerWorker.runJobs("artifactory-reports", 300);
			String after = SERVER.getAsAdmin(coverage).body();
			assertTrue(after.contains("\"fullyCoveredLines\":[]"), after);
		}
	}

	/** An S3 backend whose credentials name is a Google Storage URL (used as the account itself) is accepted. */
	@Test
	void googleStorageBackendNeedsNoStoredCredentials() throws Exception {
		// The server's connection check is off only inside this try block, so no bucket is
		// contacted when the backend is created.
		try (AutoCloseable noConnectionCheck = ExternalStorageService.disableConnectionCheck()) {
			HttpResponse<String> created = post("external-storage-backends", "application/json",
					"{\"externalStorageBackendName\": \"gs-reports\", \"type\": \"S3\", \"credentialsName\": "
							+ "\"gs://reports-key\", \"repositoryOrBucketName\": \"reports\"}");
			assertEquals(204, created.statusCode(), created.body());
		}
	}

	/** Writes a ZIP with the file of the path and content. */
	private static void zip(Path file, String path, String content) throws Exception {
		Files.createDirectories(file.getParent());
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
			out.putNextEntry(new ZipEntry(path));
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Runs the maintenance job that the committed session scheduled, which writes the upload into the backend's folder
	 * (as a worker runs it, behind the licence check).
	 */
	private static void storeUploads() throws Exception {
		// Runs the job of this trigger class as a worker would.
		ServerJobs.run(null, StoreAnalysisResultsInExternalStorageTrigger.class);
	}

	/**
	 * Posts the body with the given content type as administrator and returns the whole response,
	 * so callers can assert on status and body.
	 */
	private static HttpResponse<String> post(String path, String type, String body) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", type)
				.POST(HttpRequest.BodyPublishers.ofString(body)), "admin:" + SERVER.adminKey);
	}
}
