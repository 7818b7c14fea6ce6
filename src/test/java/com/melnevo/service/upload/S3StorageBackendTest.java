package com.melnevo.service.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import org.solmerio.engine.index.option.FileSystemAccessOption;

import com.melnevo.index.external.input.external_storage.DeleteExternalStorageUploadsTrigger;
import com.melnevo.index.external.input.external_storage.StoreAnalysisResultsInExternalStorageTrigger;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;
import com.melnevo.ui.ServerWorker;

import local.s3.LocalS3Server;

/**
 * An S3 storage backend on the local S3 stand-in: uploads are written to its bucket through the AWS SDK client and
 * read back by the S3 connector that the backend adds to the project.
 */
class S3StorageBackendTest {

	private static final RunningServer SERVER = RunningServer.get();

	/** A findings upload is kept in the bucket and the project's jobs read it back as an external analysis commit. */
	@Test
	void uploadIsKeptInS3BackendAndReadBack() throws Exception {
		try (LocalS3Server s3 = LocalS3Server.start(0, Files.createTempDirectory("s3-buckets"), "s3-key")) {
			s3.createBucket("uploads");
			credentials("s3-wrong", s3.getEndpoint(), "other-key");
			credentials("s3-backend", s3.getEndpoint(), "s3-key");
			// the backend's connection test writes to the bucket: refused with a key the server does not know
			assertEquals(400, backend("s3-wrong").statusCode());
			HttpResponse<String> backend = backend("s3-backend");
			assertEquals(204, backend.statusCode(), backend.body());
			createProject("s3-stored", "s3-backend", "Java (default)");
			upload("s3-stored", "lint", "May be null");
			ServerJobs.run(null, StoreAnalysisResultsInExternalStorageTrigger.class);
			assertFalse(s3.listKeys("uploads").isEmpty(), "nothing stored in the bucket");

			ServerWorker.runJobs("s3-stored", 300);
			HttpResponse<String> log = SERVER.getAsAdmin("projects/s3-stored/repository-logs");
			assertTrue(log.body().contains("\"repositoryIdentifier\":\"external-analysis-data\",\"commitTypes\":"
					+ "[\"EXTERNAL_ANALYSIS\"]"), log.body());
		}
	}

	/**
	 * Of two partitions uploaded at one commit, deleting one keeps the other's findings, as with internal storage.
	 */
	@Test
	void deletingPartitionKeepsOtherPartitionsFindings() throws Exception {
		try (LocalS3Server s3 = LocalS3Server.start(0, Files.createTempDirectory("s3-partitions"), "s3-key")) {
			s3.createBucket("uploads");
			credentials("s3-partitions", s3.getEndpoint(), "s3-key");
			assertEquals(204, backend("s3-partitions").statusCode());
			// a profile with the custom external finding type of the uploads
			assertEquals(204, post("external-findings/groups", "application/json",
					"{\"groupName\": \"S3 lint\", \"mapping\": \"s3lint-.*\"}").statusCode());
			assertEquals(204, post("external-findings/descriptions", "application/json", "{\"typeId\": "
					+ "\"s3lint-null\", \"name\": \"Null\", \"description\": \"May be null\", \"enablement\": "
					+ "\"YELLOW\"}").statusCode());
			assertEquals(204, post("analysis-profiles", "application/json", SERVER.getAsAdmin(
					"analysis-profiles/Java%20(default)").body().replace("\"name\":\"Java (default)\"",
							"\"name\":\"s3-partitions\"").replace("\"SONAR_LINT\"]", "\"SONAR_LINT\",\"CUSTOM\"]")
					.replace("\"Comprehensibility\",\"groups\":[", "\"Comprehensibility\",\"groups\":[{\"name\":"
							+ "\"S3 lint\",\"options\":{\"s3lint-null\":\"YELLOW\"}},")).statusCode());
			createProject("s3-partitions", "s3-partitions", "s3-partitions");
			upload("s3-partitions", "lint", "Kept finding");
			upload("s3-partitions", "lint2", "Deleted finding");
			ServerJobs.run(null, StoreAnalysisResultsInExternalStorageTrigger.class);
			ServerWorker.runJobs("s3-partitions", 300);
			String findings = SERVER.getAsAdmin("projects/s3-partitions/findings/list").body();
			assertTrue(findings.contains("Kept finding") && findings.contains("Deleted finding"), findings);

			assertEquals(204, SERVER.send(SERVER.request("projects/s3-partitions/external-analysis/partitions/lint2")
					.DELETE(), "admin:" + SERVER.adminKey).statusCode());
			ServerJobs.run("s3-partitions", DeleteExternalStorageUploadsTrigger.class);
			ServerWorker.runJobs("s3-partitions", 300);
			findings = SERVER.getAsAdmin("projects/s3-partitions/findings/list").body();
			assertTrue(findings.contains("Kept finding") && !findings.contains("Deleted finding"), findings);
			SERVER.send(SERVER.request("projects/s3-partitions").DELETE(), "admin:" + SERVER.adminKey);
		}
	}

