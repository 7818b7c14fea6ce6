/*
 * Turns ABAP exports uploaded to an SAP connection into commits of that connection's Git
 * repository, and checks the result. Each test builds a zip in memory, posts it to the
 * connection's abap-export endpoint and runs the incremental synchronize trigger. It then reads
 * the repository under a fresh clone directory with JGit and plain file reads. The first test also
 * sets up a profile and a project on the connection and reads the findings list.
 * configureConnection must run before any upload, so the clone directory and the connection option
 * exist when the export arrives.
 */
package com.melnevo.index.gitbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;

import com.melnevo.index.repository.sap.abapsystem.importer.AbapIncrementalSynchronizeTrigger;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;
import com.melnevo.ui.ServerWorker;

/** The git bridge: ABAP exports uploaded to an SAP connection become commits of the connection's Git repository. */
class AbapExportImportTest {

	/**
	 * Shared by every helper; all requests go to this server with its admin key.
	 */
	private static final RunningServer SERVER = RunningServer.get();

	/**
	 * A full export (with Code Inspector results, each in the results file of the program, program include (named like
	 * an interface pool), function group include, class test include or interface (in its interface pool's file) it is
	 * on) is the initial commit; of a later delta export, the deletion is committed first, then the changed program as
	 * a commit of the user who changed it. In a project of the repository, the rows become findings at their lines.
	 */
	@Test
	void fullThenDeltaExportAreCommitted() throws Exception {
		Path clones = configureConnection("bridge");

		// Wraps rows in the ABAP XML envelope; joining several rows with "</item><item>" fills the
		// one item pair with many rows.
		String table = "<asx:abap xmlns:asx=\"http://www.sap.com/abapxml\"><asx:values><DATA><item>%s</item></DATA>"
				+ "</asx:values></asx:abap>";
		// One Code Inspector row; the placeholders are OBJTYPE, OBJNAME, SOBJNAME, LINE and TEXT,
		// and every row reports test CL_CI_TEST_OBSOLETE with code 0001.
		String result = "<OBJTYPE>%s</OBJTYPE><OBJNAME>%s</OBJNAME><SOBJTYPE>PROG</SOBJTYPE><SOBJNAME>%s</SOBJNAME>"
				+ "<ERRCNT>1</ERRCNT><CONSECCNT>0</CONSECCNT><LINE>%d</LINE><COL>0</COL><TEST>CL_CI_TEST_OBSOLETE</TEST>"
				+ "<CODE>0001</CODE><KIND>E</KIND><TEXT>%s</TEXT>";
		// The object name is padded with "=" to 30 characters (8 letters plus 22 signs), then the
		// include suffix follows.
		String testInclude = "ZCL_SHOP======================CCAU";
		String pool = "ZIF_SHOP======================IP";
		upload("sources/ZSHOP/PROG/ZHELLO.abap", "REPORT zhello.\n", "sources/ZSHOP/PROG/ZBYE.abap", "REPORT zbye.\n",
				"sources/ZSHOP/PROG/ZHELLO/ZHELLOIP.abap", "FORM f.\nENDFORM.\n",
				"sources/ZSHOP/FUGR/ZFG/LZFGTOP.abap", "FUNCTION-POOL zfg.\n", "sources/ZSHOP/FUGR/ZFG/LZFGU01.abap",
				"FUNCTION z_f.\nENDFUNCTION.\n", "sources/ZSHOP/CLAS/ZCL_SHOP/ZCL_SHOP======================CP.abap",
				"CLASS zcl_shop DEFINITION.\nENDCLASS.\n", "sources/ZSHOP/CLAS/ZCL_SHOP/" + testInclude + ".abap",
				"CLASS ltc DEFINITION FOR TESTING.\nENDCLASS.\n", "sources/ZSHOP/INTF/ZIF_SHOP/" + pool + ".abap",
				"INTERFACE zif_shop PUBLIC.\nENDINTERFACE.\n", "ci_results.xml", table.formatted(String.join(
						"</item><item>", result.formatted("PROG", "ZHELLO", "ZHELLO", 1, "Obsolete"), result.formatted(
								"FUGR", "ZFG", "LZFGTOP", 1, "Top"), result.formatted("FUGR", "ZFG", "LZFGU01", 2,
										"Module"), result.formatted("CLAS", "ZCL_SHOP", testInclude, 2, "Test"),
								result.formatted("INTF", "ZIF_SHOP", pool, 2, "Pool"), result.formatted("PROG",
										"ZHELLOIP", "ZHELLOIP", 2, "Include"))));
		// A delta export: IS_FULL_EXPORT is empty, deleted.xml removes ZBYE, and object_meta_data
		// names JDOE as the one who changed ZHELLO at 09:30.
		upload("export_meta_data.xml", table.formatted("<IS_FULL_EXPORT></IS_FULL_EXPORT><TO_DATE>2030-01-01</TO_DATE>"
				+ "<TO_TIME>10:00:00</TO_TIME><FINISHED_DATE>2030-01-01</FINISHED_DATE><FINISHED_TIME>10:05:00</FINISHED_TIME>"),
				"deleted.xml", table.formatted("<OBJECT>PROG</OBJECT><OBJ_NAME>ZBYE</OBJ_NAME>"),
				"sources/ZSHOP/PROG/ZHELLO.abap", "REPORT zhello.\nWRITE 'hi'.\n", "object_meta_data.xml",
				table.formatted("<PATH>sources/ZSHOP/PROG/ZHELLO.abap</PATH><OBJTYPE>PROG</OBJTYPE><OBJNAME>ZHELLO</OBJNAME>"
						+ "<UNAM>JDOE</UNAM><UDAT>2030-01-01</UDAT><UTIME>09:30:00</UTIME>"));

		// The connection's repository lies below the clone directory, at
		// sap.abap.system/<connection>/git.
		Path repository = clones.resolve("sap.abap.system/bridge/git");
		List<String> messages = new ArrayList<>();
		// git log walks from HEAD, newest first, so index 0 holds the latest commit.
		try (Git git = Git.open(repository.toFile())) {
			for (RevCommit commit : git.log().call()) {
				messages.add(commit.getAuthorIdent().getName() + ": " + commit.getShortMessage());
			}
		}
		// Three commits are expected: the full export, then the deletion, then JDOE's change.
		assertEquals(3, messages.size(), messages.toString());
		assertTrue(messages.get(0).startsWith("JDOE: "), messages.toString());
		assertTrue(messages.get(1).startsWith("ABAP Importer: Deletions/moves (by bridge-"), messages.toString());
		assertTrue(messages.get(2).startsWith("ABAP Importer: Start of incremental analysis"), messages.toString());
		assertTrue(Files.exists(repository.resolve("ZSHOP/PROG/ZHELLO.abap")));
		assertFalse(Files.exists(repository.resolve("ZSHOP/PROG/ZBYE.abap")));
		assertTrue(Files.readString(repository.resolve("ZSHOP/PROG/ZHELLO.sci")).contains("Obsolete"));
		// Each entry holds the results path below ZSHOP, the row's TEXT and the expected
		// startLine.
		for (String[] include : new String[][] { { "FUGR/ZFG/LZFGTOP", "Top", "1" }, { "FUGR/ZFG/LZFGU01", "Module",
				"2" }, { "CLAS/ZCL_SHOP/" + testInclude, "Test", "2" }, { "INTF/ZIF_SHOP/" + pool, "Pool", "2" },
				{ "PROG/ZHELLO/ZHELLOIP", "Include", "2" } }) {
			String results = Files.readString(repository.resolve("ZSHOP/" + include[0] + ".sci"));
			assertTrue(results.matches("\\[\\{[^{]*\"TEXT\":\"" + include[1] + "\"[^{]*\"startLine\":" + include[2]
					+ ",[^{]*}]"), results);
		}
		// UDAT and UTIME are read in the system's default zone and stored as epoch milliseconds.
		assertTrue(Files.readString(repository.resolve("ZSHOP/PROG/ZHELLO.abap.metadata"))
				.contains("lastUpdateDateTime:" + LocalDateTime.parse("2030-01-01T09:30:00").atZone(ZoneId.systemDefault())
						.toInstant().toEpochMilli()));

		// a project of the repository (its profile turns the rows' check on); an export inserts a first line into six
		// objects, each with a new row on it (their reports are read in parallel): each finding stands at its row's line
		send("analysis-profiles", "POST", "application/json", SERVER.getAsAdmin("analysis-profiles/ABAP%20(default)")
				.body().replace("ABAP (default)", "abap-bridge").replace("\"tools\":[", "\"tools\":[\"CODE_INSPECTOR\",")
				.replace("\"Comprehensibility\",\"groups\":[", "\"Comprehensibility\",\"groups\":[{\"name\":\"Code "
						+ "Inspector Checks\",\"options\":{\"OBSOLETE[0001]\":\"RED\"}},").getBytes());
		// The ABAP connector reads connection "bridge", includes .abap files and maps .sci files
		// to SAP_CODE_INSPECTOR reports. Its profile turns on OBSOLETE[0001].
		send("projects", "POST", "application/json", ("{\"name\": \"abap-bridge\", \"publicIds\": [\"abap-bridge\"], "
				+ "\"codeScopes\": [{\"name\": \"Default\", \"profile\": \"abap-bridge\"}], \"connectors\": [{\"type\": "
				+ "\"ABAP\", \"connectorIdentifierOptionName\": \"Connector Identifier\", \"options\": {\"Connector "
				+ "Identifier\": \"abap\", \"SAP connection\": \"bridge\", \"Included file names\": \"**.abap\", "
				+ "\"Analysis report mapping\": \"**.sci -> SAP_CODE_INSPECTOR\"}}]}").getBytes());
		// Processes the project's queued jobs, so the current repository state is analysed before
		// the next export changes it.
		ServerWorker.runJobs("abap-bridge", 500);
		List<String> entries = new ArrayList<>(List.of("export_meta_data.xml", table.formatted("<IS_FULL_EXPORT>"
				+ "</IS_FULL_EXPORT><TO_DATE>2030-01-01</TO_DATE><TO_TIME>11:00:00</TO_TIME><FINISHED_DATE>2030-01-01"
				+ "</FINISHED_DATE><FINISHED_TIME>11:05:00</FINISHED_TIME>")));
		List<String> rows = new ArrayList<>();
		List<String> objects = new ArrayList<>();
		// Columns: path below ZSHOP, OBJTYPE, OBJNAME, SOBJNAME, the OBJNAME for object metadata,
		// and the TEXT label. The pool's metadata names ZIF_SHOP, while the test include names
		// itself.
		for (String[] object : new String[][] { { "INTF/ZIF_SHOP/" + pool, "INTF", "ZIF_SHOP", pool, "ZIF_SHOP", "Pool" },
				{ "CLAS/ZCL_SHOP/" + testInclude, "CLAS", "ZCL_SHOP", testInclude, testInclude, "Test" },
				{ "FUGR/ZFG/LZFGU01", "FUGR", "ZFG", "LZFGU01", "LZFGU01", "Module" },
				{ "FUGR/ZFG/LZFGTOP", "FUGR", "ZFG", "LZFGTOP", "LZFGTOP", "Top" },
				{ "PROG/ZHELLO", "PROG", "ZHELLO", "ZHELLO", "ZHELLO", "Obsolete" },
				{ "PROG/ZHELLO/ZHELLOIP", "PROG", "ZHELLOIP", "ZHELLOIP", "ZHELLOIP", "Include" } }) {
			entries.addAll(List.of("sources/ZSHOP/" + object[0] + ".abap", "* changed\n"
					+ Files.readString(repository.resolve("ZSHOP/" + object[0] + ".abap"))));
			rows.add(result.formatted(object[1], object[2], object[3], 1, "New " + object[5]));
			objects.add("<PATH>sources/ZSHOP/" + object[0] + ".abap</PATH><OBJTYPE>" + object[1] + "</OBJTYPE><OBJNAME>"
					+ object[4] + "</OBJNAME><UNAM>JDOE</UNAM><UDAT>2030-01-01</UDAT><UTIME>10:30:00</UTIME>");
		}
		entries.addAll(List.of("ci_results.xml", table.formatted(String.join("</item><item>", rows)),
				"object_meta_data.xml", table.formatted(String.join("</item><item>", objects))));
		upload(entries.toArray(String[]::new));
		ServerWorker.runJobs("abap-bridge", 500);
		// Captures the label after "New", rawStartOffset, rawStartLine and rawEndLine of each
		// finding in the list.
		Matcher finding = Pattern.compile("\"message\":\"New (\\w+)\",\"location\":\\{[^}]*"
				+ "\"rawStartOffset\":(\\d+),[^}]*\"rawStartLine\":(\\d+),\"rawEndLine\":(\\d+)")
				.matcher(SERVER.getAsAdmin("projects/abap-bridge/findings/list").body());
		Map<String, String> lines = new HashMap<>();
		while (finding.find()) {
			// Keyed by label; a second finding with the same label would overwrite the first.
			lines.put(finding.group(1), finding.group(2) + ":" + finding.group(3) + "-" + finding.group(4));
		}
		assertEquals(Map.of("Pool", "0:1-1", "Test", "0:1-1", "Module", "0:1-1", "Top", "0:1-1", "Obsolete", "0:1-1",
				"Include", "0:1-1"), lines);
	}

