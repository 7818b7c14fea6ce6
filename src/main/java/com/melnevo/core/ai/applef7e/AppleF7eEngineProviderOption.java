/*
 * Exposes chat and embedding models from one configured base URL over one of three wire protocols
 * chosen by apiType, authenticating each request with the calling user's OpenID Connect ID token.
 * Every model creation first builds an OkHttp interceptor from that token, then hands it to the
 * matching langchain4j builder together with a placeholder API key, so the real credential travels
 * in the Authorization header. setOidcTokenManager must run before any model is created, otherwise
 * creation fails. Later requests pass through the interceptor, which refreshes an expired token
 * with the same lookup that produced the first one. Token usage conversion branches on apiType as
 * well, and validate checks the configured fields.
 */
package com.melnevo.core.ai.applef7e;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nimbusds.jwt.JWT;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EmbeddingModelParameters;
import com.melnevo.core.ai.IOidcAuthenticationAware;
import com.melnevo.core.ai.ModelParametersBase;
import com.melnevo.core.ai.options.AiEngineProviderOptionBase;
import com.melnevo.core.ai.options.AnthropicEngineProviderOption;
import com.melnevo.core.ai.options.GeminiEngineProviderOption;
import com.melnevo.core.ai.options.OpenAiEngineProviderOption;
import com.melnevo.core.ai.pricing.TokenUsage;
import com.melnevo.core.ai.utils.ErrorHandlingStreamingChatModel;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.authenticate.openid.OidcTokenManager;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.core.utils.VersionUtil;
import com.melnevo.core.utils.XXHashUtils;

import dev.langchain4j.exception.ModelNotFoundException;
import dev.langchain4j.model.anthropic.AnthropicStreamingChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.response.ChatResponseMetadata;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.listener.EmbeddingModelListener;
import dev.langchain4j.model.googleai.GoogleAiEmbeddingModel;
import dev.langchain4j.model.googleai.GoogleAiGeminiStreamingChatModel;
import dev.langchain4j.model.openai.OpenAiEmbeddingModel;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * LLM engine provider for Apple F7e, authenticating requests via OpenID Connect.
 */
@ExportToTypeScript
@Option(id = "ai-engine.apple-f7e", name = "Apple F7e Provider", visibilityFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES, type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AI, orderingHint = 3001)
@IndexValueClass(containedInBackup = true)
public class AppleF7eEngineProviderOption extends AiEngineProviderOptionBase implements IOidcAuthenticationAware {
	/** See {@link Serializable}. */
	private static final long serialVersionUID = 1L;

	/**
	 * Sent on every request by the interceptor, so the service can identify the calling Melnevo
	 * version.
	 */
	private static final String USER_AGENT = "Melnevo/" + VersionUtil.getMelnevoVersion();

	// Authentication happens via the OIDC interceptor, so only a placeholder API key is set here
	private static final String PLACEHOLDER_API_KEY = "placeholder";

	/** Base URL of the LLM service, e.g. "http://localhost:11434". */
	@JsonProperty
	@OptionFieldDescription(name = "Base URL", description = "The base URL of the service")
	public String baseUrl;

	/** The ID of the OpenID Connect authenticator configured in Melnevo. */
	@JsonProperty
	@OptionFieldDescription(name = "ID of OpenID Connect Configuration",
			description = "The internal ID of the OpenID Connect authenticator configured in Melnevo")
	public String openIdConfigId;

	/** The API type (OpenAI, Gemini or Anthropic) used to access the models. */
	@JsonProperty
	@OptionFieldDescription(name = "LLM API Type", description = "The type of LLM API to use (OpenAI, Gemini, or Anthropic)")
	public ELlmApiType apiType = ELlmApiType.GEMINI;

	/** List of chat models (comma separated). */
	@JsonProperty
	@OptionFieldDescription(name = "Chat Models", description = "List of chat models (comma separated).")
	public String chatModels;

	/** List of embedding models (comma separated). */
	@JsonProperty("embeddingModels")
	@OptionFieldDescription(name = "Embedding Models", description = "List of embedding models (comma separated).")
	public String embeddingModels;

	/**
	 * Transient, so it is not saved with the option; it stays null until setOidcTokenManager runs,
	 * and while null every model creation throws AiModelResolutionException.
	 */
	private transient @Nullable OidcTokenManager oidcTokenManager;

