/*
 * Checks that an ABAP export uploaded as a zip to SAP connection "upl" ends up as a file of a
 * project. The test sets a clone directory and marks the connection as not fetching from an SAP
 * system. It then uploads an archive holding an export log and one source, and runs the
 * incremental synchronization trigger. Last, it creates a project whose ABAP connector reads
 * connection "upl", runs the project's jobs and downloads the program. Every request goes through
 * send, as administrator.
 */
package com.melnevo.index.repository.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.melnevo.index.repository.sap.abapsystem.importer.AbapIncrementalSynchronizeTrigger;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;
import com.melnevo.ui.ServerWorker;

/** ABAP exports of an SAP system that are uploaded to an SAP connection, read by a project's ABAP connector. */
class AbapExportImportTest {

	private static final RunningServer SERVER = RunningServer.get();

	/** The uploaded export is imported by the synchronization of the connection; its program is the project's file. */
	@Test
	void uploadedExportIsProjectsCode() throws Exception {
		// A fresh temporary clone directory is set before anything is imported.
		assertEquals(204, send(SERVER.request("options/server/git.clone.directory").header("Content-Type",
				"application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"cloneDirectory\": \""
						+ Files.createTempDirectory("sap") + "\"}"))).statusCode());
		// "%2F" encodes "/", so the option id "sap.abap.system/upl" stays one path segment.
		// fetchFromSapSystem is false, so the connection does not fetch from an SAP system.
		assertEquals(204, send(SERVER.request("options/server/sap.abap.system%2Fupl").header("Content-Type",
				"application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"fetchFromSapSystem\": false}")))
				.statusCode());
		// The zip is built in memory. Closing the ZipOutputStream at the end of the try block
		// writes the archive's central directory, so toByteArray after the block gives a complete
		// archive.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("export_log.txt"));
			out.write("INFO : Export finished\n".getBytes(StandardCharsets.UTF_8));
			// The download below uses "ZSHOP/ZCART.abap", so the project's path drops the
			// "sources/" prefix of the entry.
			out.putNextEntry(new ZipEntry("sources/ZSHOP/ZCART.abap"));
			out.write("REPORT zcart.\nWRITE 'cart'.\n".getBytes(StandardCharsets.UTF_8));
		}
		// The archive goes as raw bytes, so the content type is application/octet-stream rather
		// than JSON.
		HttpResponse<String> upload = send(SERVER.request("sap-connections/upl/abap-export").header("Content-Type",
				"application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(zip.toByteArray())));
		assertEquals(200, upload.statusCode(), upload.body());
		// The import runs here, so the export is already in the connection before the project's
		// connector first reads it.
		ServerJobs.run(null, AbapIncrementalSynchronizeTrigger.class);

		HttpResponse<String> created = send(SERVER.request("projects").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"name\": \"abap-upload\", \"publicIds\": "
						+ "[\"abap-upload\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": \"ABAP (default)\"}], "
						+ "\"connectors\": [{\"type\": \"ABAP\", \"connectorIdentifierOptionName\": "
						+ "\"Connector Identifier\", \"options\": {\"Connector Identifier\": \"abap\", "
						+ "\"SAP connection\": \"upl\", \"Included file names\": \"**.abap\"}}]}")));
		assertEquals(201, created.statusCode(), created.body());
		// The job count is not checked here; the download below is what shows the import reached
		// the project.
		ServerWorker.runJobs("abap-upload", 300);
		HttpResponse<String> file = SERVER.getAsAdmin("projects/abap-upload/source-code-download/ZSHOP/ZCART.abap");
		// The status code goes into the failure message, so an error response can be told apart
		// from a missing line.
		assertTrue(file.body().contains("WRITE 'cart'"), file.statusCode() + file.body());
	}

	/**
	 * Every request is sent as administrator, using the server's admin key.
	 */
	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return SERVER.send(request, "admin:" + SERVER.adminKey);
	}
}
