package com.melnevo.index.repository.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.melnevo.index.repository.sap.abapsystem.importer.AbapIncrementalSynchronizeTrigger;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;
import com.melnevo.ui.ServerWorker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
		HttpServer sap = startSapSystem();
		try {
			assertEquals(204, send(SERVER.request("options/server/git.clone.directory").header("Content-Type",
					"application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"cloneDirectory\": \""
							+ Files.createTempDirectory("sap") + "\"}"))).statusCode());
			String connection = "{\"fetchFromSapSystem\": true, \"fetchCheckDescriptions\": false, \"jcoAshost\": "
					+ "\"localhost\", \"jcoSysnr\": \"" + (sap.getAddress().getPort() - 3300 < 10 ? "0" : "")
					+ (sap.getAddress().getPort() - 3300) + "\", \"jcoR3Name\": \"ERP\", \"jcoClient\": \"001\", "
					+ "\"jcoUser\": \"melnevo\", \"jcoPasswd\": \"";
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
		} finally {
			sap.stop(0);
		}
	}

	/** Starts the stand-in SAP system: its only function module exports a program; it knows one logon. */
	private static HttpServer startSapSystem() throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("export_log.txt"));
			out.write("INFO : Export finished\n".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("sources/ZERP/ZORDER.abap"));
			out.write("REPORT zorder.\nWRITE 'order'.\n".getBytes(StandardCharsets.UTF_8));
		}
		for (int port = 3300; ; port++) {
			try {
				HttpServer sap = HttpServer.create(new InetSocketAddress("localhost", port), 0);
				sap.createContext("/rfc/", exchange -> answer(exchange, zip.toByteArray()));
				sap.start();
				return sap;
			} catch (BindException e) {
				if (port == 3399) {
					throw e;
				}
			}
		}
	}

	private static void answer(HttpExchange exchange, byte[] zip) throws IOException {
		String logon = Base64.getEncoder().encodeToString("melnevo:secret".getBytes(StandardCharsets.UTF_8));
		String function = exchange.getRequestURI().getRawPath().substring("/rfc/".length());
		byte[] body = new byte[0];
		int status = 200;
		if (!("Basic " + logon).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
		} else if (!function.isEmpty() && !function.equals("%2FMELNEVO%2FEXPORT")) {
			status = 404;
		} else if (exchange.getRequestMethod().equals("POST")) {
			body = ("ZIP=" + URLEncoder.encode(Base64.getEncoder().encodeToString(zip), StandardCharsets.UTF_8)
					+ "&LOG=exported").getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static HttpResponse<String> putConnection(String json) throws Exception {
		return send(SERVER.request("options/server/sap.abap.system%2Ferp").header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(json)));
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return SERVER.send(request, "admin:" + SERVER.adminKey);
	}
}
