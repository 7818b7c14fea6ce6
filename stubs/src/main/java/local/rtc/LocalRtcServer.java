/*
 * Stand-in for the work items of an IBM RTC/Jazz (Engineering Workflow Management) server, which cannot be had on this
 * machine. It serves, on localhost below any context path (e.g. /ccm), what the program's RTC client calls: Jazz's form
 * login (authenticated/identity, authenticated/j_security_check) and the work item resource of the Reportable REST API
 * (rpt/repository/workitem) with its "fields" query, e.g. workitem/workItem[modified>...]/(id|summary|state/name) for
 * a list of work items (paged by "size") or workitem/workItem[id=21]/itemHistory/(...) for one work item's history.
 * Filters compare a field path with =, !=, <, <=, >, >= and combine comparisons with and, or and parentheses; the
 * field selection keeps the named elements (each with its own filter and selection) and attributes. The work items
 * are the files "<id>.xml" of a folder, each a <workItem> element as the API gives it, optionally with <itemHistory>
 * children holding its earlier states; its history is those states and its current one. A request of a session that
 * has not logged in is answered as Jazz does, with status 200, the header
 * "X-com-ibm-team-repository-web-auth-msg: authrequired" and a login page; only the one user the server was started
 * with can log in, other credentials get "authfailed".
 */
package local.rtc;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** A small Jazz server on localhost whose work items are the XML files of a folder. */
public final class LocalRtcServer implements AutoCloseable {

	/** The header by which Jazz tells the state of the form login. */
	private static final String AUTH_HEADER = "X-com-ibm-team-repository-web-auth-msg";

	private static final String SESSION_COOKIE = "JSESSIONID";

	/** The format of RTC's timestamps, e.g. {@code 2020-10-09T07:54:25.166+0000}. */
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSxx");

	/** A token of a filter: a quoted value, an operator or parenthesis, or a word. */
	private static final Pattern FILTER_TOKEN = Pattern.compile("\\s*('[^']*'|!=|<=|>=|[=<>()]|[^\\s'()=!<>]+)");

	private static final String LOGIN_PAGE = "<html><body><form method=\"post\" action=\"j_security_check\">"
			+ "<input name=\"j_username\"/><input name=\"j_password\" type=\"password\"/></form></body></html>";

	private final Path folder;

	private final String username;

	private final String password;

	/** The sessions that have logged in. */
	private final Set<String> loggedIn = ConcurrentHashMap.newKeySet();