	/**
	 * Creates the project with the analysis profile and the storage backend, on a file system connector reading a
	 * folder with Cart.java, and runs its jobs.
	 */
	private static void createProject(String project, String backend, String profile) throws Exception {
		Path code = Files.createTempDirectory(project);
		Files.createDirectories(code.resolve("src"));
		Files.writeString(code.resolve("src/Cart.java"), "class Cart {\n\tObject item;\n}\n");
		HttpResponse<String> option = SERVER.getAsAdmin("options/server/" + FileSystemAccessOption.OPTION_NAME);
		List<String> paths = new ArrayList<>(List.of(code.toString()));
		if (option.statusCode() == 200) {
			JsonUtils.deserializeFromJson(option.body(), FileSystemAccessOption.class).getAccessibleFilepaths()
					.forEach(path -> paths.add(path.toString()));
		}
		assertEquals(204, SERVER.send(SERVER.request("options/server/" + FileSystemAccessOption.OPTION_NAME)
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(JsonUtils
						.serializeToJSON(Map.of("accessibleFilepaths", String.join("\n", paths))))),
				"admin:" + SERVER.adminKey).statusCode());
		HttpResponse<String> created = post("projects", "application/json", "{\"name\": \"" + project + "\", "
				+ "\"publicIds\": [\"" + project + "\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": \""
				+ profile + "\"}], \"externalStorageBackend\": \"" + backend + "\", \"connectors\": [{\"type\": "
				+ "\"File System\", \"connectorIdentifierOptionName\": \"Connector Identifier\", \"options\": "
				+ "{\"Connector Identifier\": \"code\", \"Input directory\": \"" + code + "\", "
				+ "\"Included file names\": \"**.java\", \"Default branch name\": \"master\"}}]}");
		assertEquals(201, created.statusCode(), created.body());
		ServerWorker.runJobs(project, 300);
	}

	/** Uploads a findings report with one finding on Cart.java in the partition, at the head of master. */
	private static void upload(String project, String partition, String message) throws Exception {
		String boundary = "s3-boundary";
		assertEquals(204, post("projects/" + project + "/external-analysis/session/auto-create/report?format=FINDINGS"
				+ "&t=master:HEAD&partition=" + partition, "multipart/form-data; boundary=" + boundary, "--" + boundary
						+ "\r\nContent-Disposition: form-data; name=\"report\"; filename=\"report\"\r\n\r\n"
						+ "[{\"path\": \"src/Cart.java\", \"findings\": [{\"findingTypeId\": \"s3lint-null\", "
						+ "\"message\": \"" + message + "\", \"startLine\": 2, \"endLine\": 2}]}]\r\n--" + boundary
						+ "--\r\n").statusCode());
	}

	/** Stores credentials for the S3 endpoint with the given access key. */
	private static void credentials(String name, String endpoint, String accessKey) throws Exception {
		assertEquals(204, post("external-credentials", "application/json", "{\"credentialsName\": \"" + name
				+ "\", \"uri\": \"" + endpoint + "\", \"username\": \"" + accessKey + "\", \"password\": \"secret\"}")
				.statusCode());
	}

	/** Creates an S3 storage backend on the bucket with the credentials of the same name. */
	private static HttpResponse<String> backend(String name) throws Exception {
		return post("external-storage-backends", "application/json", "{\"externalStorageBackendName\": \"" + name
				+ "\", \"type\": \"S3\", \"credentialsName\": \"" + name + "\", \"repositoryOrBucketName\": \"uploads\", "
				+ "\"uploadPathPrefix\": \"melnevo\"}");
	}

	private static HttpResponse<String> post(String path, String type, String body) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", type)
				.POST(HttpRequest.BodyPublishers.ofString(body)), "admin:" + SERVER.adminKey);
	}
}
