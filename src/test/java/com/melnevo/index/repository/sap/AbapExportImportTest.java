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
import java.util.stream.Stream;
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
		setUpConnection("upl");
		uploadExport("upl", "sources/ZSHOP/ZCART.abap", "REPORT zcart.\nWRITE 'cart'.\n");

		createProject("abap-upload", "upl", "");
		HttpResponse<String> file = SERVER.getAsAdmin("projects/abap-upload/source-code-download/ZSHOP/ZCART.abap");
		assertTrue(file.body().contains("WRITE 'cart'"), file.statusCode() + file.body());
	}

	/**
	 * The creation and update dates that the export reports for its program are the program's metrics and metadata,
	 * while only the program counts as a file of the project (not the metadata file written next to it).
	 */
	@Test
	void exportedMetadataReachesAnalysis() throws Exception {
		uploadLedgerExport("meta", true, "2021-04-05T06:07:08");
		createProject("abap-meta", "meta", "");

		long created = millis("2024-03-04T00:00:00");
		HttpResponse<String> metadata = SERVER.getAsAdmin("projects/abap-meta/abap-file-meta-data/ZFI/ZLEDGER.abap");
		assertTrue(metadata.body().contains("\"creationDate\":" + created), metadata.statusCode() + metadata.body());
		String table = SERVER.getAsAdmin("projects/abap-meta/metrics/table?uniform-path=ZFI/ZLEDGER.abap"
				+ "&configuration-name=Project%20Default").body();
		assertTrue(table.matches("(?s).*\"name\":\"Creation Date\"[^}]*},\"value\":" + created + ",.*"), table);
		String folder = SERVER.getAsAdmin("projects/abap-meta/metrics/table?uniform-path=ZFI"
				+ "&configuration-name=Project%20Default").body();
		assertTrue(folder.matches("(?s).*\"name\":\"Files\"[^}]*},\"value\":1\\.0,.*"), folder);
	}

	/**
	 * An export that changes only the metadata of a program (its last update) is read at its commit, while the earlier
	 * commit keeps the earlier metadata.
	 */
	@Test
	void changedMetadataAloneIsRead() throws Exception {
		uploadLedgerExport("chg", true, "2025-06-07T08:09:10");
		createProject("abap-chg", "chg", "");
		long first = System.currentTimeMillis();
		// Git records the commits' times in whole seconds
		Thread.sleep(1100);
		uploadLedgerExport("chg", false, "2026-01-02T10:11:12");
		ServerWorker.runJobs("abap-chg", 300);

		for (String commit : new String[] { "", "?t=" + first }) {
			long updated = millis(commit.isEmpty() ? "2026-01-02T10:11:12" : "2025-06-07T08:09:10");
			String metadata = SERVER.getAsAdmin("projects/abap-chg/abap-file-meta-data/ZFI/ZLEDGER.abap" + commit)
					.body();
			assertTrue(metadata.contains("\"lastUpdateDateTime\":" + updated), metadata);
			String table = SERVER.getAsAdmin("projects/abap-chg/metrics/table?uniform-path=ZFI/ZLEDGER.abap"
					+ "&configuration-name=Project%20Default" + commit.replace('?', '&')).body();
			assertTrue(table.matches("(?s).*\"name\":\"Latest Update\"[^}]*},\"value\":" + updated + ",.*"), table);
		}
	}

	/** With the connector identifier prepended to the paths, the metadata of the program is read all the same. */
	@Test
	void metadataIsReadWithConnectorPrefix() throws Exception {
		uploadLedgerExport("pre", true, "2025-06-07T08:09:10");
		createProject("abap-pre", "pre", ", \"Prepend Connector Identifier\": \"Enabled\"");

		HttpResponse<String> metadata = SERVER
				.getAsAdmin("projects/abap-pre/abap-file-meta-data/abap/ZFI/ZLEDGER.abap");
		assertTrue(metadata.body().contains("\"creationDate\":" + millis("2024-03-04T00:00:00")),
				metadata.statusCode() + metadata.body());
		String table = SERVER.getAsAdmin("projects/abap-pre/metrics/table?uniform-path=abap/ZFI/ZLEDGER.abap"
				+ "&configuration-name=Project%20Default").body();
		assertTrue(table.matches("(?s).*\"name\":\"Creation Date\"[^}]*},\"value\":" + millis("2024-03-04T00:00:00")
				+ ",.*"), table);
	}

	/**
	 * With "Preserve empty commits" off, the commit of an export that changes only the metadata of a program is left
	 * out; the metadata is read at the commit of the next export, which changes the code of another program.
	 */
	@Test
	void metadataOfLeftOutCommitIsRead() throws Exception {
		uploadLedgerExport("emp", true, "2025-06-07T08:09:10", "sources/ZFI/ZBUDGET.abap", "REPORT zbudget.\n");
		createProject("abap-emp", "emp", ", \"Preserve empty commits\": \"false\"");
		// Git records the commits' times in whole seconds
		Thread.sleep(1100);
		uploadLedgerExport("emp", false, "2026-01-02T10:11:12", "sources/ZFI/ZBUDGET.abap", "REPORT zbudget.\n");
		ServerWorker.runJobs("abap-emp", 300);
		Thread.sleep(1100);
		uploadLedgerExport("emp", false, "2026-01-02T10:11:12", "sources/ZFI/ZBUDGET.abap",
				"REPORT zbudget.\nWRITE 'b'.\n");
		ServerWorker.runJobs("abap-emp", 300);

		String metadata = SERVER.getAsAdmin("projects/abap-emp/abap-file-meta-data/ZFI/ZLEDGER.abap").body();
		assertTrue(metadata.contains("\"lastUpdateDateTime\":" + millis("2026-01-02T10:11:12")), metadata);
	}

	/**
	 * Uploads an export of program ZFI/ZLEDGER created on 2024-03-04 and last updated at the given local date and time
	 * (with the further files, names and contents) to the SAP connection (set up first if asked, in a new clone
	 * directory) and imports it.
	 */
	private static void uploadLedgerExport(String connection, boolean newConnection, String updated,
			String... otherFiles) throws Exception {
		if (newConnection) {
			setUpConnection(connection);
		}
		uploadExport(connection, Stream.concat(Stream.of("sources/ZFI/ZLEDGER.abap",
				"REPORT zledger.\nWRITE 'ledger'.\n", "object_meta_data.xml", "<asx:abap xmlns:asx="
						+ "\"http://www.sap.com/abapxml\"><asx:values><DATA><item><PATH>sources/ZFI/ZLEDGER.abap</PATH>"
						+ "<OBJTYPE>PROG</OBJTYPE><OBJNAME>ZLEDGER</OBJNAME><UNAM>JDOE</UNAM><CDAT>2024-03-04</CDAT>"
						+ "<UDAT>" + updated.substring(0, 10) + "</UDAT><UTIME>" + updated.substring(11) + "</UTIME>"
						+ "</item></DATA></asx:values></asx:abap>"), Stream.of(otherFiles)).toArray(String[]::new));
	}

	/** Uploads an export of the given files (names and contents) to the SAP connection and imports it. */
	private static void uploadExport(String connection, String... namesAndContents) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("export_log.txt"));
			out.write("INFO : Export finished\n".getBytes(StandardCharsets.UTF_8));
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(200, send(SERVER.request("sap-connections/" + connection + "/abap-export").header(
				"Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(
						zip.toByteArray()))).statusCode());
		ServerJobs.run(null, AbapIncrementalSynchronizeTrigger.class);
	}

	/** Sets up the SAP connection, importing uploaded exports only, in a new clone directory. */
	private static void setUpConnection(String connection) throws Exception {
		assertEquals(204, send(SERVER.request("options/server/git.clone.directory").header("Content-Type",
				"application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"cloneDirectory\": \""
						+ Files.createTempDirectory("sap") + "\"}"))).statusCode());
		assertEquals(204, send(SERVER.request("options/server/sap.abap.system%2F" + connection).header("Content-Type",
				"application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"fetchFromSapSystem\": false}")))
				.statusCode());
	}

	/** Creates a project reading the ABAP files of the SAP connection, with the further options, and runs its jobs. */
	private static void createProject(String name, String connection, String options) throws Exception {
		assertEquals(201, send(SERVER.request("projects").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"name\": \"" + name + "\", \"publicIds\": [\"" + name
						+ "\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": \"ABAP (default)\"}], "
						+ "\"connectors\": [{\"type\": \"ABAP\", \"connectorIdentifierOptionName\": "
						+ "\"Connector Identifier\", \"options\": {\"Connector Identifier\": \"abap\", "
						+ "\"SAP connection\": \"" + connection + "\", \"Included file names\": \"**.abap\"" + options
						+ "}}]}"))).statusCode());
		ServerWorker.runJobs(name, 300);
	}

	/** Returns the milliseconds of the local date and time. */
	private static long millis(String localDateTime) {
		return LocalDateTime.parse(localDateTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return SERVER.send(request, "admin:" + SERVER.adminKey);
	}
}
