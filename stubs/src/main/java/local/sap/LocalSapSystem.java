/*
 * Stand-in for an SAP system with the Melnevo add-on installed, which cannot be had on this machine. It answers the
 * JCo stand-in (com.sap.conn.jco.JCoDestinationManager) over HTTP on localhost at port 33NN, NN being the system
 * number: the ping (GET /rfc/), the lookup of a function module (GET /rfc/<name>) and calls (form POST /rfc/<name>) of
 * the one function module the connector calls, /MELNEVO/EXPORT. The ABAP code of the system is a folder: an export
 * is a ZIP holding each of its files under sources/, with the export log in export_log.txt. Every export is a full
 * one, whatever MODE asks for (the ZIP holds no export_meta_data.xml, which the program reads as a full export).
 * On the same port, the add-on's HTTP endpoints answer the health check (GET /melnevo/api/health, the connector
 * version as JSON) and the documentation of ATC checks (GET
 * /melnevo/api/atc/documentation/check-name/{name}/message-code/{code}, an HTML page of this system's own texts,
 * 404 for a check it does not document). Only the given user and password may log on (the client is not checked);
 * others get 401.
 */
package local.sap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** A small SAP system on localhost whose export function module exports the files of a folder. */
public final class LocalSapSystem implements AutoCloseable {

	/** The export function module of the Melnevo add-on. */
	private static final String EXPORT_FUNCTION = "/MELNEVO/EXPORT";

	/** The port of system number 00. */
	private static final int FIRST_PORT = 3300;

	/** The path of the documentation of an ATC check, with its check name and message code. */
	private static final Pattern DOCUMENTATION_PATH = Pattern
			.compile("/melnevo/api/atc/documentation/check-name/([^/]+)/message-code/([^/]+)");

	/** The documentation pages of the checks, by check name and message code ("NONE": the check's general page). */
	private static final Map<String, String> DOCUMENTATION = Map.of("SYNTAX_CHECK/NONE",
			"<html><body><h2>Syntax check</h2><p>Reports statements that do not compile. See the <a href=\""
					+ "https://sapsystem.internal/sap/bc/abap/docu?object=syntax\">ABAP keyword documentation</a>."
					+ "</p></body></html>",
			"OBSOLETE/0001", "<html><body><h2>Obsolete statement</h2><p>The statement is obsolete in ABAP Objects; "
					+ "use its current form instead.</p></body></html>");

	private final Path root;

	private final String logon;

	private final HttpServer server;

	private LocalSapSystem(HttpServer server, String logon, Path root) {
		this.server = server;
		this.logon = logon;
		this.root = root.toAbsolutePath().normalize();
		server.createContext("/rfc/", exchange -> {
			try (exchange) {
				handle(exchange);
			}
		});
		server.createContext("/melnevo/api/", exchange -> {
			try (exchange) {
				handleHttp(exchange);
			}
		});
	}

	/**
	 * Starts a system on the given port of localhost, 3300 to 3399 (0 for the first free one), that exports the folder
	 * and lets in the given logon ({@code user:password}).
	 */
	public static LocalSapSystem start(int port, String logon, Path root) throws IOException {
		for (int candidate = port == 0 ? FIRST_PORT : port; ; candidate++) {
			try {
				LocalSapSystem sap = new LocalSapSystem(HttpServer.create(
						new InetSocketAddress(InetAddress.getLoopbackAddress(), candidate), 0), logon, root);
				sap.server.start();
				return sap;
			} catch (BindException e) {
				if (port != 0 || candidate == FIRST_PORT + 99) {
					throw e;
				}
			}
		}
	}

	/** Starts the system: {@code <port 3300..3399> <user>:<password> <folder>}. */
	public static void main(String[] args) throws IOException {
		if (args.length != 3 || !args[1].contains(":")) {
			System.err.println("Usage: LocalSapSystem <port 3300..3399> <user>:<password> <folder>");
			System.exit(2);
		}
		LocalSapSystem sap = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
		System.out.println("SAP system number " + sap.getSystemNumber() + " on localhost exports " + sap.root);
	}

	/** Returns the system number (two digits), which names the port 33NN. */
	public String getSystemNumber() {
		return String.format("%02d", server.getAddress().getPort() - FIRST_PORT);
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String function = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/rfc/".length()),
				StandardCharsets.UTF_8);
		byte[] body = new byte[0];
		int status = 200;
		if (!isLoggedOn(exchange)) {
			status = 401;
		} else if (!function.isEmpty() && !function.equals(EXPORT_FUNCTION)) {
			status = 404;
		} else if (exchange.getRequestMethod().equals("POST")) {
			StringBuilder log = new StringBuilder();
			byte[] zip = export(log);
			body = ("ZIP=" + URLEncoder.encode(Base64.getEncoder().encodeToString(zip), StandardCharsets.UTF_8)
					+ "&LOG=" + URLEncoder.encode(log.toString(), StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	/** Answers the health check and the documentation of ATC checks. */
	private void handleHttp(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher documentation = DOCUMENTATION_PATH.matcher(path);
		String body = null;
		if (path.equals("/melnevo/api/health")) {
			body = "{\"connectorVersion\": \"v2606\"}";
		} else if (documentation.matches()) {
			body = DOCUMENTATION.get(documentation.group(1) + "/" + documentation.group(2));
		}
		int status = !isLoggedOn(exchange) ? 401 : body == null ? 404 : 200;
		byte[] bytes = status == 200 ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** Returns whether the request logs on with the system's user and password. */
	private boolean isLoggedOn(HttpExchange exchange) {
		return ("Basic " + Base64.getEncoder().encodeToString(logon.getBytes(StandardCharsets.UTF_8)))
				.equals(exchange.getRequestHeaders().getFirst("Authorization"));
	}

	/** Exports the files of the folder as ZIP and appends the export log to the given one. */
	private byte[] export(StringBuilder log) throws IOException {
		List<Path> files;
		try (Stream<Path> walk = Files.walk(root)) {
			files = walk.filter(Files::isRegularFile).sorted().toList();
		}
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (Path file : files) {
				out.putNextEntry(new ZipEntry("sources/"
						+ root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/")));
				out.write(Files.readAllBytes(file));
			}
			log.append("INFO : Full export of ").append(files.size()).append(" objects finished\n");
			out.putNextEntry(new ZipEntry("export_log.txt"));
			out.write(log.toString().getBytes(StandardCharsets.UTF_8));
		}
		return zip.toByteArray();
	}
}
