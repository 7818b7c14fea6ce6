package com.melnevo.index.repository.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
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
		assertEquals(204, send(SERVER.request("options/server/git.clone.directory").header("Content-Type",
				"application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"cloneDirectory\": \""
						+ Files.createTempDirectory("sap") + "\"}"))).statusCode());
		assertEquals(204, send(SERVER.request("options/server/sap.abap.system%2Fupl").header("Content-Type",
				"application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"fetchFromSapSystem\": false}")))
				.statusCode());
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("export_log.txt"));
			out.write("INFO : Export finished\n".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("sources/ZSHOP/ZCART.abap"));
			out.write("REPORT zcart.\nWRITE 'cart'.\n".getBytes(StandardCharsets.UTF_8));
		}
		HttpResponse<String> upload = send(SERVER.request("sap-connections/upl/abap-export").header("Content-Type",
				"application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(zip.toByteArray())));
		assertEquals(200, upload.statusCode(), upload.body());
		ServerJobs.run(null, AbapIncrementalSynchronizeTrigger.class);

		HttpResponse<String> created = send(SERVER.request("projects").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"name\": \"abap-upload\", \"publicIds\": "
						+ "[\"abap-upload\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": \"ABAP (default)\"}], "
						+ "\"connectors\": [{\"type\": \"ABAP\", \"connectorIdentifierOptionName\": "
						+ "\"Connector Identifier\", \"options\": {\"Connector Identifier\": \"abap\", "
						+ "\"SAP connection\": \"upl\", \"Included file names\": \"**.abap\"}}]}")));
		assertEquals(201, created.statusCode(), created.body());
		ServerWorker.runJobs("abap-upload", 300);
		HttpResponse<String> file = SERVER.getAsAdmin("projects/abap-upload/source-code-download/ZSHOP/ZCART.abap");
		assertTrue(file.body().contains("WRITE 'cart'"), file.statusCode() + file.body());
	}

	/**
	 * The creation and update dates that the export reports for its program are the program's metrics and metadata,
	 * while only the program counts as a file of the project (not the metadata file written next to it).
	 */
	@Test
	void exportedMetadataReachesAnalysis() throws Exception {
		assertEquals(204, send(SERVER.request("options/server/git.clone.directory").header("Content-Type",
				"application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"cloneDirectory\": \""
						+ Files.createTempDirectory("sap") + "\"}"))).statusCode());
		assertEquals(204, send(SERVER.request("options/server/sap.abap.system%2Fmeta").header("Content-Type",
				"application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"fetchFromSapSystem\": false}")))
				.statusCode());
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("export_log.txt"));
			out.write("INFO : Export finished\n".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("sources/ZFI/ZLEDGER.abap"));
			out.write("REPORT zledger.\nWRITE 'ledger'.\n".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("object_meta_data.xml"));
			out.write(("<asx:abap xmlns:asx=\"http://www.sap.com/abapxml\"><asx:values><DATA><item><PATH>"
					+ "sources/ZFI/ZLEDGER.abap</PATH><OBJTYPE>PROG</OBJTYPE><OBJNAME>ZLEDGER</OBJNAME><UNAM>JDOE"
					+ "</UNAM><CDAT>2020-02-03</CDAT><UDAT>2021-04-05</UDAT><UTIME>06:07:08</UTIME></item></DATA>"
					+ "</asx:values></asx:abap>").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, send(SERVER.request("sap-connections/meta/abap-export").header("Content-Type",
				"application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(zip.toByteArray())))
				.statusCode());
		ServerJobs.run(null, AbapIncrementalSynchronizeTrigger.class);
		assertEquals(201, send(SERVER.request("projects").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"name\": \"abap-meta\", \"publicIds\": "
						+ "[\"abap-meta\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": \"ABAP (default)\"}], "
						+ "\"connectors\": [{\"type\": \"ABAP\", \"connectorIdentifierOptionName\": "
						+ "\"Connector Identifier\", \"options\": {\"Connector Identifier\": \"abap\", "
						+ "\"SAP connection\": \"meta\", \"Included file names\": \"**.abap\"}}]}"))).statusCode());
		ServerWorker.runJobs("abap-meta", 300);

		long created = LocalDateTime.parse("2020-02-03T00:00:00").atZone(ZoneId.systemDefault()).toInstant()
				.toEpochMilli();
		HttpResponse<String> metadata = SERVER.getAsAdmin("projects/abap-meta/abap-file-meta-data/ZFI/ZLEDGER.abap");
		assertTrue(metadata.body().contains("\"creationDate\":" + created), metadata.statusCode() + metadata.body());
		String table = SERVER.getAsAdmin("projects/abap-meta/metrics/table?uniform-path=ZFI/ZLEDGER.abap"
				+ "&configuration-name=Project%20Default").body();
		assertTrue(table.matches("(?s).*\"name\":\"Creation Date\"[^}]*},\"value\":" + created + ",.*"), table);
		String folder = SERVER.getAsAdmin("projects/abap-meta/metrics/table?uniform-path=ZFI"
				+ "&configuration-name=Project%20Default").body();
		assertTrue(folder.matches("(?s).*\"name\":\"Files\"[^}]*},\"value\":1\\.0,.*"), folder);
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return SERVER.send(request, "admin:" + SERVER.adminKey);
	}
}
