/*
 * Supplies chat and embedding models of OpenAI or an OpenAI compatible service from one stored
 * configuration made of an API key, an optional base URL and optional model lists. Chat model
 * names come from the configured list, or from the service's model catalog when that list is
 * empty; embedding model names come only from the configured list. The create methods hand these
 * settings, the shared request timeout and the listener to langchain4j builders. Token usage is
 * split into uncached and cached input. validate accepts a base URL without a key.
 */
package com.melnevo.core.ai.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EmbeddingModelParameters;
import com.melnevo.core.ai.ModelParametersBase;
import com.melnevo.core.ai.pricing.TokenUsage;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.model.catalog.ModelDescription;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.response.ChatResponseMetadata;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.listener.EmbeddingModelListener;
import dev.langchain4j.model.openai.OpenAiEmbeddingModel;
import dev.langchain4j.model.openai.OpenAiModelCatalog;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel;
import dev.langchain4j.model.openai.OpenAiTokenUsage;

import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * {@link AiEngineProviderOptionBase} implementation configuring access to OpenAI (or an OpenAI compatible service) for
 * chat and embedding models.
 */
@ExportToTypeScript
@Option(id = AiEngineProviderOptionBase.OPTION_ID_PREFIX + "openai", name = "OpenAI Provider", type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AI, orderingHint = 3002)
@IndexValueClass(containedInBackup = true)
public class OpenAiEngineProviderOption extends AiEngineProviderOptionBase {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	/** The API key. */
	@JsonProperty
	@PasswordOption
	@OptionFieldDescription(name = "API Key", description = "The API key to use for OpenAI.")
	public String apiKey;

	/** The base URL; empty for the OpenAI default. */
	@JsonProperty
	@OptionFieldDescription(name = "Base URL (optional)", description = "Allows to set an explicit base URL, e.g. of an OpenAI compatible service. Leave empty for the default.")
	public String baseUrl;

	/** The chat models (comma separated); empty for all models of the service. */
	@JsonProperty
	@OptionFieldDescription(name = "Chat Models (optional)", description = "Explict list of allowed/used chat models "
			+ "(comma separated). Leave empty, to allow all models.")
	public String chatModels;

	/** The embedding models (comma separated). */
	@JsonProperty
	@OptionFieldDescription(name = "Embedding Models (optional)", description = "List of embedding models (comma separated).")
	public String embeddingModels;

	@Override
	public List<String> listAvailableChatModels() {
		// A non-empty configured list is used as given, and no request is made.
		if (!StringUtils.isEmpty(chatModels)) {
			return parseModels(chatModels);
		}
		// The catalog query uses the same key and base URL as the models, so it lists what this
		// endpoint serves.
		OpenAiModelCatalog.Builder builder = OpenAiModelCatalog.builder().apiKey(apiKey);
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		// Sorting gives a stable order for selection lists and validation.
		return builder.build().listModels().stream().map(ModelDescription::name).sorted().toList();
	}

	@Override
	public List<String> listAvailableEmbeddingModels() {
		// The service is never asked for embedding models.
		return parseModels(embeddingModels);
	}

	@Override
	protected StreamingChatModel doCreateStreamingChatModel(@NonNull String modelName,
			@NonNull ChatModelParameters parameters, @NonNull ChatModelListener listener) {
		// withJson is applied first so strict schema output is enabled only when the parameters
		// ask for JSON output. The HTTP client builder comes from the request parameters.
		OpenAiStreamingChatModel.OpenAiStreamingChatModelBuilder builder = withJson(OpenAiStreamingChatModel.builder(),
				parameters.hasJsonOutput()).modelName(modelName).apiKey(apiKey).listeners(List.of(listener))
				.timeout(REQUEST_TIMEOUT).httpClientBuilder(createHttpClientBuilder(parameters));
		// An empty base URL keeps the library's OpenAI default.
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		return builder.build();
	}

	@Override
	public EmbeddingModel createEmbeddingModel(@NonNull String modelName, @NonNull EmbeddingModelParameters parameters,
			@NonNull EmbeddingModelListener listener) {
		OpenAiEmbeddingModel.OpenAiEmbeddingModelBuilder builder = OpenAiEmbeddingModel.builder().modelName(modelName)
				.apiKey(apiKey).timeout(REQUEST_TIMEOUT);
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		// The returned model has the listener attached, so embedding usage reaches it.
		return builder.build().addListener(listener);
	}

	/** Configures structured (JSON schema) output on the builder if requested. */
	public static OpenAiStreamingChatModel.OpenAiStreamingChatModelBuilder withJson(
			OpenAiStreamingChatModel.OpenAiStreamingChatModelBuilder builder, boolean jsonOutput) {
		if (jsonOutput) {
			// Only the strict schema flag is set, and the builder is otherwise left unchanged.
			builder.strictJsonSchema(true);
		}
		return builder;
	}

	@Override
	public TokenUsage convertTokenUsage(ChatResponseMetadata metadata) {
		return extractOpenAiTokenUsage(metadata);
	}

	/**
	 * Extracts the token usage from the metadata of an OpenAI response. OpenAI counts cached input tokens as part of
	 * the input tokens; they are reported separately as read from the cache.
	 */
	public static TokenUsage extractOpenAiTokenUsage(@Nullable ChatResponseMetadata metadata) {
		// A null metadata or a missing usage ends in the fallback below.
		dev.langchain4j.model.output.TokenUsage langChainUsage = metadata == null ? null : metadata.tokenUsage();
		// Only the OpenAI-specific usage type carries cached-token details. Any other type goes to
		// the fallback.
		if (langChainUsage instanceof OpenAiTokenUsage openAiUsage) {
			// Missing counts become 0.
			long input = Objects.requireNonNullElse(openAiUsage.inputTokenCount(), 0);
			long output = Objects.requireNonNullElse(openAiUsage.outputTokenCount(), 0);
			long cached = 0;
			if (openAiUsage.inputTokensDetails() != null) {
				cached = Objects.requireNonNullElse(openAiUsage.inputTokensDetails().cachedTokens(), 0);
			}
			// For example, 1000 input, 800 cached and 50 output tokens give TokenUsage(200, 50, 0,
			// 800). Math.max keeps the first count at 0 if the cached count exceeds the input
			// count.
			return new TokenUsage(Math.max(0, input - cached), output, 0, cached);
		}
		return convertTokenUsageFallback(langChainUsage);
	}

	@Override
	public RateLimitableResource getRateLimitResource(ModelParametersBase parameters) {
		// The resource depends only on the base URL and the key, so all models of this
		// configuration share one limiter in the registry.
		return createApiKeyRateLimitResource(baseUrl, apiKey);
	}

	@Override
	public @Nullable String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// A key may be empty when a base URL is set, because an OpenAI compatible service may not
		// require one.
		if (StringUtils.isEmpty(apiKey) && StringUtils.isEmpty(baseUrl)) {
			return "No API key configured!";
		}
		try {
			// The embedding list is checked only when no chat models are found. Listing chat
			// models may call the catalog.
			if (listAvailableChatModels().isEmpty() && listAvailableEmbeddingModels().isEmpty()) {
				return "No models configured or returned from the OpenAI API!";
			}
			return null;
		} catch (LangChain4jException e) {
			// Only library exceptions become a message. Other runtime exceptions leave validate
			// unhandled.
			LOGGER.error("Could not connect to OpenAI API", e);
			return "Could not connect to OpenAI API: " + e.getMessage();
		}
	}
}
