/*
 * Supplies Gemini chat and embedding models from one stored provider configuration made of an API
 * key, an optional base URL and optional model lists. Chat model names come from the configured
 * list, or from a live query of the Gemini model catalog when that list is empty; embedding model
 * names come only from the configured list. The create methods pass these settings, the shared
 * request timeout and the caller's listener to langchain4j builders. validate needs an API key and
 * then lists the models, so it may call the service.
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
import dev.langchain4j.model.chat.request.ResponseFormat;
import dev.langchain4j.model.chat.response.ChatResponseMetadata;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.listener.EmbeddingModelListener;
import dev.langchain4j.model.googleai.GoogleAiEmbeddingModel;
import dev.langchain4j.model.googleai.GoogleAiGeminiModelCatalog;
import dev.langchain4j.model.googleai.GoogleAiGeminiStreamingChatModel;

import java.util.List;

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
 * {@link AiEngineProviderOptionBase} implementation configuring access to Google's Gemini API for chat and embedding
 * models.
 */
@ExportToTypeScript
@Option(id = AiEngineProviderOptionBase.OPTION_ID_PREFIX + "gemini", name = "Gemini Provider", type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AI, orderingHint = 3003)
@IndexValueClass(containedInBackup = true)
public class GeminiEngineProviderOption extends AiEngineProviderOptionBase {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	/** The API key. */
	@JsonProperty
	@PasswordOption
	@OptionFieldDescription(name = "API Key", description = "The API key to use for the Gemini API.")
	public String apiKey;

	/** The base URL; empty for the default. */
	@JsonProperty
	@OptionFieldDescription(name = "Base URL (optional)", description = "Allows to set an explicit base URL. Leave empty for the default.")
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
		// A non-empty configured list takes precedence, and no request reaches the service.
		if (!StringUtils.isEmpty(chatModels)) {
			return parseModels(chatModels);
		}
		// The catalog is queried with the same key and base URL that the chat models later use. A
		// failure surfaces as a LangChain4jException, which validate turns into a message.
		GoogleAiGeminiModelCatalog.Builder builder = GoogleAiGeminiModelCatalog.builder().apiKey(apiKey);
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		// Sorting gives a stable order whatever order the catalog returns.
		return builder.build().listModels().stream().map(ModelDescription::name).sorted().toList();
	}

	@Override
	public List<String> listAvailableEmbeddingModels() {
		// The service is never asked for embedding models, so only configured names are offered.
		return parseModels(embeddingModels);
	}

	@Override
	protected StreamingChatModel doCreateStreamingChatModel(@NonNull String modelName,
			@NonNull ChatModelParameters parameters, @NonNull ChatModelListener listener) {
		// withJson comes first so JSON output is set only when the parameters ask for it. The HTTP
		// client builder is derived from the request parameters, so each created model gets the
		// client setup for its request.
		GoogleAiGeminiStreamingChatModel.GoogleAiGeminiStreamingChatModelBuilder builder = withJson(
				GoogleAiGeminiStreamingChatModel.builder(), parameters.hasJsonOutput()).modelName(modelName)
				.apiKey(apiKey).listeners(List.of(listener)).timeout(REQUEST_TIMEOUT)
				.httpClientBuilder(createHttpClientBuilder(parameters));
		// Without a base URL the builder keeps the library's default endpoint.
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		return builder.build();
	}

	@Override
	public EmbeddingModel createEmbeddingModel(@NonNull String modelName, @NonNull EmbeddingModelParameters parameters,
			@NonNull EmbeddingModelListener listener) {
		GoogleAiEmbeddingModel.GoogleAiEmbeddingModelBuilder builder = GoogleAiEmbeddingModel.builder()
				.modelName(modelName).apiKey(apiKey).timeout(REQUEST_TIMEOUT);
		if (!StringUtils.isEmpty(baseUrl)) {
			builder.baseUrl(baseUrl);
		}
		// addListener returns the model with the listener attached, so the listener sees every
		// embedding request.
		return builder.build().addListener(listener);
	}

	/** Configures JSON output on the builder if requested. */
	public static GoogleAiGeminiStreamingChatModel.GoogleAiGeminiStreamingChatModelBuilder withJson(
			GoogleAiGeminiStreamingChatModel.GoogleAiGeminiStreamingChatModelBuilder builder, boolean jsonOutput) {
		// Without JSON output the builder is returned unchanged.
		if (jsonOutput) {
			builder.responseFormat(ResponseFormat.JSON);
		}
		return builder;
	}

	@Override
	public TokenUsage convertTokenUsage(ChatResponseMetadata metadata) {
		// metadata.tokenUsage() may be null, which the helper accepts.
		return extractGeminiTokenUsage(metadata.tokenUsage());
	}

	/** Extracts the token usage of a Gemini response (Gemini reports no cache details). */
	public static TokenUsage extractGeminiTokenUsage(dev.langchain4j.model.output.@Nullable TokenUsage langChainUsage) {
		// Gemini reports no cache details, so the base class fallback is used for every Gemini
		// response.
		return convertTokenUsageFallback(langChainUsage);
	}

	@Override
	public RateLimitableResource getRateLimitResource(ModelParametersBase parameters) {
		// Only the base URL and the key are used, so every model created from this configuration
		// maps to the same resource, whatever the parameters are.
		return createApiKeyRateLimitResource(baseUrl, apiKey);
	}

	@Override
	public @Nullable String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// An API key is always required here, even when a base URL is set.
		if (StringUtils.isEmpty(apiKey)) {
			return "No API key configured!";
		}
		try {
			// The embedding list is checked only when no chat model is found. The chat listing may
			// query the catalog.
			if (listAvailableChatModels().isEmpty() && listAvailableEmbeddingModels().isEmpty()) {
				return "No models configured or returned from the Gemini API!";
			}
			return null;
		} catch (LangChain4jException e) {
			LOGGER.error("Could not connect to Gemini API", e);
			return "Could not connect to Gemini API: " + e.getMessage();
		}
	}
}
