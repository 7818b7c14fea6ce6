package com.melnevo.service.admin.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.DeleteProjectTrigger;

import com.melnevo.index.backup.read.BackupImportTrigger;
import com.melnevo.index.backup.snapshot.StorageSnapshotExportTrigger;
import com.melnevo.index.backup.write.BackupExportTrigger;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;

/** Exports and imports backups through the services of the running server; their jobs run behind the licence. */
class BackupServiceTest {

	private final RunningServer server = RunningServer.get();

	private final String admin = "admin:" + server.adminKey;

	/** A project exported, deleted and imported from the downloaded backup is back. */
	@Test
	void backupBringsDeletedProjectBack() throws Exception {
		String project = "admin3-backup-" + System.nanoTime();
		HttpResponse<String> created = server.send(server.request("projects").header("Content-Type",
				"application/json").POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"" + project
						+ "\",\"publicIds\":[\"" + project + "\"],\"connectors\":[],\"codeScopes\":[{\"name\":"
						+ "\"Default\",\"profile\":\"Java (default)\"}]}")), admin);
		assertEquals(201, created.statusCode(), created.body());

		String exportId = server.send(server.request("backups/export").header("Content-Type",
				"application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("include-project="
						+ project)), admin).body();
		ServerJobs.run(null, BackupExportTrigger.class);
		String exportStatus = server.getAsAdmin("backups/export/" + exportId + "/status").body();
		assertTrue(exportStatus.contains("\"status\":\"SUCCESS\""), exportStatus);
		HttpResponse<byte[]> backup = java.net.http.HttpClient.newHttpClient().send(server.request("backup/download/" + exportId)
				.header("Authorization", authorization()).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, backup.statusCode());

		assertEquals(204, server.send(server.request("projects/" + project).DELETE(), admin).statusCode());
		ServerJobs.run(project, DeleteProjectTrigger.class);
		assertEquals(404, server.getAsAdmin("projects/" + project).statusCode());

		String importStatus = importBackup(backup.body());
		assertTrue(importStatus.contains("\"status\":\"SUCCESS\""), importStatus);
		HttpResponse<String> restored = server.getAsAdmin("projects/" + project);
		assertEquals(200, restored.statusCode(), restored.body());
	}

	/** A backup of the whole store (global data and all projects) brings deleted (encrypted) credentials back. */
	@Test
	void wholeStoreBackupImports() throws Exception {
		String account = "admin-account-" + System.nanoTime();
		assertEquals(204, server.send(server.request("external-credentials").header("Content-Type",
				"application/json").POST(HttpRequest.BodyPublishers.ofString("{\"credentialsName\":\"" + account
						+ "\",\"uri\":\"file:/tmp/\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":{"
						+ "\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}")), admin).statusCode());
		String exportId = server.send(server.request("backups/export").header("Content-Type",
				"application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(
						"backup-global=true&include-all-visible-projects=true")), admin).body();
		ServerJobs.run(null, BackupExportTrigger.class);
		String exportStatus = server.getAsAdmin("backups/export/" + exportId + "/status").body();
		assertTrue(exportStatus.contains("\"status\":\"SUCCESS\""), exportStatus);
		HttpResponse<byte[]> backup = java.net.http.HttpClient.newHttpClient().send(server.request("backup/download/"
				+ exportId).header("Authorization", authorization()).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, backup.statusCode());
		assertEquals(204, server.send(server.request("external-credentials/" + account).DELETE(), admin).statusCode());

		String importStatus = importBackup(backup.body());
		assertTrue(importStatus.contains("\"status\":\"SUCCESS\""), importStatus);
		HttpResponse<String> restored = server.getAsAdmin("external-credentials/" + account);
		assertEquals(200, restored.statusCode(), restored.body());
	}

	/** A storage snapshot is written by its job to the target the service was given. */
	@Test
	void storageSnapshotIsWritten() throws Exception {
		assertEquals("true", server.getAsAdmin("storage-snapshot/supported").body());
		java.nio.file.Path folder = java.nio.file.Files.createTempDirectory("admin-snapshot");
		HttpResponse<String> started = server.send(server.request("storage-snapshot").header("Content-Type",
				"application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("target-uri="
						+ folder.resolve("snapshot.gz"))), admin);
		assertEquals(303, started.statusCode(), started.body());
		ServerJobs.run(null, StorageSnapshotExportTrigger.class);
		try (var files = java.nio.file.Files.list(folder); var in = new java.util.zip.GZIPInputStream(
				java.nio.file.Files.newInputStream(files.findFirst().orElseThrow()))) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("analysis-profile"));
		}
	}

	/** A file that is no backup is refused by the import job. */
	@Test
	void damagedBackupIsRefused() throws Exception {
		String status = importBackup("no backup".getBytes(StandardCharsets.UTF_8));
		assertTrue(status.contains("\"status\":\"FAILURE\""), status);
		assertTrue(status.contains("Backup import failed"), status);
	}

	/** Uploads the backup to the import service, runs the import job and returns its status. */
	private String importBackup(byte[] backup) throws Exception {
		String boundary = "admin3-" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"backup\"; filename=\"backup.zip\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(backup);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> started = server.send(server.request("backups/import")
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())), admin);
		assertEquals(200, started.statusCode(), started.body());
		ServerJobs.run(null, BackupImportTrigger.class);
		return server.getAsAdmin("backups/import/" + started.body() + "/status").body();
	}

	private String authorization() {
		return "Basic " + java.util.Base64.getEncoder().encodeToString(admin.getBytes(StandardCharsets.UTF_8));
	}
}