	/**
	 * Only later model creations see a new manager; models already built keep the manager captured
	 * by their token lookup.
	 */
	@Override
	public void setOidcTokenManager(@Nullable OidcTokenManager tokenManager) {
		this.oidcTokenManager = tokenManager;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> listAvailableChatModels() {
		// Both model lists come from the comma-separated text fields, and validate uses them to
		// reject an option that configures no models at all.
		return parseModels(chatModels);
	}

	/** {@inheritDoc} */
	@Override
	public List<String> listAvailableEmbeddingModels() {
		return parseModels(embeddingModels);
	}

	/**
	 * The interceptor is built before the switch, so a missing user, a missing manager or a
	 * missing token aborts creation with an exception before any client is built.
	 */
	@Override
	protected StreamingChatModel doCreateStreamingChatModel(@NonNull String modelName,
			@NonNull ChatModelParameters parameters, @NonNull ChatModelListener listener)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
		Interceptor authInterceptor = createCustomAuthenticationInterceptor(parameters);
		return switch (apiType) {
		// The OpenAI and Gemini branches let the matching provider's withJson helper switch on
		// JSON output when parameters.hasJsonOutput() is true; only the Anthropic branch is
		// wrapped for error handling.
		case OPENAI -> OpenAiEngineProviderOption
				.withJson(OpenAiStreamingChatModel.builder(), parameters.hasJsonOutput()).modelName(modelName)
				.baseUrl(baseUrl).apiKey(PLACEHOLDER_API_KEY).listeners(List.of(listener)).timeout(REQUEST_TIMEOUT)
				.httpClientBuilder(createHttpClientBuilderWithInterceptor(authInterceptor, parameters)).build();
		// The Anthropic model is fixed at 32768 maximum tokens, caches system messages and tools,
		// sends and returns thinking, and maps its exceptions through the Anthropic provider's
		// handler.
		case ANTHROPIC -> new ErrorHandlingStreamingChatModel(
				AnthropicStreamingChatModel.builder().modelName(modelName).baseUrl(baseUrl).apiKey(PLACEHOLDER_API_KEY)
						.maxTokens(32768).cacheSystemMessages(true).cacheTools(true).listeners(List.of(listener))
						.timeout(REQUEST_TIMEOUT).returnThinking(true).sendThinking(true)
						.httpClientBuilder(createHttpClientBuilderWithInterceptor(authInterceptor, parameters)).build(),
				AnthropicEngineProviderOption::handleAnthropicExceptions);
		case GEMINI -> GeminiEngineProviderOption
				.withJson(GoogleAiGeminiStreamingChatModel.builder(), parameters.hasJsonOutput()).modelName(modelName)
				.baseUrl(baseUrl).apiKey(PLACEHOLDER_API_KEY).listeners(List.of(listener)).timeout(REQUEST_TIMEOUT)
				.httpClientBuilder(createHttpClientBuilderWithInterceptor(authInterceptor, parameters)).build();
		};
	}

