package com.melnevo.index.repository.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorService;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.impl.ServerStateBroadcastService;
import com.melnevo.index.repository.sap.abapsystem.importer.AbapIncrementalSynchronizeTrigger;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;
import com.melnevo.ui.ServerWorker;

import local.sap.LocalSapSystem;

/**
 * An SAP connection that fetches the ABAP code from the SAP system, through the JCo stand-in, from a local stand-in
 * SAP system (its gateway at port 33NN of localhost, NN being the system number).
 */
class SapSystemConnectionTest {

	private static final RunningServer SERVER = RunningServer.get();

	/**
	 * A wrong password is refused when the connection is saved; with the right one, the synchronization asked for by
	 * the SAP system fetches an export through the Melnevo function module, and its program is the project's file.
	 */
	@Test
	void exportFetchedFromSapSystemIsProjectsCode() throws Exception {
		try (LocalSapSystem sap = startSapSystem()) {
			assertEquals(204, send(SERVER.request("options/server/git.clone.directory").header("Content-Type",
					"application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"cloneDirectory\": \""
							+ Files.createTempDirectory("sap") + "\"}"))).statusCode());
			String connection = "{\"fetchFromSapSystem\": true, \"fetchCheckDescriptions\": false, \"jcoAshost\": "
					+ "\"localhost\", \"jcoSysnr\": \"" + sap.getSystemNumber() + "\", \"jcoR3Name\": \"ERP\", "
					+ "\"jcoClient\": \"001\", \"jcoUser\": \"melnevo\", \"jcoPasswd\": \"";
			HttpResponse<String> refused = putConnection(connection + "wrong\"}");
			assertEquals(400, refused.statusCode(), refused.body());
			assertTrue(refused.body().contains("Name or password is incorrect"), refused.body());
			HttpResponse<String> saved = putConnection(connection + "secret\"}");
			assertEquals(204, saved.statusCode(), saved.body());

			assertEquals(201, send(SERVER.request("projects").header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString("{\"name\": \"abap-fetch\", \"publicIds\": "
							+ "[\"abap-fetch\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": "
							+ "\"ABAP (default)\"}], \"connectors\": [{\"type\": \"ABAP\", "
							+ "\"connectorIdentifierOptionName\": \"Connector Identifier\", \"options\": "
							+ "{\"Connector Identifier\": \"abap\", \"SAP connection\": \"erp\", "
							+ "\"Included file names\": \"**.abap\"}}]}"))).statusCode());
			HttpResponse<String> update = send(SERVER.request("sap-sysid-projects/ERP/update")
					.POST(HttpRequest.BodyPublishers.noBody()));
			assertEquals(200, update.statusCode(), update.body());
			ServerJobs.run(null, AbapIncrementalSynchronizeTrigger.class);
			ServerWorker.runJobs("abap-fetch", 300);
			HttpResponse<String> file = SERVER.getAsAdmin("projects/abap-fetch/source-code-download/ZERP/ZORDER.abap");
			assertTrue(file.body().contains("WRITE 'order'"), file.statusCode() + file.body());
		}
	}

	/**
	 * Every update request after the last one's synchronization ended imports the SAP system's changes (also to one
	 * include of a function group, beside a class with a child include), and its synchronization ends; a request
	 * while one waits answers the waiting one's ID.
	 */
	@Test
	void laterUpdateRequestsImportChanges() throws Exception {
		Path folder = Files.createTempDirectory("sap");
		Files.createDirectories(folder.resolve("ZFI/FUGR/ZFI_FG"));
		Files.createDirectories(folder.resolve("ZFI/CLAS/ZCL_FI"));
		Files.writeString(folder.resolve("ZFI/FUGR/ZFI_FG/LZFI_FGTOP.abap"), "FUNCTION-POOL zfi_fg.\n");
		Files.writeString(folder.resolve("ZFI/CLAS/ZCL_FI.abap"), "CLASS zcl_fi DEFINITION.\nENDCLASS.\n");
		Files.writeString(folder.resolve("ZFI/CLAS/ZCL_FI/ZCL_FI_CCAU.abap"), "CLASS ltc DEFINITION.\nENDCLASS.\n");
		try (LocalSapSystem sap = LocalSapSystem.start(0, "melnevo:secret", folder)) {
			assertEquals(204, send(SERVER.request("options/server/git.clone.directory").header("Content-Type",
					"application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"cloneDirectory\": \""
							+ Files.createTempDirectory("sap") + "\"}"))).statusCode());
			assertEquals(204, send(SERVER.request("options/server/sap.abap.system%2Ffin").header("Content-Type",
					"application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"fetchFromSapSystem\": true, "
							+ "\"fetchCheckDescriptions\": false, \"jcoAshost\": \"localhost\", \"jcoSysnr\": \""
							+ sap.getSystemNumber() + "\", \"jcoR3Name\": \"FIN\", \"jcoClient\": \"001\", "
							+ "\"jcoUser\": \"melnevo\", \"jcoPasswd\": \"secret\"}"))).statusCode());
			assertEquals(201, send(SERVER.request("projects").header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString("{\"name\": \"abap-updates\", \"publicIds\": "
							+ "[\"abap-updates\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": "
							+ "\"ABAP (default)\"}], \"connectors\": [{\"type\": \"ABAP\", "
							+ "\"connectorIdentifierOptionName\": \"Connector Identifier\", \"options\": "
							+ "{\"Connector Identifier\": \"abap\", \"SAP connection\": \"fin\", "
							+ "\"Included file names\": \"**.abap\"}}]}"))).statusCode());
			String previous = null;
			for (int round = 1; round <= 3; round++) {
				Files.writeString(folder.resolve("ZFI/ZLEDGER.abap"), "REPORT zledger.\nWRITE 'v" + round + "'.\n");
				Files.writeString(folder.resolve("ZFI/FUGR/ZFI_FG/LZFI_FGU01.abap"), "FUNCTION z_fi_" + round
						+ ".\nENDFUNCTION.\n");
				String update = send(SERVER.request("sap-sysid-projects/FIN/update")
						.POST(HttpRequest.BodyPublishers.noBody())).body();
				assertNotEquals(previous, update);
				assertEquals(update, send(SERVER.request("sap-sysid-projects/FIN/update")
						.POST(HttpRequest.BodyPublishers.noBody())).body());
				ServerJobs.run(null, AbapIncrementalSynchronizeTrigger.class);
				ServerWorker.runJobs("abap-updates", 300);
				assertEquals("false", SERVER.getAsAdmin("sap-sysid-projects/FIN/is-updating/" + update).body());
				HttpResponse<String> file = SERVER.getAsAdmin(
						"projects/abap-updates/source-code-download/ZFI/ZLEDGER.abap");
				assertTrue(file.body().contains("WRITE 'v" + round + "'"), round + ": " + file.body());
				file = SERVER.getAsAdmin("projects/abap-updates/source-code-download/ZFI/FUGR/ZFI_FG/LZFI_FGU01.abap");
				assertTrue(file.body().contains("z_fi_" + round), round + ": " + file.body());
				for (String kept : new String[] { "FUGR/ZFI_FG/LZFI_FGTOP", "CLAS/ZCL_FI", "CLAS/ZCL_FI/ZCL_FI_CCAU" }) {
					assertEquals(200, SERVER.getAsAdmin("projects/abap-updates/source-code-download/ZFI/" + kept
							+ ".abap").statusCode(), round + ": " + kept);
				}
				previous = update;
			}
		}
	}

	/**
	 * The IDE client library requests updates of the SAP system and polls them (as plain text) until they end; the
	 * next request after that imports the next change. Asked for JSON, the poll answers a JSON boolean.
	 */
	@Test
	void ideClientUpdatesSapSystem() throws Exception {
		Path folder = Files.createTempDirectory("sap");
		Files.createDirectories(folder.resolve("ZIDE"));
		try (LocalSapSystem sap = LocalSapSystem.start(0, "melnevo:secret", folder)) {
			setUpConnectionAndProject(sap, "ide", "IDE", "false");
			IMelnevoConnectorService connector = new MelnevoConnectorService(new ServerStateBroadcastService());
			NamedServerDetails server = new NamedServerDetails("sap", SERVER.api.replace("api/", ""), "admin",
					SERVER.adminKey);
			String previous = null;
			for (int round = 1; round <= 2; round++) {
				Files.writeString(folder.resolve("ZIDE/ZSYNC.abap"), "REPORT zsync.\nWRITE 'v" + round + "'.\n");
				String update = connector.updateSapSystem(server, "IDE");
				assertNotEquals(previous, update);
				assertTrue(connector.isUpdatingSapSystem(server, "IDE", update));
				ServerJobs.run(null, AbapIncrementalSynchronizeTrigger.class);
				ServerWorker.runJobs("abap-ide", 300);
				assertFalse(connector.isUpdatingSapSystem(server, "IDE", update));
				HttpResponse<String> file = SERVER.getAsAdmin("projects/abap-ide/source-code-download/ZIDE/ZSYNC.abap");
				assertTrue(file.body().contains("WRITE 'v" + round + "'"), round + ": " + file.body());
				previous = update;
			}
			HttpResponse<String> json = send(SERVER.request("sap-sysid-projects/IDE/is-updating/" + previous)
					.header("Accept", "application/json"));
			assertEquals("application/json", json.headers().firstValue("Content-Type").orElse(""));
			assertEquals("false", json.body());
			assertEquals(204, send(SERVER.request("projects/abap-ide").DELETE()).statusCode());
		}
	}

	/**
	 * With check descriptions fetched from the SAP system, the connection is saved and a finding's check answers the
	 * system's documentation of it; a check the system does not document answers 404.
	 */
	@Test
	void checkDocumentationFromSapSystem() throws Exception {
		try (LocalSapSystem sap = startSapSystem()) {
			setUpConnectionAndProject(sap, "docs", "DOC", "true, \"atcUrl\": \"http://localhost:33"
					+ sap.getSystemNumber() + "\"");
			HttpResponse<String> documentation = describe("OBSOLETE[0001]");
			assertEquals(200, documentation.statusCode(), documentation.body());
			assertTrue(documentation.body().contains("The statement is obsolete"), documentation.body());
			HttpResponse<String> unknown = describe("UNKNOWN_CHECK[0001]");
			assertEquals(404, unknown.statusCode(), unknown.body());
			assertEquals(204, send(SERVER.request("projects/abap-docs").DELETE()).statusCode());
		}
	}

	/** Asks for the documentation of the check of a finding of the project of {@link #checkDocumentationFromSapSystem}. */
	private static HttpResponse<String> describe(String checkId) throws Exception {
		return send(SERVER.request("sci-check-descriptor/abap-docs").header("Content-Type",
				"application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("check-id="
						+ checkId + "&finding-message=Obsolete")));
	}

	/**
	 * Sets up the SAP connection "name" on the system (with the given fetchCheckDescriptions value and following
	 * fields), in a new clone directory, and creates its ABAP project "abap-name".
	 */
	private static void setUpConnectionAndProject(LocalSapSystem sap, String name, String systemId,
			String checkDescriptions) throws Exception {
		assertEquals(204, send(SERVER.request("options/server/git.clone.directory").header("Content-Type",
				"application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"cloneDirectory\": \""
						+ Files.createTempDirectory("sap") + "\"}"))).statusCode());
		HttpResponse<String> saved = send(SERVER.request("options/server/sap.abap.system%2F" + name).header(
				"Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"fetchFromSapSystem\": "
						+ "true, \"jcoAshost\": \"localhost\", \"jcoSysnr\": \"" + sap.getSystemNumber()
						+ "\", \"jcoR3Name\": \"" + systemId + "\", \"jcoClient\": \"001\", \"jcoUser\": "
						+ "\"melnevo\", \"jcoPasswd\": \"secret\", \"fetchCheckDescriptions\": " + checkDescriptions
						+ "}")));
		assertEquals(204, saved.statusCode(), saved.body());
		assertEquals(201, send(SERVER.request("projects").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"name\": \"abap-" + name + "\", \"publicIds\": "
						+ "[\"abap-" + name + "\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": "
						+ "\"ABAP (default)\"}], \"connectors\": [{\"type\": \"ABAP\", "
						+ "\"connectorIdentifierOptionName\": \"Connector Identifier\", \"options\": "
						+ "{\"Connector Identifier\": \"abap\", \"SAP connection\": \"" + name + "\", "
						+ "\"Included file names\": \"**.abap\"}}]}"))).statusCode());
	}

	/** Starts the stand-in SAP system on a folder with one program; it knows one logon. */
	private static LocalSapSystem startSapSystem() throws IOException {
		Path folder = Files.createTempDirectory("sap");
		Files.createDirectories(folder.resolve("ZERP"));
		Files.writeString(folder.resolve("ZERP/ZORDER.abap"), "REPORT zorder.\nWRITE 'order'.\n");
		return LocalSapSystem.start(0, "melnevo:secret", folder);
	}

	private static HttpResponse<String> putConnection(String json) throws Exception {
		return send(SERVER.request("options/server/sap.abap.system%2Ferp").header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(json)));
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return SERVER.send(request, "admin:" + SERVER.adminKey);
	}
}
