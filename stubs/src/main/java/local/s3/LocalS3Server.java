/*
 * Stand-in for an S3-compatible object storage server (Amazon S3 or a server speaking its REST API), which cannot be
 * had on this machine. It serves, on localhost and path-style, what the program's S3 client calls: PUT, GET (also
 * ranged), HEAD and DELETE of objects, HEAD and PUT of buckets, ListObjectsV2 and DeleteObjects. Buckets are the
 * directories of a folder, objects the files below them. Requests are not signature-checked; when an access key is
 * given, requests signed with another key are refused.
 */
package local.s3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** A small S3-compatible server on localhost, backed by a folder whose directories are the buckets. */
public final class LocalS3Server implements AutoCloseable {

	private static final Pattern KEY_PATTERN = Pattern.compile("<Key>(.*?)</Key>", Pattern.DOTALL);

	private static final Pattern RANGE_PATTERN = Pattern.compile("bytes=(\\d*)-(\\d*)");

	private final Path root;

	private final @Nullable String accessKey;

	private final HttpServer server;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private LocalS3Server(int port, Path root, @Nullable String accessKey) throws IOException {
		this.root = root;
		this.accessKey = accessKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				handle(exchange);
			}
		});
		server.setExecutor(executor);
	}

	/**
	 * Starts a server on the given port of localhost (0: a free one) that keeps its buckets in the given folder. If the
	 * access key is not null, only requests signed with it are served.
	 */
	public static LocalS3Server start(int port, Path root, @Nullable String accessKey) throws IOException {
		LocalS3Server s3 = new LocalS3Server(port, root, accessKey);
		s3.server.start();
		return s3;
	}

	/** Starts the server with the arguments port, bucket folder and access key, until it is killed. */
	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("Usage: LocalS3Server <port> <folder of bucket directories> <access key>");
			System.exit(2);
		}
		LocalS3Server s3 = start(Integer.parseInt(args[0]), Path.of(args[1]), args[2]);
		System.out.println("S3 stand-in at " + s3.getEndpoint() + " serving the buckets in " + args[1]);
	}

	/** Returns the endpoint URL of the server, e.g. {@code http://127.0.0.1:4567}. */
	public String getEndpoint() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	/** Creates the bucket (its directory) if it does not exist yet. */
	public void createBucket(String bucket) throws IOException {
		Files.createDirectories(root.resolve(bucket));
	}

	/** Returns the keys of all objects in the bucket, in key order. */
	public List<String> listKeys(String bucket) throws IOException {
		Path directory = root.resolve(bucket);
		if (!Files.isDirectory(directory)) {
			return List.of();
		}
		try (Stream<Path> files = Files.walk(directory)) {
			return files.filter(Files::isRegularFile)
					.map(file -> directory.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/"))
					.sorted().toList();
		}
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (accessKey != null && (authorization == null || !authorization.contains("Credential=" + accessKey + "/"))) {
			sendError(exchange, 403, "InvalidAccessKeyId", "The access key is not known to this server.");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String bucketAndKey = path.startsWith("/") ? path.substring(1) : path;
		int slash = bucketAndKey.indexOf('/');
		String bucket = slash < 0 ? bucketAndKey : bucketAndKey.substring(0, slash);
		String key = slash < 0 ? "" : bucketAndKey.substring(slash + 1);
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		Path bucketDirectory = root.resolve(bucket).normalize();
		if (bucket.isEmpty() || !bucketDirectory.getParent().equals(root.normalize())) {
			sendError(exchange, 400, "InvalidBucketName", "The bucket name is not valid.");
			return;
		}
		String method = exchange.getRequestMethod();
		if (key.isEmpty()) {
			handleBucket(exchange, method, bucket, bucketDirectory, query);
			return;
		}
		if (!Files.isDirectory(bucketDirectory)) {
			sendError(exchange, 404, "NoSuchBucket", "The bucket does not exist.");
			return;
		}
		Path file = bucketDirectory.resolve(key).normalize();
		if (!file.startsWith(bucketDirectory)) {
			sendError(exchange, 400, "InvalidArgument", "The key is not valid.");
			return;
		}
		switch (method) {
			case "PUT" -> {
				byte[] data = readBody(exchange);
				Files.createDirectories(file.getParent());
				Files.write(file, data);
				exchange.getResponseHeaders().set("ETag", etag(data));
				exchange.sendResponseHeaders(200, -1);
			}
			case "GET", "HEAD" -> sendObject(exchange, file, method.equals("HEAD"));
			case "DELETE" -> {
				Files.deleteIfExists(file);
				exchange.sendResponseHeaders(204, -1);
			}
			default -> sendError(exchange, 405, "MethodNotAllowed", "The method is not allowed.");
		}
	}

	private void handleBucket(HttpExchange exchange, String method, String bucket, Path bucketDirectory,
			Map<String, String> query) throws IOException {
		if (method.equals("PUT")) {
			Files.createDirectories(bucketDirectory);
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		if (!Files.isDirectory(bucketDirectory)) {
			if (method.equals("HEAD")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				sendError(exchange, 404, "NoSuchBucket", "The bucket does not exist.");
			}
			return;
		}
		if (method.equals("HEAD")) {
			exchange.sendResponseHeaders(200, -1);
		} else if (method.equals("POST") && query.containsKey("delete")) {
			deleteObjects(exchange, bucketDirectory);
		} else if (method.equals("GET")) {
			listObjects(exchange, bucket, query);
		} else {
			sendError(exchange, 405, "MethodNotAllowed", "The method is not allowed.");
		}
	}

	/** Answers ListObjectsV2; the continuation token is the last key of the previous page. */
	private void listObjects(HttpExchange exchange, String bucket, Map<String, String> query) throws IOException {
		String prefix = query.getOrDefault("prefix", "");
		String after = query.getOrDefault("continuation-token", query.getOrDefault("start-after", ""));
		int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "1000"));
		boolean urlEncoded = "url".equals(query.get("encoding-type"));
		List<String> keys = new ArrayList<>();
		for (String key : listKeys(bucket)) {
			if (key.startsWith(prefix) && key.compareTo(after) > 0) {
				keys.add(key);
			}
		}
		boolean truncated = keys.size() > maxKeys;
		List<String> page = truncated ? keys.subList(0, maxKeys) : keys;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">");
		xml.append("<Name>").append(escape(bucket)).append("</Name><Prefix>").append(encode(prefix, urlEncoded))
				.append("</Prefix><KeyCount>").append(page.size()).append("</KeyCount><MaxKeys>").append(maxKeys)
				.append("</MaxKeys><IsTruncated>").append(truncated).append("</IsTruncated>");
		if (urlEncoded) {
			xml.append("<EncodingType>url</EncodingType>");
		}
		if (truncated) {
			xml.append("<NextContinuationToken>").append(escape(page.getLast())).append("</NextContinuationToken>");
		}
		for (String key : page) {
			Path file = root.resolve(bucket).resolve(key);
			byte[] data = Files.readAllBytes(file);
			xml.append("<Contents><Key>").append(encode(key, urlEncoded)).append("</Key><LastModified>")
					.append(DateTimeFormatter.ISO_INSTANT.format(Files.getLastModifiedTime(file).toInstant()))
					.append("</LastModified><ETag>").append(escape(etag(data))).append("</ETag><Size>")
					.append(data.length).append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
		}
		sendXml(exchange, 200, xml.append("</ListBucketResult>").toString());
	}

	/** Answers DeleteObjects: every key named in the request body is deleted. */
	private void deleteObjects(HttpExchange exchange, Path bucketDirectory) throws IOException {
		String body = new String(readBody(exchange), StandardCharsets.UTF_8);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<DeleteResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">");
		Matcher matcher = KEY_PATTERN.matcher(body);
		while (matcher.find()) {
			String key = unescape(matcher.group(1));
			Path file = bucketDirectory.resolve(key).normalize();
			if (file.startsWith(bucketDirectory)) {
				Files.deleteIfExists(file);
			}
			xml.append("<Deleted><Key>").append(escape(key)).append("</Key></Deleted>");
		}
		sendXml(exchange, 200, xml.append("</DeleteResult>").toString());
	}

	private static void sendObject(HttpExchange exchange, Path file, boolean headOnly) throws IOException {
		if (!Files.isRegularFile(file)) {
			if (headOnly) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				sendError(exchange, 404, "NoSuchKey", "The specified key does not exist.");
			}
			return;
		}
		byte[] data = Files.readAllBytes(file);
		Instant lastModified = Files.getLastModifiedTime(file).toInstant();
		exchange.getResponseHeaders().set("Last-Modified",
				DateTimeFormatter.RFC_1123_DATE_TIME.format(lastModified.atZone(ZoneOffset.UTC)));
		exchange.getResponseHeaders().set("ETag", etag(data));
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		int status = 200;
		int start = 0;
		int end = data.length - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher matcher = range == null ? null : RANGE_PATTERN.matcher(range);
		if (matcher != null && matcher.matches() && data.length > 0) {
			if (matcher.group(1).isEmpty()) {
				start = Math.max(0, data.length - Integer.parseInt(matcher.group(2)));
			} else {
				start = Integer.parseInt(matcher.group(1));
				if (!matcher.group(2).isEmpty()) {
					end = (int) Math.min(end, Long.parseLong(matcher.group(2)));
				}
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
		}
		int length = Math.max(0, end - start + 1);
		if (headOnly) {
			exchange.getResponseHeaders().set("Content-Length", Integer.toString(length));
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(data, start, length);
		}
	}

	/** Reads the request body, decoding the signed or unsigned {@code aws-chunked} content encoding. */
	private static byte[] readBody(HttpExchange exchange) throws IOException {
		byte[] raw;
		try (InputStream body = exchange.getRequestBody()) {
			raw = body.readAllBytes();
		}
		String encoding = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Encoding"));
		String contentSha = String.valueOf(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"));
		if (!encoding.contains("aws-chunked") && !contentSha.startsWith("STREAMING-")) {
			return raw;
		}
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		int position = 0;
		while (position < raw.length) {
			int lineEnd = indexOfLineEnd(raw, position);
			String header = new String(raw, position, lineEnd - position, StandardCharsets.US_ASCII);
			int size = Integer.parseInt(header.split(";", 2)[0].trim(), 16);
			if (size == 0) {
				break;
			}
			decoded.write(raw, lineEnd + 2, size);
			position = lineEnd + 2 + size + 2;
		}
		return decoded.toByteArray();
	}

	private static int indexOfLineEnd(byte[] data, int from) {
		for (int i = from; i < data.length - 1; i++) {
			if (data[i] == '\r' && data[i + 1] == '\n') {
				return i;
			}
		}
		throw new UncheckedIOException(new IOException("Malformed aws-chunked request body."));
	}

	private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
		sendXml(exchange, status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
				+ message + "</Message></Error>");
	}

	private static void sendXml(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(bytes);
		}
	}

	private static Map<String, String> parseQuery(@Nullable String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery == null || rawQuery.isEmpty()) {
			return query;
		}
		for (String parameter : rawQuery.split("&")) {
			String[] nameAndValue = parameter.split("=", 2);
			query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
					nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static String etag(byte[] data) {
		try {
			return "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)) + "\"";
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 is available in every JVM", e);
		}
	}

	private static String encode(String value, boolean urlEncoded) {
		if (!urlEncoded) {
			return escape(value);
		}
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String unescape(String value) {
		return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}
}
