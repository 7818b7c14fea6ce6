/*
 * Configures Anthropic chat models from an API key, an optional base URL, an optional model list,
 * a thinking switch and an optional effort level. Chat models are built with system message and
 * tool caching, adaptive or disabled thinking, and an interceptor that rewrites each request's
 * JSON body before it is sent. The rewrite adds top-level cache_control, effort and, when thinking
 * is on, a thinking display mode. Models come either from the explicit list or from the Anthropic
 * model catalog. Validation checks the key and the effort, then that model listing returns
 * something. Token usage conversion keeps Anthropic's cache write and read counts.
 */
package com.melnevo.core.ai.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.ModelParametersBase;
import com.melnevo.core.ai.pricing.TokenUsage;
import com.melnevo.core.ai.utils.ErrorHandlingStreamingChatModel;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

import dev.langchain4j.exception.HttpException;
import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.model.anthropic.AnthropicModelCatalog;
import dev.langchain4j.model.anthropic.AnthropicStreamingChatModel;
import dev.langchain4j.model.anthropic.AnthropicTokenUsage;
import dev.langchain4j.model.catalog.ModelDescription;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.response.ChatResponseMetadata;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * {@link AiEngineProviderOptionBase} implementation configuring access to the Anthropic chat models.
 */
@ExportToTypeScript
@Option(id = AiEngineProviderOptionBase.OPTION_ID_PREFIX + "anthropic", name = "Anthropic Provider", type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AI, orderingHint = 3000)
@IndexValueClass(containedInBackup = true)
public class AnthropicEngineProviderOption extends AiEngineProviderOptionBase {
	
	private static final long serialVersionUID = 1L;
	
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * This single string feeds both the field description and validate, which splits it on commas
	 * and trims each value.
	 */
	private static final String EFFORT_VALUES = "low, medium, high, xhigh, max";

	/**
	 * Passed as the max token limit to every chat model built here.
	 */
	public static final int ANTHROPIC_MAX_TOKENS = 32768;

	@JsonProperty
	@PasswordOption
	@OptionFieldDescription(name = "API Key", description = "The API key to use for Anthropic.")
	public String apiKey;

	@JsonProperty
	@OptionFieldDescription(name = "Base URL (optional)", description = "Allows to set an explicit base URL. Leave empty for the default.")
	public String baseUrl;

	/**
	 * When set, this list replaces the catalog query, and no network call is made to list models.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Chat Models (optional)", description = "Explict list of allowed/used models " +
			"(comma separated). Leave empty, to allow all models.")
	public String chatModels;

	/**
	 * True gives thinking type "adaptive" with display "summarized"; false gives "disabled" and no
	 * display field.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Thinking", description = "Enables adaptive thinking, which let's the model dynamically determine when and how much to use extended thinking.")
	public boolean thinking = true;

	/**
	 * Written to output_config.effort only when non-empty; validate rejects values outside
	 * EFFORT_VALUES.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Effort (optional)", description = "Controls how many tokens the model uses when " +
			"responding, trading off between response thoroughness and token efficiency. Leave empty to use the model's default. Possible values: " + EFFORT_VALUES)
	public String effort;

	@Override
	public List<String> listAvailableChatModels() {
		if (!StringUtils.isEmpty(chatModels)) {
			return parseModels(chatModels);
		}

		AnthropicModelCatalog.Builder builder = AnthropicModelCatalog.builder().apiKey(apiKey);
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		// The catalog call uses the key and the optional base URL; names are returned sorted
		// alphabetically.
		return builder.build().listModels().stream().map(ModelDescription::name).sorted().toList();
	}

	@Override
	protected StreamingChatModel doCreateStreamingChatModel(@NonNull String modelName,
			@NonNull ChatModelParameters parameters, @NonNull ChatModelListener listener) {
		// The body-merging interceptor is added before the rate limiter, so it runs first.
		// Thinking is both returned and sent back on later turns.
		AnthropicStreamingChatModel.AnthropicStreamingChatModelBuilder builder = AnthropicStreamingChatModel.builder()
				.modelName(modelName)
				.apiKey(apiKey)
				.maxTokens(ANTHROPIC_MAX_TOKENS)
				.timeout(REQUEST_TIMEOUT)
				.listeners(List.of(listener))
				.httpClientBuilder(createHttpClientBuilderWithInterceptor(this::mergeCustomParameters, parameters))
				.cacheSystemMessages(true)
				.cacheTools(true)
				.thinkingType(getThinkingType())
				.returnThinking(true)
				.sendThinking(true);

		// The base URL is set only when configured, so the library default applies otherwise.
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		// Errors from the model pass through handleAnthropicExceptions before they reach callers.
		return new ErrorHandlingStreamingChatModel(builder.build(), AnthropicEngineProviderOption::handleAnthropicExceptions);
	}

	@Override
	public RateLimitableResource getRateLimitResource(ModelParametersBase parameters) {
		// The parameters are ignored; one limiter is shared per base URL and API key pair.
		return createApiKeyRateLimitResource(baseUrl, apiKey);
	}

	/**
	 * Merges custom parameters into the request body's JSON payload before sending the request.
	 */
	private Response mergeCustomParameters(Interceptor.Chain chain) throws IOException {
		Request request = chain.request();
		RequestBody body = request.body();

		// Requests without a body pass through unchanged.
		if (body == null) {
			return chain.proceed(request);
		}

		Buffer buffer = new Buffer();
		// The body is read fully into memory and replaced by a new body that keeps the original
		// content type.
		body.writeTo(buffer);

		try {
			String mergedBody = mergeCustomParameters(buffer.readUtf8());
			return chain.proceed(request.newBuilder().method(request.method(), RequestBody.create(mergedBody, body.contentType())).build());
		} catch (JsonSerializationException e) {
			// Interceptors may throw only IOException as a checked exception, so JSON failures are
			// wrapped.
			throw new IOException(e);
		}
	}