	private final HttpServer server;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private LocalRtcServer(int port, String credential, Path folder) throws IOException {
		this.folder = folder;
		this.username = credential.substring(0, credential.indexOf(':'));
		this.password = credential.substring(credential.indexOf(':') + 1);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				handle(exchange);
			} catch (ParserConfigurationException | SAXException | TransformerException e) {
				throw new IOException(e);
			}
		});
		server.setExecutor(executor);
	}

	/**
	 * Starts a server on the given port of localhost (0: a free one) that lets the user {@code user:password} log in
	 * and serves the work items in the XML files of the folder.
	 */
	public static LocalRtcServer start(int port, String credential, Path folder) throws IOException {
		LocalRtcServer rtc = new LocalRtcServer(port, credential, folder);
		rtc.server.start();
		return rtc;
	}

	/** Starts the server with the arguments port, {@code user:password} and work item folder, until it is killed. */
	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("Usage: LocalRtcServer <port> <user:password> <folder of work item XML files>");
			System.exit(2);
		}
		LocalRtcServer rtc = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
		System.out.println("RTC stand-in at " + rtc.getUrl() + " serving the work items in " + args[2]);
	}

	/** Returns the URL of the server with the context path {@code ccm}, e.g. {@code http://127.0.0.1:4567/ccm}. */
	public String getUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/ccm";
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange)
			throws IOException, ParserConfigurationException, SAXException, TransformerException {
		String path = exchange.getRequestURI().getPath();
		String session = getSession(exchange);
		if (path.endsWith("/authenticated/j_security_check") && exchange.getRequestMethod().equals("POST")) {
			Map<String, String> form = parseQuery(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8));
			if (username.equals(form.get("j_username")) && password.equals(form.get("j_password"))) {
				loggedIn.add(session);
				exchange.getResponseHeaders().set("Location", path.replace("j_security_check", "identity"));
				exchange.sendResponseHeaders(302, -1);
			} else {
				send(exchange, "authfailed", "text/html", LOGIN_PAGE);
			}
		} else if (!loggedIn.contains(session)) {
			send(exchange, "authrequired", "text/html", LOGIN_PAGE);
		} else if (path.endsWith("/authenticated/identity")) {
			send(exchange, null, "application/json", "{\"userId\":\"" + username + "\"}");
		} else if (path.endsWith("/rpt/repository/workitem") && exchange.getRequestMethod().equals("GET")) {
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			try {
				send(exchange, null, "application/xml", queryWorkItems(exchange, query));
			} catch (IllegalArgumentException e) {
				exchange.sendResponseHeaders(400, 0);
				exchange.getResponseBody().write(("Invalid fields: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
			}
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
	}

	/** Returns the session of the request's cookie, or starts a new one and sets its cookie. */
	private static String getSession(HttpExchange exchange) {
		for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : cookies.split(";\\s*")) {
				if (cookie.startsWith(SESSION_COOKIE + "=")) {
					return cookie.substring(SESSION_COOKIE.length() + 1);
				}
			}
		}
		String session = UUID.randomUUID().toString();
		exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly");
		return session;
	}

	/**
	 * Answers the "fields" query on the work items: the selection applied to the root element {@code workitem} holding
	 * all work items, a page of {@code size} work items from {@code start} on, with the link to the next page as the
	 * root's {@code href} attribute.
	 */
	private String queryWorkItems(HttpExchange exchange, Map<String, String> query)
			throws IOException, ParserConfigurationException, SAXException, TransformerException {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element all = document.createElement("workitem");
		List<Path> files;
		try (Stream<Path> list = Files.list(folder)) {
			files = list.filter(file -> file.toString().endsWith(".xml")).sorted().toList();
		}
		for (Path file : files) {
			all.appendChild(withCurrentState(document, DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(file.toFile()).getDocumentElement()));
		}
		Selection selection = new SelectionParser(query.getOrDefault("fields", "")).parse();
		if (!selection.name().equals("workitem") || selection.children() == null) {
			throw new IllegalArgumentException("expected workitem/...");
		}
		Element result = select(all, selection.children(), document);
		document.appendChild(result);
		int start = Integer.parseInt(query.getOrDefault("start", "0"));
		int size = Integer.parseInt(query.getOrDefault("size", String.valueOf(Integer.MAX_VALUE)));
		List<Node> items = new ArrayList<>();
		for (Node child = result.getFirstChild(); child != null; child = child.getNextSibling()) {
			items.add(child);
		}
		for (int i = 0; i < items.size(); i++) {
			if (i < start || i >= start + size) {
				result.removeChild(items.get(i));
			}
		}
		if (start + size < items.size()) {
			String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
			result.setAttribute("rel", "next");
			result.setAttribute("href", url + "?fields=" + URLEncoder.encode(query.get("fields"), StandardCharsets.UTF_8)
					+ "&size=" + size + "&start=" + (start + size));
		}
		StringWriter xml = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
		return xml.toString();
	}

	/** Imports the work item of a file, adding its current state (without history) to its history. */
	private static Element withCurrentState(Document document, Element workItem) {
		Element imported = (Element) document.importNode(workItem, true);
		Element current = document.createElement("itemHistory");
		for (Node child = workItem.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!"itemHistory".equals(child.getNodeName())) {
				current.appendChild(document.importNode(child, true));
			}
		}
		imported.appendChild(current);
		return imported;
	}

	/** Returns a copy of the element with only the selected attributes and child elements. */
	private static Element select(Element element, List<Selection> selections, Document document) {
		Element copy = document.createElement(element.getNodeName());
		for (Selection selection : selections) {
			if (selection.name().startsWith("@")) {
				String attribute = selection.name().substring(1);
				if (element.hasAttribute(attribute)) {
					copy.setAttribute(attribute, element.getAttribute(attribute));
				}
				continue;
			}
			for (Element child : children(element, selection.name())) {
				if (selection.filter() == null || selection.filter().test(child)) {
					copy.appendChild(selection.children() == null ? document.importNode(child, true)
							: select(child, selection.children(), document));
				}
			}
		}
		return copy;
	}

	private static List<Element> children(Element element, String name) {
		List<Element> children = new ArrayList<>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element childElement && (name.equals("*") || name.equals(child.getNodeName()))) {
				children.add(childElement);
			}
		}
		return children;
	}

	/** Returns the texts of the elements at the path (e.g. {@code state/name}) below the element. */
	private static List<String> valuesAt(Element element, String path) {
		List<Element> current = List.of(element);
		for (String name : path.split("/")) {
			current = current.stream().flatMap(parent -> children(parent, name).stream()).toList();
		}
		return current.stream().map(value -> value.getTextContent().strip()).toList();
	}

	/** Compares two values as RTC timestamps, as numbers or else as texts. */
	private static int compareValues(String left, String right) {
		try {
			return OffsetDateTime.parse(left, TIMESTAMP).toInstant()
					.compareTo(OffsetDateTime.parse(right, TIMESTAMP).toInstant());
		} catch (DateTimeParseException e) {
			try {
				return Double.compare(Double.parseDouble(left), Double.parseDouble(right));
			} catch (NumberFormatException notNumbers) {
				return left.compareTo(right);
			}
		}
	}

	/**
	 * A selected element ({@code @name}: attribute) with its filter, if any, and the selection of its children ({@code
	 * null}: the whole element).
	 */
	private record Selection(String name, @Nullable Predicate<Element> filter, @Nullable List<Selection> children) {
	}

	/** Parses a field selection, e.g. {@code workItem[id=1]/(id|state/(name|group)|@href)}. */
	private static final class SelectionParser {

		private final String text;

		private int position;

		private SelectionParser(String text) {
			this.text = text;
		}

		private Selection parse() {
			Selection selection = selection();
			if (position < text.length()) {
				throw new IllegalArgumentException("unexpected '" + text.substring(position) + "'");
			}
			return selection;
		}

		/** Parses a parenthesized list of selections or a single one. */
		private List<Selection> selections() {
			if (!accept('(')) {
				return List.of(selection());
			}
			List<Selection> selections = new ArrayList<>();
			do {
				selections.add(selection());
			} while (accept('|'));
			if (!accept(')')) {
				throw new IllegalArgumentException("missing ')' at " + position);
			}
			return selections;
		}

		private Selection selection() {
			int start = position;
			while (position < text.length() && "[/|()".indexOf(text.charAt(position)) < 0) {
				position++;
			}
			String name = text.substring(start, position).strip();
			if (name.isEmpty()) {
				throw new IllegalArgumentException("missing name at " + start);
			}
			Predicate<Element> filter = null;
			if (accept('[')) {
				int filterStart = position;
				boolean quoted = false;
				while (position < text.length() && (quoted || text.charAt(position) != ']')) {
					quoted ^= text.charAt(position++) == '\'';
				}
				filter = new FilterParser(text.substring(filterStart, position)).parse();
				if (!accept(']')) {
					throw new IllegalArgumentException("missing ']' at " + position);
				}
			}
			List<Selection> children = null;
			if (accept('/') && !accept('*')) {
				children = selections();
			}
			return new Selection(name, filter, children);
		}

		private boolean accept(char expected) {
			if (position < text.length() && text.charAt(position) == expected) {
				position++;
				return true;
			}
			return false;
		}
	}

	/** Parses a filter, e.g. {@code modified>2020-10-09T07:54:25.166+0000 and (projectArea/name='A' or id=3)}. */
	private static final class FilterParser {

		private final List<String> tokens = new ArrayList<>();

		private int position;

		private FilterParser(String text) {
			Matcher matcher = FILTER_TOKEN.matcher(text);
			int end = 0;
			while (matcher.lookingAt()) {
				tokens.add(matcher.group(1));
				end = matcher.end();
				matcher.region(end, text.length());
			}
			if (!text.substring(end).isBlank()) {
				throw new IllegalArgumentException("unexpected '" + text.substring(end).strip() + "' in filter");
			}
		}

		private Predicate<Element> parse() {
			Predicate<Element> filter = or();
			if (position < tokens.size()) {
				throw new IllegalArgumentException("unexpected '" + tokens.get(position) + "' in filter");
			}
			return filter;
		}

		private Predicate<Element> or() {
			Predicate<Element> result = and();
			while (accept("or")) {
				result = result.or(and());
			}
			return result;
		}

		private Predicate<Element> and() {
			Predicate<Element> result = comparison();
			while (accept("and")) {
				result = result.and(comparison());
			}
			return result;
		}

		private Predicate<Element> comparison() {
			if (accept("(")) {
				Predicate<Element> inner = or();
				if (!accept(")")) {
					throw new IllegalArgumentException("missing ')' in filter");
				}
				return inner;
			}
			String path = next();
			String operator = next();
			String operand = next().replaceAll("^'(.*)'$", "$1");
			Predicate<Integer> test = switch (operator) {
				case "=" -> comparison -> comparison == 0;
				case "!=" -> comparison -> comparison != 0;
				case "<" -> comparison -> comparison < 0;
				case "<=" -> comparison -> comparison <= 0;
				case ">" -> comparison -> comparison > 0;
				case ">=" -> comparison -> comparison >= 0;
				default -> throw new IllegalArgumentException("unknown operator '" + operator + "' in filter");
			};
			return element -> valuesAt(element, path).stream()
					.anyMatch(value -> test.test(compareValues(value, operand)));
		}

		private String next() {
			if (position >= tokens.size()) {
				throw new IllegalArgumentException("the filter ends too early");
			}
			return tokens.get(position++);
		}

		private boolean accept(String keyword) {
			if (position < tokens.size() && tokens.get(position).toLowerCase(Locale.ROOT).equals(keyword)) {
				position++;
				return true;
			}
			return false;
		}
	}

	private static Map<String, String> parseQuery(@Nullable String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null && !rawQuery.isEmpty()) {
			for (String parameter : rawQuery.split("&")) {
				String[] nameAndValue = parameter.split("=", 2);
				query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
						nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	/** Sends the body with status 200 and the login state header, if any. */
	private static void send(HttpExchange exchange, @Nullable String loginState, String contentType, String body)
			throws IOException {
		if (loginState != null) {
			exchange.getResponseHeaders().set(AUTH_HEADER, loginState);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