	/**
	 * The token check runs before the switch here too, so for the Anthropic type a user without a
	 * token gets a step-up exception rather than ModelNotFoundException.
	 */
	@Override
	public EmbeddingModel createEmbeddingModel(@NonNull String modelName, @NonNull EmbeddingModelParameters parameters,
			@NonNull EmbeddingModelListener listener) throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
		Interceptor authInterceptor = createCustomAuthenticationInterceptor(parameters);
        return switch (apiType) {
            // Unlike the chat clients, the embedding HTTP client builder receives only the
            // interceptor and not the model parameters.
            case OPENAI -> OpenAiEmbeddingModel.builder().modelName(modelName).baseUrl(baseUrl).apiKey(PLACEHOLDER_API_KEY)
					.httpClientBuilder(createHttpClientBuilderWithInterceptor(authInterceptor))
					.timeout(REQUEST_TIMEOUT)
					.build().addListener(listener);
            case ANTHROPIC ->
                    throw new ModelNotFoundException("Embedding models are not supported with Anthropic API type.");
			case GEMINI -> GoogleAiEmbeddingModel.builder().httpClientBuilder(createHttpClientBuilderWithInterceptor(authInterceptor))
					.apiKey(PLACEHOLDER_API_KEY).timeout(REQUEST_TIMEOUT).modelName(modelName).baseUrl(baseUrl).build()
					.addListener(listener);
        };
    }

	@Override
	public RateLimitableResource getRateLimitResource(ModelParametersBase parameters) {
		// The key joins the base URL with a 64-bit xxHash of the user name, so each user gets a
		// separate bucket per service; a null user becomes an empty string, so all calls without a
		// user share one key.
		return new RateLimitableResource(baseUrl + ":" + XXHashUtils.xxhash64(StringUtils.emptyIfNull(parameters.getUser())));
	}

	/**
	 * Creates an authentication interceptor that injects the user's OIDC ID token into requests to the F7e API.
	 */
	private @NonNull Interceptor createCustomAuthenticationInterceptor(ModelParametersBase parameters)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
		// Retrieve the OIDC token
		if (parameters.getUser() == null) {
			// Without a user no per-user token can be looked up, so the exception carries
			// openIdConfigId to tell the caller which OIDC configuration to authenticate with.
			throw new OidcStepUpAuthenticationRequiredException(
					"User context required for LLM authentication. Please authenticate via OpenID Connect.",
					openIdConfigId);
		}
		if (oidcTokenManager == null) {
			throw new AiModelResolutionException("OidcTokenManager not set");
		}

		String user = parameters.getUser();
		// The local copy gives the lambda a fixed non-null manager even if the field is later
		// replaced or cleared.
		OidcTokenManager nonNullOidcTokenManager = oidcTokenManager;
		// The same lookup serves the initial fetch below and every refresh inside the interceptor,
		// always for this user and this configuration.
		IFactory<Optional<JWT>, ServiceCallException> tokenFactory = () ->
				nonNullOidcTokenManager.getValidIdToken(user, openIdConfigId);

		final Optional<JWT> optIdToken;
		try {
			optIdToken = tokenFactory.create();
		} catch (ServiceCallException e) {
			// A failing service call becomes a resolution error, while an empty result below means
			// the user has no valid token and must authenticate again.
			throw new AiModelResolutionException("Failed to get OIDC access token", e);
		}
		if (optIdToken.isEmpty()) {
			throw new OidcStepUpAuthenticationRequiredException(
					"No OIDC access token available for user. Please authenticate via OpenID Connect.", openIdConfigId);
		}

		// A missing client IP becomes "unknown", so X-Forwarded-For is set on every request.
		return new F7eAuthenticationInterceptor(optIdToken.get(), tokenFactory,
				Optional.ofNullable(parameters.getUserIpAddress()).orElse("unknown"));
	}

	/** Custom interceptor for Apple F7e authentication that handles token refresh. */
	private static class F7eAuthenticationInterceptor implements Interceptor {
		/**
		 * Starts as the token fetched at creation and is replaced by ensureFreshToken whenever it
		 * has expired.
		 */
		private JWT currentToken;
		private final IFactory<Optional<JWT>, ServiceCallException> tokenFactory;
		private final String forwardedFor;

		public F7eAuthenticationInterceptor(JWT currentToken,
				IFactory<Optional<JWT>, ServiceCallException> tokenFactory, String forwardedFor) {
			this.currentToken = currentToken;
			this.tokenFactory = tokenFactory;
			this.forwardedFor = forwardedFor;
		}

		@Override
		public @NonNull Response intercept(Chain chain) throws IOException {
			Request.Builder requestBuilder = chain.request().newBuilder();
			// The token is checked on every request, so a model keeps working after its first
			// token expires; header() replaces any value already set under the same name.
			requestBuilder.header("Authorization", "Bearer " + ensureFreshToken().serialize());
			requestBuilder.header("X-Forwarded-For", forwardedFor);
			requestBuilder.header("User-Agent", USER_AGENT);

			Request authenticatedRequest = requestBuilder.build();
			return chain.proceed(authenticatedRequest);
		}

		private JWT ensureFreshToken() throws IOException {
			// A refresh happens only after expiry; an empty or failing lookup becomes an
			// IOException, the type intercept may throw, so the HTTP call fails instead of sending
			// the expired token.
			if (OidcTokenManager.isTokenExpired(currentToken)) {
				try {
					currentToken = tokenFactory.create()
							.orElseThrow(() -> new IOException("Failed to retrieve a fresh OIDC access token"));
				} catch (ServiceCallException e) {
					throw new IOException("Failed to retrieve a fresh OIDC access token", e);
				}
			}
			return currentToken;
		}

	}

	@Override
	public TokenUsage convertTokenUsage(ChatResponseMetadata metadata) {
		// The Gemini and Anthropic converters read only langchain4j's TokenUsage, while the OpenAI
		// converter receives the whole response metadata.
		dev.langchain4j.model.output.TokenUsage langChainUsage = metadata.tokenUsage();
		return switch (apiType) {
		case GEMINI -> GeminiEngineProviderOption.extractGeminiTokenUsage(langChainUsage);
		case ANTHROPIC -> AnthropicEngineProviderOption.extractAnthropicTokenUsage(langChainUsage);
		case OPENAI -> OpenAiEngineProviderOption.extractOpenAiTokenUsage(metadata);
		};
	}

	/**
	 * Returns a message for the first problem found and null when the option is usable, checking
	 * the base URL, then the OIDC configuration ID, then whether any model is configured.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		if (StringUtils.isEmpty(baseUrl)) {
			return "No base URL configured!";
		}
		if (StringUtils.isEmpty(openIdConfigId)) {
			return "No OpenID Connect configuration ID configured!";
		}
		// A single list suffices, so an option with only embedding models or only chat models
		// passes.
		if (listAvailableChatModels().isEmpty() && listAvailableEmbeddingModels().isEmpty()) {
			return "No models configured!";
		}
		return null;
	}
}
