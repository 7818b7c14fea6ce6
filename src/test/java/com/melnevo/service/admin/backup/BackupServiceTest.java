package com.melnevo.service.admin.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageUtils;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.index.backup.BackupUtils;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.IMultiFileBackupTarget;
import com.melnevo.index.backup.local.LocalFileBackupTarget;
import com.melnevo.index.backup.read.BackupImportTrigger;
import com.melnevo.index.backup.snapshot.StorageSnapshotExportTrigger;
import com.melnevo.index.backup.write.BackupExportTrigger;
import com.melnevo.jsbuild.ToolProcess;
import com.melnevo.ui.MelnevoStarter;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;

/** Exports and imports backups through the services of the running server; their jobs run behind the licence. */
class BackupServiceTest {

	private final RunningServer server = RunningServer.get();

	private final String admin = "admin:" + server.adminKey;

	/** A project exported, deleted and imported from the downloaded backup is back. */
	@Test
	void backupBringsDeletedProjectBack() throws Exception {
		String project = createProject("admin3-backup-");
		byte[] backup = exportBackup("include-project=" + project);
		deleteProject(project);

		String importStatus = importBackup(backup);
		assertTrue(importStatus.contains("\"status\":\"SUCCESS\""), importStatus);
		HttpResponse<String> restored = server.getAsAdmin("projects/" + project);
		assertEquals(200, restored.statusCode(), restored.body());
	}

