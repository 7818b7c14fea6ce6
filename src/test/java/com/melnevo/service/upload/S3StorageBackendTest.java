/*
 * Checks that a project on an S3 storage backend keeps a findings upload in the backend's bucket
 * and later reads it back as an external analysis commit. The test first adds a temporary code
 * directory to the server's file-system access list so the project's File System connector may
 * read it. It then starts the local S3 server, stores two credential sets and creates a backend
 * for each, of which only the one with the server's key is accepted. The project is created on
 * that backend, the report is uploaded, the storage job writes it to the bucket, and a second job
 * run reads it back into the repository log.
 */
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
		// The code directory holds one Java file, src/Cart.java, whose second line is the one the
		// uploaded finding points at.
		Path code = Files.createTempDirectory("s3-code");
		Files.createDirectories(code.resolve("src"));
		Files.writeString(code.resolve("src/Cart.java"), "class Cart {\n\tObject item;\n}\n");
		HttpResponse<String> option = SERVER.getAsAdmin("options/server/" + FileSystemAccessOption.OPTION_NAME);
		// The list starts with the code directory; when the option answers 200, its current paths
		// are appended, and the PUT sends them all joined by newlines.
		List<String> paths = new ArrayList<>(List.of(code.toString()));
		if (option.statusCode() == 200) {
			JsonUtils.deserializeFromJson(option.body(), FileSystemAccessOption.class).getAccessibleFilepaths()
					.forEach(path -> paths.add(path.toString()));
		}
		assertEquals(204, SERVER.send(SERVER.request("options/server/" + FileSystemAccessOption.OPTION_NAME)
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(JsonUtils
						.serializeToJSON(Map.of("accessibleFilepaths", String.join("\n", paths))))),
				"admin:" + SERVER.adminKey).statusCode());
		// Port 0 lets the server pick a port, which is why the endpoint is always read back with
		// getEndpoint; "s3-key" is the one access key it accepts, and try-with-resources stops it
		// when the test ends.
		try (LocalS3Server s3 = LocalS3Server.start(0, Files.createTempDirectory("s3-buckets"), "s3-key")) {
			s3.createBucket("uploads");
			// Both credential sets point at the same endpoint and differ only in the access key,
			// so the two backend requests differ only in whether the key is known.
			credentials("s3-wrong", s3.getEndpoint(), "other-key");
			credentials("s3-backend", s3.getEndpoint(), "s3-key");
			// the backend's connection test writes to the bucket: refused with a key the server does not know
			assertEquals(400, backend("s3-wrong").statusCode());
			HttpResponse<String> backend = backend("s3-backend");
			assertEquals(204, backend.statusCode(), backend.body());
			// The project names the accepted backend in "externalStorageBackend", and its File
			// System connector reads the code directory as branch master.
			HttpResponse<String> created = post("projects", "application/json", "{\"name\": \"s3-stored\", "
					+ "\"publicIds\": [\"s3-stored\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": "
					+ "\"Java (default)\"}], \"externalStorageBackend\": \"s3-backend\", \"connectors\": [{\"type\": "
					+ "\"File System\", \"connectorIdentifierOptionName\": \"Connector Identifier\", \"options\": "
					+ "{\"Connector Identifier\": \"code\", \"Input directory\": \"" + code + "\", "
					+ "\"Included file names\": \"**.java\", \"Default branch name\": \"master\"}}]}");
			assertEquals(201, created.statusCode(), created.body());
			ServerWorker.runJobs("s3-stored", 300);
			String boundary = "s3-boundary";
			assertEquals(204, post("projects/s3-stored/external-analysis/session/auto-create/report?format=FINDINGS"
					+ "&partition=lint", "multipart/form-data; boundary=" + boundary, "--" + boundary
							+ "\r\nContent-Disposition: form-data; name=\"report\"; filename=\"report\"\r\n\r\n"
							+ "[{\"path\": \"src/Cart.java\", \"findings\": [{\"findingTypeId\": \"lint-null\", "
							+ "\"message\": \"May be null\", \"startLine\": 2, \"endLine\": 2}]}]\r\n--" + boundary
							+ "--\r\n").statusCode());
			// The storage job is run explicitly, and only after it is the bucket checked for keys.
			ServerJobs.run(null, StoreAnalysisResultsInExternalStorageTrigger.class);
			assertFalse(s3.listKeys("uploads").isEmpty(), "nothing stored in the bucket");

			// After the second job run the log must hold the repository "external-analysis-data"
			// with the commit type EXTERNAL_ANALYSIS.
			ServerWorker.runJobs("s3-stored", 300);
			HttpResponse<String> log = SERVER.getAsAdmin("projects/s3-stored/repository-logs");
			assertTrue(log.body().contains("\"repositoryIdentifier\":\"external-analysis-data\",\"commitTypes\":"
					+ "[\"EXTERNAL_ANALYSIS\"]"), log.body());
		}
	}

	/** Stores credentials for the S3 endpoint with the given access key. */
	private static void credentials(String name, String endpoint, String accessKey) throws Exception {
		// The access key goes in the username; the password is the same for both credential sets.
		assertEquals(204, post("external-credentials", "application/json", "{\"credentialsName\": \"" + name
				+ "\", \"uri\": \"" + endpoint + "\", \"username\": \"" + accessKey + "\", \"password\": \"secret\"}")
				.statusCode());
	}

	/** Creates an S3 storage backend on the bucket with the credentials of the same name. */
	private static HttpResponse<String> backend(String name) throws Exception {
		// The backend and its credentials share one name; the bucket "uploads" is the one created
		// on the S3 server, and uploads go under the prefix "melnevo".
		return post("external-storage-backends", "application/json", "{\"externalStorageBackendName\": \"" + name
				+ "\", \"type\": \"S3\", \"credentialsName\": \"" + name + "\", \"repositoryOrBucketName\": \"uploads\", "
				+ "\"uploadPathPrefix\": \"melnevo\"}");
	}

	private static HttpResponse<String> post(String path, String type, String body) throws Exception {
		// Every request is sent with the admin key.
		return SERVER.send(SERVER.request(path).header("Content-Type", type)
				.POST(HttpRequest.BodyPublishers.ofString(body)), "admin:" + SERVER.adminKey);
	}
}