	@VisibleForTesting
	String mergeCustomParameters(String body) throws JsonSerializationException {
		JsonNode root = JsonUtils.deserializeFromJson(body);

		// Every request gets cache_control.type "ephemeral" at the top level, creating the object
		// if it is absent.
		insertJsonValue(root, List.of("cache_control", "type"), "ephemeral");

		if (!StringUtils.isEmpty(effort)) {
			insertJsonValue(root, List.of("output_config", "effort"), effort);
		}

		// The client library has no setting for the display of thinking, so it is added to the request here.
		String thinkingDisplay = getThinkingDisplay();
		// The display is added only inside a thinking object the library already wrote; none is
		// created otherwise. {"thinking":{"type":"adaptive"}} becomes
		// {"thinking":{"type":"adaptive","display":"summarized"}}.
		if (thinkingDisplay != null && root.has("thinking")) {
			insertJsonValue(root, List.of("thinking", "display"), thinkingDisplay);
		}

		return root.toString();
	}

	private static void insertJsonValue(JsonNode node, List<String> path, String value) throws JsonSerializationException {
		// Walks the path recursively, creating missing intermediate objects and overwriting the
		// final value as a string. It fails when any node on the path is not an object, for
		// example when "thinking" holds a string.
		if (path.isEmpty()) {
			throw new JsonSerializationException("Can't call this with empty path!");
		}

		String propertyName = path.getFirst();
		if (node instanceof ObjectNode objectNode) {
			if (path.size() == 1) {
				objectNode.set(propertyName, objectNode.stringNode(value));
			} else {
				JsonNode child = objectNode.get(propertyName);
				if (child == null) {
					child = objectNode.objectNode();
					objectNode.set(propertyName, child);
				}
				insertJsonValue(child, path.subList(1, path.size()), value);
			}
		} else {
			throw new JsonSerializationException("Expected node containing '" + propertyName + "'to be an object node!");
		}
	}

	private String getThinkingType() {
		if (thinking) {
			return "adaptive";
		}
		return "disabled";
	}

	private @Nullable String getThinkingDisplay() {
		if (thinking) {
			return "summarized";
		}
		return null;
	}

	@Override
	public TokenUsage convertTokenUsage(ChatResponseMetadata metadata) {
		return extractAnthropicTokenUsage(metadata.tokenUsage());
	}

	public static @NonNull TokenUsage extractAnthropicTokenUsage(dev.langchain4j.model.output.TokenUsage langChainUsage) {
		// Only Anthropic usage carries cache creation and read counts, and null counts become 0.
		// Any other type goes to the fallback, which reports zero cache tokens.
		if (langChainUsage instanceof AnthropicTokenUsage anthropicTokenUsage) {
			int input = Objects.requireNonNullElse(anthropicTokenUsage.inputTokenCount(), 0);
			int output = Objects.requireNonNullElse(anthropicTokenUsage.outputTokenCount(), 0);
			
			int cacheWrite = Objects.requireNonNullElse(anthropicTokenUsage.cacheCreationInputTokens(), 0);
			int cacheRead = Objects.requireNonNullElse(anthropicTokenUsage.cacheReadInputTokens(), 0);
			
			return new TokenUsage(input, output, cacheWrite, cacheRead);
		} else {
			return convertTokenUsageFallback(langChainUsage);
		}
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException {
		// Checks run in order: the key, then the effort, then a live listing.
		if (StringUtils.isEmpty(apiKey)) {
			return "No API key configured!";
		}
		if (!StringUtils.isEmpty(effort)) {
			// Splitting "low, medium" gives " medium", hence the trim.
			Set<String> allowedValues = CollectionUtils.mapToSet(Arrays.asList(EFFORT_VALUES.split(",")), String::trim);
			if (!allowedValues.contains(effort)) {
				return "Invalid reasoning value: " + effort + ". Possible values: " + EFFORT_VALUES;
			}
		}
		try {
			// Returning null means valid. With chatModels set, this only parses the list and does
			// not contact the API.
			if (!listAvailableChatModels().isEmpty()) {
				return null;
			}
			return "No models returned from Anthropic API!";
		} catch (LangChain4jException e) {
			LOGGER.error("Could not connect to Anthropic API", e);
			return "Could not connect to Anthropic API:" + e.getMessage();
		}
	}
	
	public static LangChain4jException handleAnthropicExceptions(LangChain4jException e) {
		// Only an HTTP 400 whose message mentions output_config.format is replaced, with the
		// original kept as its cause; every other exception is returned unchanged.
		if (e.getCause() instanceof HttpException httpException) {
			if (httpException.statusCode() == 400 &&
					httpException.getMessage() != null && httpException.getMessage().contains("ValidationException: output_config.format")) {
				return new LangChain4jException("Could not validate output format configuration. Likely you are running a model that does not support JSON mode. For example, on Amazon Bedrock, ensure that 'structured output' is supported for your model.", e);
			}
		}
		return e;
	}
}