	/**
	 * A backup of an older storage version (its version entry set back) with server options, users and a project with
	 * its options (the portfolio entry) is migrated by the import, which brings them back.
	 */
	@Test
	void olderStorageVersionBackupIsMigrated() throws Exception {
		String project = createProject("admin3-older-");
		assertEquals(204, server.send(server.request("users/admin3-older-user").header("Content-Type",
				"application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"password\":\"older-Pass1\"}")), admin)
				.statusCode());
		assertEquals(204, server.send(server.request("options/server/baseurl").header("Content-Type",
				"application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"baseUrl\":\"http://older.example/\"}")),
				admin).statusCode());
		String entry = portfolioEntry(project);
		byte[] backup = exportBackup("backup-global=true&include-project=" + project);
		for (EStorageSystemVersion version : List.of(EStorageSystemVersion.STORAGE_SYSTEM_V230,
				EStorageSystemVersion.STORAGE_SYSTEM_V236)) {
			deleteProject(project);
			assertEquals(200, server.send(server.request("users/admin3-older-user").DELETE(), admin).statusCode());
			assertEquals(204, server.send(server.request("options/server/baseurl").DELETE(), admin).statusCode());

			String importStatus = importBackup(withEntry(backup, BackupUtils.STORAGE_VERSION_ENTRY,
					content -> version.name()));
			assertTrue(importStatus.contains("\"status\":\"SUCCESS\""), importStatus);
			assertEquals(200, server.getAsAdmin("projects/" + project).statusCode());
			assertEquals(200, server.getAsAdmin("users/admin3-older-user").statusCode());
			assertTrue(server.getAsAdmin("options/server/baseurl").body().contains("older.example"));
			assertEquals(entry, portfolioEntry(project));
		}
		server.send(server.request("options/server/baseurl").DELETE(), admin);
	}

	/**
	 * The import of a global backup of this build lists as new check only the one that a profile of the backup (a copy
	 * of the Java default profile) lacks.
	 */
	@Test
	void importListsNewCheckOfProfileLackingIt() throws Exception {
		byte[] backup = withEntry(exportBackup("backup-global=true"), "__analysis_profiles/Java (default).json",
				profile -> profile.replace("\"Java (default)\"", "\"admin3-lacking\"")
						.replace("{\"Task tags\":\"YELLOW\"}", "{}"));
		String importStatus = importBackup(backup);
		assertTrue(importStatus.contains("\"status\":\"SUCCESS\""), importStatus);
		// profiles that other tests made from tool configurations lack checks too: only the lines of this one count
		assertEquals(2, importStatus.split("New check available for analysis profile 'admin3-lacking'").length,
				importStatus);
		assertFalse(importStatus.contains("(default)': "), importStatus);
		assertTrue(importStatus.contains("New check available for analysis profile 'admin3-lacking': 'Task tags' in "
				+ "analysis group 'Task tags'"), importStatus);
	}

	/** Returns the id of the project's portfolio entry in the preview (the first read stores its default entry). */
	private String portfolioEntry(String project) throws Exception {
		HttpResponse<String> preview = server.send(server.request("portfolio-overviews/preview").header("Content-Type",
				"application/json").POST(HttpRequest.BodyPublishers.ofString("{\"startDate\":{\"type\":\"TIMESPAN\","
						+ "\"value\":30},\"endDate\":{\"type\":\"TIMESTAMP\",\"value\":" + System.currentTimeMillis()
						+ "},\"columns\":[{\"type\":\"ENTRY_NAME\",\"id\":\"00000000-0000-0000-0000-000000000001\","
						+ "\"title\":\"Entry\"}],\"visuals\":[],\"query\":\"projectId = \\\"" + project + "\\\"\","
						+ "\"showSummaryRow\":false}")), admin);
		assertEquals(200, preview.statusCode(), preview.body());
		Matcher entry = Pattern.compile("\"entryId\":\"([-0-9a-f]{36})\"").matcher(preview.body());
		assertTrue(entry.find(), preview.body());
		return entry.group(1);
	}

	/**
	 * A server started on a copy of this server's store set back to an older storage version refuses to start and
	 * writes melnevo-backup.zip, whose import migrates the project of the store back.
	 */
	@Test
	void backupOfRefusedOlderStoreImports() throws Exception {
		String project = createProject("admin3-refused-");
		Path folder = Files.createTempDirectory("older-store");
		writeStoreCopy(folder.resolve("data").resolve(DatabaseConfiguration.MEMORY_STORE_FILE_NAME),
				EStorageSystemVersion.STORAGE_SYSTEM_V230);
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Files.writeString(folder.resolve("melnevo.properties"), "server.port=" + port
				+ "\nserver.bind-hostname=localhost\ndatabase.directory=data\n");
		ToolProcess start = ToolProcess.run(folder, MelnevoStarter.class, "-c", "melnevo.properties",
				"--exit-after-startup");
		assertEquals(1, start.exitCode(), start.output());
		assertTrue(start.output().contains("Version mismatch"), start.output());
		deleteProject(project);

		String importStatus = importBackup(Files.readAllBytes(folder.resolve("melnevo-backup.zip")));
		assertTrue(importStatus.contains("\"status\":\"SUCCESS\""), importStatus);
		assertTrue(importStatus.contains("Migrating store 'permissions' to STORAGE_SYSTEM_V236"), importStatus);
		assertEquals(200, server.getAsAdmin("projects/" + project).statusCode());
	}

	/** A backup of the whole store (global data and all projects) brings deleted (encrypted) credentials back. */
	@Test
	void wholeStoreBackupImports() throws Exception {
		String account = "admin-account-" + System.nanoTime();
		assertEquals(204, server.send(server.request("external-credentials").header("Content-Type",
				"application/json").POST(HttpRequest.BodyPublishers.ofString("{\"credentialsName\":\"" + account
						+ "\",\"uri\":\"file:/tmp/\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":{"
						+ "\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}")), admin).statusCode());
		byte[] backup = exportBackup("backup-global=true&include-all-visible-projects=true");
		assertEquals(204, server.send(server.request("external-credentials/" + account).DELETE(), admin).statusCode());

		String importStatus = importBackup(backup);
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

	/**
	 * A download from a multi-file backup that breaks off after the local file was created leaves no partial file, so
	 * the next sync downloads the file in full.
	 */
	@Test
	void brokenOffDownloadIsRepeatedByNextSync() throws Exception {
		Path remote = Files.createDirectories(Files.createTempDirectory("admin-multi-file").resolve("backup.zip"));
		Files.writeString(remote.resolve("store.zip"), "store data");
		Path local = Files.createTempDirectory("admin-multi-file-restore");
		IMultiFileBackupTarget breakingOff = new LocalFileBackupTarget(remote.toString(), false) {
			@Override
			public IBackupTarget resolveChild(String relativePath) throws IOException {
				return new LocalFileBackupTarget(remote.resolve(relativePath).toString(), false) {
					@Override
					public SeekableByteChannel getReadChannel() throws IOException {
						// The connection is gone before the first bytes arrive.
						SeekableByteChannel channel = super.getReadChannel();
						channel.close();
						return channel;
					}
				};
			}
		};
		assertThrows(IOException.class, () -> breakingOff.syncFromTarget(local));

		new LocalFileBackupTarget(remote.toString(), false).syncFromTarget(local);
		assertEquals("store data", Files.readString(local.resolve("store.zip")));
	}

	/** A file that is no backup is refused by the import job. */
	@Test
	void damagedBackupIsRefused() throws Exception {
		String status = importBackup("no backup".getBytes(StandardCharsets.UTF_8));
		assertTrue(status.contains("\"status\":\"FAILURE\""), status);
		assertTrue(status.contains("Backup import failed"), status);
	}

	/** Creates an empty Java project with the given name prefix and returns its name. */
	private String createProject(String prefix) throws Exception {
		String project = prefix + System.nanoTime();
		HttpResponse<String> created = server.send(server.request("projects").header("Content-Type",
				"application/json").POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"" + project
						+ "\",\"publicIds\":[\"" + project + "\"],\"connectors\":[],\"codeScopes\":[{\"name\":"
						+ "\"Default\",\"profile\":\"Java (default)\"}]}")), admin);
		assertEquals(201, created.statusCode(), created.body());
		return project;
	}

	/** Deletes the project through the service and its job. */
	private void deleteProject(String project) throws Exception {
		assertEquals(204, server.send(server.request("projects/" + project).DELETE(), admin).statusCode());
		ServerJobs.run(project, DeleteProjectTrigger.class);
		assertEquals(404, server.getAsAdmin("projects/" + project).statusCode());
	}

	/** Exports a backup with the given form parameters through the service and its job and downloads it. */
	private byte[] exportBackup(String parameters) throws Exception {
		String exportId = server.send(server.request("backups/export").header("Content-Type",
				"application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(parameters)), admin)
				.body();
		ServerJobs.run(null, BackupExportTrigger.class);
		String exportStatus = server.getAsAdmin("backups/export/" + exportId + "/status").body();
		assertTrue(exportStatus.contains("\"status\":\"SUCCESS\""), exportStatus);
		HttpResponse<byte[]> backup = java.net.http.HttpClient.newHttpClient().send(server.request("backup/download/"
				+ exportId).header("Authorization", authorization()).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, backup.statusCode());
		return backup.body();
	}

	/** Returns a copy of the backup whose entry of the given name holds the changed text. */
	private static byte[] withEntry(byte[] backup, String name, UnaryOperator<String> change) throws Exception {
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(backup));
				ZipOutputStream out = new ZipOutputStream(copy)) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				byte[] content = in.readAllBytes();
				if (entry.getName().equals(name)) {
					content = change.apply(new String(content, StandardCharsets.UTF_8))
							.getBytes(StandardCharsets.UTF_8);
				}
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(content);
			}
		}
		return copy.toByteArray();
	}

	/** Writes a copy of the running server's store, with the given storage version, to the file of a memory store. */
	private void writeStoreCopy(Path file, EStorageSystemVersion version) throws Exception {
		PartitionedStorageSystem copy = new PartitionedStorageSystem(new InMemoryStore(file.toFile()));
		server.container.runOp(() -> {
			IStorageSystemProvider storage = server.container.select(IndexLayer.class).get()
					.getRawStorageSystemProvider();
			for (String storageSystem : storage.getStorageSystemNames()) {
				for (String store : storage.openStorageSystem(storageSystem).getStoreNames()) {
					IStore target = copy.openStorageSystem(storageSystem).openStore(store);
					storage.openStorageSystem(storageSystem).openStore(store).scan(new byte[0], target::put);
				}
			}
		});
		copy.openStorageSystem(IndexLayer.GLOBAL_STORAGE_SYSTEM_NAME).openStore(MetaIndex.STORE_NAME).put(
				EStorageSystemVersion.class.getName().getBytes(StandardCharsets.UTF_8), StorageUtils.serialize(version));
		copy.flush();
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