	/**
	 * The Code Inspector results on the private and protected section includes of a class whose name has the full 30
	 * characters (so its include names have no padding) stand at their lines in the class pool's file.
	 */
	@Test
	void sectionResultsOfClassWithFullLengthName() throws Exception {
		Path clones = configureConnection("sections");
		// The name has exactly 30 characters, so its includes are named name+CP, name+CO and
		// name+CI with no "=".
		String name = "ZCL_SHOP_PRICE_CALCULATOR_LONG";
		// The %s placeholder takes the include suffix appended to the class name.
		String result = "<item><OBJTYPE>CLAS</OBJTYPE><OBJNAME>" + name + "</OBJNAME><SOBJTYPE>PROG</SOBJTYPE><SOBJNAME>"
				+ name + "%s</SOBJNAME><ERRCNT>1</ERRCNT><CONSECCNT>0</CONSECCNT><LINE>%d</LINE><COL>0</COL><TEST>"
				+ "CL_CI_TEST_OBSOLETE</TEST><CODE>0001</CODE><KIND>E</KIND><TEXT>%s</TEXT></item>";
		uploadTo("sections", "sources/ZSHOP/CLAS/" + name + "/" + name + "CP.abap", "CLASS " + name.toLowerCase()
				+ " DEFINITION PUBLIC.\n  PUBLIC SECTION.\n    METHODS run.\n  PROTECTED SECTION.\n    DATA mv_base TYPE i.\n"
				+ "  PRIVATE SECTION.\n    DATA mv_total TYPE i.\nENDCLASS.\n", "ci_results.xml", "<asx:abap xmlns:asx="
						+ "\"http://www.sap.com/abapxml\"><asx:values><DATA>" + result.formatted("CO", 2, "Protected")
						+ result.formatted("CI", 2, "Private") + "</DATA></asx:values></asx:abap>");

		// Section results land in the class pool's CP.sci file, not in files of their own.
		String results = Files.readString(clones.resolve("sap.abap.system/sections/git/ZSHOP/CLAS/" + name + "/" + name
				+ "CP.sci"));
		// The leading and trailing .* let other rows stand around the matched one.
		assertTrue(results.matches(".*\"TEXT\":\"Protected\"[^{]*\"startLine\":5,.*"), results);
		assertTrue(results.matches(".*\"TEXT\":\"Private\"[^{]*\"startLine\":7,.*"), results);
	}

