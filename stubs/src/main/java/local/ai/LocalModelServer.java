/*
 * Stand-in for the AI model services (OpenAI or an OpenAI-compatible server, Anthropic, Google Gemini), which cannot
 * be had on this machine. It serves, on localhost, the chat calls of the program's AI providers: OpenAI's chat
 * completions (.../chat/completions, plain or streamed as server-sent events), Anthropic's messages (.../messages,
 * plain or streamed) and Gemini's generateContent and streamGenerateContent (.../models/<model>:...), under any base
 * path. The reply is a text read from a file at each call: one file answers for every model, or a folder holds one
 * file "<model>.txt" per model (a model without a file gets 404). The streamed reply comes in word-sized pieces. Token
 * counts are estimated like the providers' rule of thumb, one token per four characters: the input from the texts of
 * the request's messages, the output from the reply. API keys are not checked.
 */
package local.ai;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/** A small server on localhost answering the chat calls of OpenAI, Anthropic and Gemini with texts from files. */
public final class LocalModelServer implements AutoCloseable {

	private static final JsonMapper JSON = JsonMapper.builder().build();

	private final Path answers;

	private final HttpServer server;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private final List<Request> requests = new CopyOnWriteArrayList<>();

	private final AtomicInteger callCount = new AtomicInteger();

	/** A call the server received: its path and body. */
	public record Request(String path, String body) {
	}

