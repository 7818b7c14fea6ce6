/*
 * Tests the server's AI model provider against a local HTTP server that answers in the formats of
 * the OpenAI, Anthropic and Gemini APIs. Setup stores one provider option per engine in an
 * in-memory index layer, each pointing at that server, and then builds the CDI container whose
 * provider the tests query. Each test replaces the routing option through route, asks a model, and
 * compares the path, body and Authorization header the handler captured with the expected request.
 * It also checks the token counts parsed from the canned answers against the usage index.
 */
package com.melnevo.core.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;

import com.melnevo.core.ai.applef7e.AppleF7eEngineProviderOption;
import com.melnevo.core.ai.options.AiModelRoutingOption;
import com.melnevo.core.ai.options.AnthropicEngineProviderOption;
import com.melnevo.core.ai.options.GeminiEngineProviderOption;
import com.melnevo.core.ai.options.OpenAiEngineProviderOption;
import com.melnevo.core.ai.pricing.TokenUsage;
import com.melnevo.core.ai.routing.AIModelRoutingRule;
import com.melnevo.core.ai.routing.AiModelRouting;
import com.melnevo.core.ai.routing.AiModelRoutingPrecondition;
import com.melnevo.core.ai.routing.EAiModelRoutingAttribute;
import com.melnevo.core.ai.routing.EAiModelRoutingComparisonOperation;
import com.melnevo.core.ai.usage.AiUsageAggregateEntry;
import com.melnevo.core.ai.usage.AiUsageCriteria;
import com.melnevo.core.ai.usage.DetailedAiUsageIndex;
import com.melnevo.core.ai.utils.StreamingBackedChatModel;
import com.melnevo.core.authenticate.openid.OpenIdSessionIndex;
import com.melnevo.core.cdi.CdiInitializationContext;
import com.melnevo.core.cdi.MelnevoInfrastructureProducer;
import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.langchain4j.model.embedding.EmbeddingModel;

/**
 * The AI model provider of the server, taken from its CDI container: the providers are configured as server options
 * whose base URL points at a local stand-in answering each provider's streaming chat form, the model routing option
 * selects the model, and the token counts the stand-in reports are recorded as AI usage.
 */
class AiModelProviderTest {

	private static final String USER = "alice";

	/**
	 * Started once for all tests on a free port; answer handles every path, so each provider's
	 * base URL only changes the request path.
	 */
	private static HttpServer standIn;

	/**
	 * Written by the HTTP server's handler thread and read by the test thread, hence volatile;
	 * holds only the most recent request, so assertions must follow the call they check.
	 */
	private static volatile String lastPath;

	private static volatile String lastBody;

	private static volatile String lastAuthorization;

	private static ScopedSeContainer container;

	private static IndexLayer indexLayer;

	/**
	 * Taken from the CDI container after its infrastructure has the index layer; all tests share
	 * it.
	 */
	private static IAiModelProvider provider;

	@BeforeAll
	static void startServerAndStandIn() throws Exception {
		// Port 0 lets the OS choose a free port, which is read back to build the base URLs.
		standIn = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		standIn.createContext("/", AiModelProviderTest::answer);
		standIn.start();
		String baseUrl = "http://localhost:" + standIn.getAddress().getPort();

		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.getDefaultKey());
		// Both server options and AI usage live in this in-memory index layer, so recorded usage
		// accumulates across tests within one run.
		indexLayer = new IndexLayer(new PartitionedStorageSystem(new InMemoryStore()),
				StorageCacheRegistry.createCacheProvider(new LocalMessageBroker()), new LocalMessageBroker());
		// The OpenAI option carries both a chat model and an embedding model; the embedding test
		// routes to the latter.
		OpenAiEngineProviderOption openAi = new OpenAiEngineProviderOption();
		openAi.apiKey = "key";
		openAi.baseUrl = baseUrl + "/v1";
		openAi.chatModels = "gpt-test";
		openAi.embeddingModels = "embed-test";
		putProvider("ai-engine.openai", openAi);
		AnthropicEngineProviderOption anthropic = new AnthropicEngineProviderOption();
		anthropic.apiKey = "key";
		anthropic.baseUrl = baseUrl + "/v1/";
		anthropic.chatModels = "claude-test";
		putProvider("ai-engine.anthropic", anthropic);
		GeminiEngineProviderOption gemini = new GeminiEngineProviderOption();
		gemini.apiKey = "key";
		gemini.baseUrl = baseUrl + "/v1beta";
		gemini.chatModels = "gemini-test";
		putProvider("ai-engine.gemini", gemini);
		// The F7e option names an OpenID configuration instead of an API key; its requests
		// authenticate with the user's stored ID token.
		AppleF7eEngineProviderOption f7e = new AppleF7eEngineProviderOption();
		f7e.baseUrl = baseUrl + "/f7e";
		f7e.openIdConfigId = "sso";
		f7e.chatModels = "f7e-test";
		putProvider("ai-engine.apple-f7e", f7e);