	/** Sets a new clone directory and the given connection, which fetches nothing from a SAP system itself. */
	private static Path configureConnection(String connection) throws Exception {
		Path clones = Files.createTempDirectory("abap-" + connection);
		// A server-wide option; each call replaces it, so each test's connection clones into its
		// own directory.
		send("options/server/git.clone.directory", "PUT", "application/json",
				("{\"cloneDirectory\":\"" + clones + "\"}").getBytes());
		// %2F encodes the slash of the option name sap.abap.system/<connection>.
		send("options/server/sap.abap.system%2F" + connection, "PUT", "application/json",
				"{\"fetchFromSapSystem\": false}".getBytes());
		return clones;
	}

	/** Uploads an export of the given entries (name, content, ...) and runs the synchronization it schedules. */
	private static void upload(String... entries) throws Exception {
		uploadTo("bridge", entries);
	}

	/** Uploads an export of the entries to the SAP connection and runs the synchronization it schedules. */
	private static void uploadTo(String connection, String... entries) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip, StandardCharsets.UTF_8)) {
			// Every export carries this log entry first, before the given entries.
			out.putNextEntry(new ZipEntry("export_log.txt"));
			out.write("INFO : Export finished\n".getBytes(StandardCharsets.UTF_8));
			// Entries come in name and content pairs; an odd count makes entries[i + 1] throw
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		send("sap-connections/" + connection + "/abap-export", "POST", "application/octet-stream", zip.toByteArray());
		// Runs the synchronization right away, so the commits exist when the upload helper
		// returns.
		ServerJobs.run(null, AbapIncrementalSynchronizeTrigger.class);
	}

	private static void send(String path, String method, String type, byte[] body) throws Exception {
		HttpResponse<String> response = SERVER.send(SERVER.request(path).header("Content-Type", type)
				.method(method, HttpRequest.BodyPublishers.ofByteArray(body)), "admin:" + SERVER.adminKey);
		// Any status below 300 passes; the failure message carries the path and the response body.
		assertTrue(response.statusCode() < 300, path + ": " + response.body());
	}
}