	private LocalModelServer(int port, Path answers) throws IOException {
		this.answers = answers;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				handle(exchange);
			}
		});
		server.setExecutor(executor);
	}

	/**
	 * Starts a server on the given port of localhost (0: a free one) whose replies are the text of the given file, or,
	 * for a folder, of its file {@code <model>.txt}.
	 */
	public static LocalModelServer start(int port, Path answers) throws IOException {
		LocalModelServer models = new LocalModelServer(port, answers);
		models.server.start();
		return models;
	}

	/** Starts the server with the arguments port and answer file or folder, until it is killed. */
	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: LocalModelServer <port> <answer file | folder of <model>.txt files>");
			System.exit(2);
		}
		LocalModelServer models = start(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("Model stand-in answering from " + args[1] + "; base URLs: OpenAI " + models.getUrl()
				+ "/v1, Anthropic " + models.getUrl() + "/v1/, Gemini " + models.getUrl() + "/v1beta");
	}

	/** Returns the URL of the server without base path, e.g. {@code http://127.0.0.1:4567}. */
	public String getUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	/** Returns the calls received so far, oldest first. */
	public List<Request> getRequests() {
		return List.copyOf(requests);
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(new Request(path, body));
		JsonNode request;
		try {
			request = JSON.readTree(body.isEmpty() ? "{}" : body);
		} catch (JacksonException e) {
			sendError(exchange, 400, "invalid_request_error", "The request body is not valid JSON.");
			return;
		}
		int modelStart = path.lastIndexOf("/models/");
		int modelEnd = path.lastIndexOf(':');
		boolean gemini = modelStart >= 0 && modelEnd > modelStart
				&& (path.endsWith(":generateContent") || path.endsWith(":streamGenerateContent"));
		String model = gemini ? path.substring(modelStart + "/models/".length(), modelEnd)
				: request.path("model").asString("");
		if (!gemini && !path.endsWith("/chat/completions") && !path.endsWith("/messages")) {
			sendError(exchange, 404, "not_found_error", "No model API at " + path + ".");
			return;
		}
		String answer = readAnswer(model);
		if (answer == null) {
			sendError(exchange, 404, "not_found_error", "The model '" + model + "' does not exist.");
			return;
		}
		int inputTokens = tokens(countText(request));
		int outputTokens = tokens(answer.length());
		String id = "local-" + callCount.incrementAndGet();
		boolean stream = gemini ? path.endsWith(":streamGenerateContent") : request.path("stream").asBoolean(false);
		List<String> pieces = stream ? List.of(answer.split("(?<=\\s)")) : List.of(answer);
		StringBuilder reply = new StringBuilder();
		if (gemini) {
			for (int i = 0; i < pieces.size(); i++) {
				ObjectNode chunk = JSON.createObjectNode();
				ObjectNode candidate = chunk.putArray("candidates").addObject();
				candidate.putObject("content").put("role", "model").putArray("parts").addObject().put("text",
						pieces.get(i));
				candidate.put("index", 0);
				if (i == pieces.size() - 1) {
					candidate.put("finishReason", "STOP");
					chunk.putObject("usageMetadata").put("promptTokenCount", inputTokens).put("candidatesTokenCount",
							outputTokens).put("totalTokenCount", inputTokens + outputTokens);
				}
				reply.append(stream ? event(null, chunk) : chunk.toString());
			}
		} else if (path.endsWith("/messages")) {
			ObjectNode message = JSON.createObjectNode().put("id", id).put("type", "message").put("role", "assistant")
					.put("model", model);
			if (stream) {
				message.putArray("content");
				message.putObject("usage").put("input_tokens", inputTokens).put("output_tokens", 1);
				reply.append(event("message_start", JSON.createObjectNode().put("type", "message_start")
						.set("message", message)));
				ObjectNode start = JSON.createObjectNode().put("type", "content_block_start").put("index", 0);
				start.putObject("content_block").put("type", "text").put("text", "");
				reply.append(event("content_block_start", start));
				for (String piece : pieces) {
					ObjectNode delta = JSON.createObjectNode().put("type", "content_block_delta").put("index", 0);
					delta.putObject("delta").put("type", "text_delta").put("text", piece);
					reply.append(event("content_block_delta", delta));
				}
				reply.append(event("content_block_stop",
						JSON.createObjectNode().put("type", "content_block_stop").put("index", 0)));
				ObjectNode end = JSON.createObjectNode().put("type", "message_delta");
				end.putObject("delta").put("stop_reason", "end_turn");
				end.putObject("usage").put("output_tokens", outputTokens);
				reply.append(event("message_delta", end));
				reply.append(event("message_stop", JSON.createObjectNode().put("type", "message_stop")));
			} else {
				message.putArray("content").addObject().put("type", "text").put("text", answer);
				message.put("stop_reason", "end_turn");
				message.putObject("usage").put("input_tokens", inputTokens).put("output_tokens", outputTokens);
				reply.append(message);
			}
		} else {
			ObjectNode usage = JSON.createObjectNode().put("prompt_tokens", inputTokens)
					.put("completion_tokens", outputTokens).put("total_tokens", inputTokens + outputTokens);
			if (stream) {
				for (int i = 0; i < pieces.size(); i++) {
					ObjectNode chunk = completion(id, model, "chat.completion.chunk");
					ObjectNode choice = chunk.putArray("choices").addObject().put("index", 0);
					ObjectNode delta = choice.putObject("delta");
					if (i == 0) {
						delta.put("role", "assistant");
					}
					delta.put("content", pieces.get(i));
					choice.put("finish_reason", i == pieces.size() - 1 ? "stop" : null);
					reply.append(event(null, chunk));
				}
				ObjectNode last = completion(id, model, "chat.completion.chunk");
				last.putArray("choices");
				reply.append(event(null, last.set("usage", usage))).append("data: [DONE]\n\n");
			} else {
				ObjectNode completion = completion(id, model, "chat.completion");
				ObjectNode choice = completion.putArray("choices").addObject().put("index", 0);
				choice.putObject("message").put("role", "assistant").put("content", answer);
				choice.put("finish_reason", "stop");
				reply.append(completion.set("usage", usage));
			}
		}
		send(exchange, 200, stream ? "text/event-stream" : "application/json", reply.toString());
	}

	/** Returns the reply text for the model, or null if there is none. */
	private @Nullable String readAnswer(String model) throws IOException {
		Path file = answers;
		if (Files.isDirectory(answers)) {
			file = answers.resolve(model + ".txt").normalize();
			if (!file.startsWith(answers.normalize())) {
				return null;
			}
		}
		return Files.isRegularFile(file) ? Files.readString(file) : null;
	}

	/** Returns the number of characters of the texts in the request ("content", "text" and "system" strings). */
	private static int countText(JsonNode node) {
		int count = 0;
		for (var property : node.properties()) {
			JsonNode value = property.getValue();
			if (value.isString() && List.of("content", "text", "system").contains(property.getKey())) {
				count += value.asString().length();
			} else {
				count += countText(value);
			}
		}
		for (JsonNode element : node.isArray() ? node : List.<JsonNode>of()) {
			count += countText(element);
		}
		return count;
	}

	/** Estimates the tokens of a text of the given length: one per four characters, rounded up. */
	private static int tokens(int characters) {
		return (characters + 3) / 4;
	}

	private static ObjectNode completion(String id, String model, String object) {
		return JSON.createObjectNode().put("id", id).put("object", object)
				.put("created", System.currentTimeMillis() / 1000).put("model", model);
	}

	private static String event(@Nullable String name, JsonNode data) {
		return (name == null ? "" : "event: " + name + "\n") + "data: " + data + "\n\n";
	}

	private static void sendError(HttpExchange exchange, int status, String type, String message) throws IOException {
		ObjectNode error = JSON.createObjectNode().put("type", "error");
		error.putObject("error").put("code", status).put("type", type).put("message", message);
		send(exchange, status, "application/json", error.toString());
	}

	private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(bytes);
		}
	}
}