		// The container is built after all provider options are stored, and its infrastructure is
		// given the same index layer before the provider is selected.
		container = CdiInitializationContext.buildDefault().initialize();
		container.select(MelnevoInfrastructureProducer.class).get().initialize(indexLayer);
		provider = container.select(IAiModelProvider.class).get();
	}

	@AfterAll
	static void stop() {
		// Closes the container first, then stops the HTTP server with no delay for pending
		// exchanges.
		container.close();
		standIn.stop(0);
	}

	/**
	 * The OpenAI provider streams the answer (to a request that asks for JSON output, which the model is wrapped for);
	 * cached input tokens are counted apart from the other input, each request once.
	 */
	@Test
	void openAiChatIsRoutedAndItsTokensCounted() throws Exception {
		// The canned OpenAI stream reports 11 prompt tokens of which 3 are cached and 5 completion
		// tokens, so the expected usage is 11 - 3 = 8 uncached input, 5 output, 0 cache writes and
		// 3 cache reads.
		assertEquals("Hello from openai", chat("openai/local/gpt-test", true));
		assertEquals("/v1/chat/completions", lastPath);
		assertTrue(lastBody.replaceAll("\\s", "").contains("\"model\":\"gpt-test\""), lastBody);
		assertEquals(new TokenUsage(8, 5, 0, 3), recordedUsage("openai/local/gpt-test"));
	}

	/** An embedding model of the OpenAI provider embeds texts for test clustering; its input tokens are counted. */
	@Test
	void embeddingIsRoutedAndItsTokensCounted() throws Exception {
		// The rule only accepts the test-clustering task, so the embedding session must be routed
		// by task alone.
		route(new AIModelRoutingRule("openai/local/embed-test",
				List.of(new AiModelRoutingPrecondition(EAiModelRoutingAttribute.TASK,
						EAiModelRoutingComparisonOperation.EQUALS, EAiTask.TEST_CLUSTERING.name()))));
		IAiModelSession<EmbeddingModel> session = provider.getEmbeddingModel(
				EmbeddingModelParameters.builder(EAiTask.TEST_CLUSTERING).setProject("project").build()).orElseThrow();

		// The vector comes directly from the canned embedding response.
		assertEquals("[0.5, 0.25]", Arrays.toString(session.getModel().embed("test text").content().vector()));
		assertEquals("/v1/embeddings", lastPath);
		assertEquals(new TokenUsage(4, 0, 0, 0), session.getTokenUsage());
		// Usage is filtered by task only, and exactly one entry of 4 input tokens is expected: the
		// embedding call must be recorded once.
		assertEquals(List.of(new TokenUsage(4, 0, 0, 0)), indexLayer.openGlobalIndex(DetailedAiUsageIndex.class)
				.aggregateDay(LocalDate.now()).entries().stream()
				.filter(entry -> entry.criteria().task() == EAiTask.TEST_CLUSTERING)
				.map(AiUsageAggregateEntry::tokenUsage).toList());
	}

	/** The Anthropic provider streams the answer; cache writes and reads are counted. */
	@Test
	void anthropicChatIsRoutedAndItsTokensCounted() throws Exception {
		assertEquals("Hello from anthropic", chat("anthropic/local/claude-test", false));
		assertEquals("/v1/messages", lastPath);
		assertTrue(lastBody.replaceAll("\\s", "").contains("\"model\":\"claude-test\""), lastBody);
		// Anthropic reports 7 input tokens, 2 cache writes and 1 cache read at message start; the
		// final message_delta raises output tokens from 1 to 4, and the expected value takes the
		// later count.
		assertEquals(new TokenUsage(7, 4, 2, 1), recordedUsage("anthropic/local/claude-test"));
	}

	/** The Gemini provider streams the answer of the routed model. */
	@Test
	void geminiChatIsRoutedAndItsTokensCounted() throws Exception {
		assertEquals("Hello from gemini", chat("gemini/local/gemini-test", false));
		// Gemini puts the model name and the streaming method in the path rather than in the body.
		assertEquals("/v1beta/models/gemini-test:streamGenerateContent", lastPath);
		assertEquals(new TokenUsage(9, 6, 0, 0), recordedUsage("gemini/local/gemini-test"));
	}

	/** The F7e provider sends the user's OpenID Connect ID token; without a token the user must log in. */
	@Test
	void f7eChatCarriesTheUsersIdToken() throws Exception {
		// An unsigned JWT for the test user that expires one hour (3,600,000 ms) from now, so it
		// is still valid when the chat runs.
		PlainJWT token = new PlainJWT(new JWTClaimsSet.Builder().subject(USER)
				.expirationTime(new Date(System.currentTimeMillis() + 3_600_000)).build());
		indexLayer.openGlobalIndex(OpenIdSessionIndex.class).storeIdTokenForUser(USER, token.serialize());

		// The handler's fallback branch answers any path that is neither embeddings, chat
		// completions nor messages in Gemini format, so the F7e model receives the Gemini text and
		// 9/6 token counts.
		assertEquals("Hello from gemini", chat("apple-f7e/local/f7e-test", false));
		assertEquals("/f7e/models/f7e-test:streamGenerateContent", lastPath);
		// The serialized ID token stored for the user must appear unchanged as the bearer
		// credential.
		assertEquals("Bearer " + token.serialize(), lastAuthorization);
		assertEquals(new TokenUsage(9, 6, 0, 0), recordedUsage("apple-f7e/local/f7e-test"));
	}

	/**
	 * The first accepting rule with an available model decides: a no-model rule for one project stops routing, an
	 * accepting rule whose model is not configured falls through to the next. Saving such a routing is refused.
	 */
	@Test
	void routingSkipsUnavailableModelsAndStopsAtNoModelRules() throws Exception {
		// Three rules are tried in order: a no-model rule for project "closed", an unconditional
		// rule whose model is not configured, and a rule for the finding-fixing task.
		AiModelRoutingOption routing = route(new AIModelRoutingRule(AIModelRoutingRule.NO_MODEL,
				List.of(new AiModelRoutingPrecondition(EAiModelRoutingAttribute.PROJECT,
						EAiModelRoutingComparisonOperation.EQUALS, "closed"))),
				new AIModelRoutingRule("openai/local/unknown-model", List.of()),
				new AIModelRoutingRule("gemini/local/gemini-test",
						List.of(new AiModelRoutingPrecondition(EAiModelRoutingAttribute.TASK,
								EAiModelRoutingComparisonOperation.EQUALS, EAiTask.FIX_FINDING.name()))));

		// Finding fixing reaches rule 3; summarizing code is accepted only by rule 2, whose model
		// is unavailable, so it cannot be routed.
		assertTrue(provider.canRouteChatModel(EAiTask.FIX_FINDING));
		assertFalse(provider.canRouteChatModel(EAiTask.SUMMARIZE_CODE));
		// Project "closed" matches rule 1 and stops routing before rule 3 can accept the request.
		assertFalse(provider.hasChatModel(parameters("closed")));
		// Project "open" skips rule 1, falls through the unavailable rule 2, and ends at Gemini.
		assertEquals("gemini/local/gemini-test",
				provider.getStreamingChatModel(parameters("open")).orElseThrow().getModelName());

		GlobalStorageSystem globalStorage = indexLayer.openGlobalStorageSystem();
		// Supplies only the global storage system to validation; the project-related getters
		// return null.
		IStorageInfo server = new IStorageInfo() {
			@Override
			public GlobalStorageSystem getGlobalStorageSystem() {
				return globalStorage;
			}

			@Override
			public InternalProjectId getInternalId() {
				return null;
			}

			@Override
			public PublicProjectId getPrimaryPublicId() {
				return null;
			}

			@Override
			public ProjectStorageSystem getProjectStorageSystem() {
				return null;
			}
		};
		// Validation numbers rules from 1 and reports the rule whose model is unknown, here the
		// second.
		assertEquals("Rule 2: Model 'openai/local/unknown-model' is not available!", routing.validate(server, null));
		// A rule naming two configured models joined by a bar passes validation, which is
		// signalled by null.
		assertNull(route(new AIModelRoutingRule("openai/local/gpt-test|openai/local/embed-test", List.of()))
				.validate(server, null));
	}

	/**
	 * Routes the finding-fixing task of the user to the model and asks it, returning the answer; the session counts
	 * the tokens recorded as usage.
	 */
	private static String chat(String model, boolean jsonOutput) throws Exception {
		// Routing on the test user keeps the rule from matching any other caller; each call
		// replaces the whole routing option.
		route(new AIModelRoutingRule(model, List.of(new AiModelRoutingPrecondition(EAiModelRoutingAttribute.USER,
				EAiModelRoutingComparisonOperation.EQUALS, USER))));
		ChatModelParameters.Builder parameters = ChatModelParameters.builder(EAiTask.FIX_FINDING).setUser(USER, List.of())
				.setProject("project");
		if (jsonOutput) {
			// Only the OpenAI test requests JSON output.
			parameters.enableJsonOutput();
		}
		IAiModelSession<dev.langchain4j.model.chat.StreamingChatModel> session = provider
				.getStreamingChatModel(parameters.build()).orElseThrow();
		assertEquals(model, session.getModelName());
		String answer = new StreamingBackedChatModel(session.getModel()).chat("Hi");
		// The session's own token count must equal what the usage index recorded for the same
		// user, project, model and task.
		assertEquals(recordedUsage(model), session.getTokenUsage());
		return answer;
	}

	private static ChatModelParameters parameters(String project) {
		return ChatModelParameters.builder(EAiTask.FIX_FINDING).setUser(USER, List.of()).setProject(project).build();
	}

	/** Returns the tokens recorded today for the model. */
	private static TokenUsage recordedUsage(String model) throws Exception {
		// Sums all of today's entries matching the criteria, starting from ZERO, so a model with
		// no entries yields zero usage rather than failing.
		return indexLayer.openGlobalIndex(DetailedAiUsageIndex.class).aggregateDay(LocalDate.now()).entries()
				.stream().filter(entry -> entry.criteria().equals(
						new AiUsageCriteria(USER, "project", model, EAiTask.FIX_FINDING, null)))
				.map(AiUsageAggregateEntry::tokenUsage).reduce(TokenUsage.ZERO, TokenUsage::add);
	}

	private static AiModelRoutingOption route(AIModelRoutingRule... rules) throws Exception {
		AiModelRoutingOption option = new AiModelRoutingOption();
		option.routing = new AiModelRouting(List.of(rules));
		// Stored under the routing option's fixed id with no instance name, so each call
		// overwrites the previous routing.
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY,
				AiModelRoutingOption.OPTION_ID, null, option, indexLayer.openGlobalIndex(ServerOptionIndex.class));
		return option;
	}

	private static void putProvider(String name, IOption option) throws Exception {
		// Every provider is stored under the instance name "local", which is the middle part of
		// model ids such as "openai/local/gpt-test".
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY, name, "local", option,
				indexLayer.openGlobalIndex(ServerOptionIndex.class));
	}

	/**
	 * The stand-in of the model services: answers each provider's streaming chat call with server-sent events and
	 * OpenAI's embedding call with JSON.
	 */
	private static void answer(HttpExchange exchange) throws IOException {
		// Captures the request for later assertions before answering; the body must be read fully
		// before the response is sent.
		lastPath = exchange.getRequestURI().getPath();
		lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
		String events;
		// Embeddings get a single JSON document; every other path gets server-sent events, each
		// event ended by a blank line.
		if (lastPath.endsWith("/embeddings")) {
			events = """
					{"object":"list","data":[{"object":"embedding","index":0,"embedding":[0.5,0.25]}],"model":"embed-test","usage":{"prompt_tokens":4,"total_tokens":4}}""";
		} else if (lastPath.endsWith("/chat/completions")) {
			events = """
					data: {"id":"c1","object":"chat.completion.chunk","created":1,"model":"gpt-test","choices":[{"index":0,"delta":{"role":"assistant","content":"Hello from openai"},"finish_reason":null}]}

					data: {"id":"c1","object":"chat.completion.chunk","created":1,"model":"gpt-test","choices":[{"index":0,"delta":{},"finish_reason":"stop"}]}

					data: {"id":"c1","object":"chat.completion.chunk","created":1,"model":"gpt-test","choices":[],"usage":{"prompt_tokens":11,"completion_tokens":5,"total_tokens":16,"prompt_tokens_details":{"cached_tokens":3}}}

					data: [DONE]

					""";
		} else if (lastPath.endsWith("/messages")) {
			events = """
					event: message_start
					data: {"type":"message_start","message":{"id":"m1","type":"message","role":"assistant","model":"claude-test","content":[],"stop_reason":null,"usage":{"input_tokens":7,"output_tokens":1,"cache_creation_input_tokens":2,"cache_read_input_tokens":1}}}

					event: content_block_start
					data: {"type":"content_block_start","index":0,"content_block":{"type":"text","text":""}}

					event: content_block_delta
					data: {"type":"content_block_delta","index":0,"delta":{"type":"text_delta","text":"Hello from anthropic"}}

					event: content_block_stop
					data: {"type":"content_block_stop","index":0}

					event: message_delta
					data: {"type":"message_delta","delta":{"stop_reason":"end_turn"},"usage":{"output_tokens":4}}

					event: message_stop
					data: {"type":"message_stop"}

					""";
		} else {
			events = """
					data: {"candidates":[{"content":{"parts":[{"text":"Hello from gemini"}],"role":"model"},"finishReason":"STOP","index":0}],"usageMetadata":{"promptTokenCount":9,"candidatesTokenCount":6,"totalTokenCount":15}}

					""";
		}
		byte[] bytes = events.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type",
				lastPath.endsWith("/embeddings") ? "application/json" : "text/event-stream");
		// The exact byte length is declared up front, so the body is sent with a fixed length
		// rather than chunked.
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
