/*
 * Builds streaming chat and embedding models for one gateway base URL, using the OpenAI, Gemini or
 * Anthropic wire format as apiType selects. Each model gets its own OkHttp client. A first
 * interceptor sets the User-Agent, and the request is then authenticated in one of two ways: by
 * the triggering user's OIDC ID token, which a nested interceptor refreshes when it expires, or by
 * a client certificate taken from the injected certificate store.
 * authenticatesWithClientCertificate makes that choice, and the same choice selects the rate-limit
 * bucket. The token manager and certificate store are transient, so they must be set through their
 * setters before models are created. validate checks the persisted fields and loads the
 * certificate once before the provider is used.
 */
package com.melnevo.core.ai.applef7e;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nimbusds.jwt.JWT;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EmbeddingModelParameters;
import com.melnevo.core.ai.IClientCertificateAwareProvider;
import com.melnevo.core.ai.IOidcAuthenticationAware;
import com.melnevo.core.ai.ModelParametersBase;
import com.melnevo.core.ai.options.AiEngineProviderOptionBase;
import com.melnevo.core.ai.options.AnthropicEngineProviderOption;
import com.melnevo.core.ai.options.GeminiEngineProviderOption;
import com.melnevo.core.ai.options.OpenAiEngineProviderOption;
import com.melnevo.core.ai.pricing.TokenUsage;
import com.melnevo.core.ai.utils.ErrorHandlingStreamingChatModel;
import com.melnevo.core.ai.utils.StructuredOutputEmulatingStreamingChatModel;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.authenticate.openid.OidcTokenManager;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.core.utils.VersionUtil;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.core.utils.ssl.ClientCertificate;
import com.melnevo.core.utils.ssl.ClientCertificateException;
import com.melnevo.core.utils.ssl.ClientCertificateFiles;
import com.melnevo.core.utils.ssl.ClientCertificateLoader;
import com.melnevo.core.utils.ssl.ClientCertificateStore;

import dev.langchain4j.exception.ModelNotFoundException;
import dev.langchain4j.http.client.okhttp.OkHttpClientBuilder;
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
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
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

/** Provides access to the F7e LLM infrastructure. Supports OpenAI-compatible, Gemini and Anthropic API endpoints. */
@ExportToTypeScript
@Option(
		id = "ai-engine.apple-f7e",
		name = "Apple F7e Provider",
		visibilityFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES,
		type = EOptionType.SERVER,
		multiOption = true,
		category = EOptionCategory.AI,
		orderingHint = 3001
)
@IndexValueClass(containedInBackup = true)
public class AppleF7eEngineProviderOption extends AiEngineProviderOptionBase
		implements IOidcAuthenticationAware, IClientCertificateAwareProvider {

	private static final long serialVersionUID = 1L;

	// Identifies the Melnevo installation and its version to the gateway.
	private static final String USER_AGENT = "Melnevo/" + VersionUtil.getMelnevoVersion();

	/**
	 * The value sent in the API key position when the person configuring this has not entered one. F7e authenticates
	 * via OpenID Connect and mTLS, but the OpenAI API rejects a request that omits the key, so something has to fill
	 * the position; see {@link #getApiKey()} for where this is applied.
	 */
	private static final String PLACEHOLDER_API_KEY = "placeholder";

	/**
	 * Used unchanged as the endpoint for every API type and as the prefix of every rate-limit key,
	 * so two providers with the same base URL and the same user produce the same key string.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Base URL", description = "The base URL of the service")
	public String baseUrl;

	/**
	 * Passed to OidcTokenManager.getValidIdToken and carried by every step-up exception. When it
	 * is empty, createAuthenticatedOkHttpBuilder rejects any request that does not authenticate
	 * with the client certificate.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "ID of OpenID Connect Configuration",
			description = "The internal ID of the OpenID Connect authenticator configured in Melnevo")
	public String openIdConfigId;

	/**
	 * Chooses the builder in doCreateStreamingChatModel and createEmbeddingModel and the usage
	 * extractor in convertTokenUsage. It is GEMINI unless configured otherwise.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "LLM API Type",
			description = "The type of LLM API to use (OpenAI, Gemini, or Anthropic)")
	public ELlmApiType apiType = ELlmApiType.GEMINI;

	@JsonProperty
	@OptionFieldDescription(name = "Chat Models", description = "List of chat models (comma separated).")
	public String chatModels;

	/**
	 * Has an effect only on requests that ask for JSON output. The wrapper in
	 * doCreateStreamingChatModel is then applied whatever apiType is, not just for Anthropic.
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "Disable Structured Output (JSON Mode)",
			description = "Many features in Melnevo require the model to produce proper JSON output. "
					+ "The preferred way for this is called 'structured output'. "
					+ "However, some providers (e.g. Amazon Bedrock) host Anthropic models in a way, " +
					"where using structured output leads to an error. To prevent this, enable this feature, " +
					"which then uses direct prompting as a workaround."
	)
	public boolean disableStructuredOutput = false;

	@JsonProperty("embeddingModels")
	@OptionFieldDescription(name = "Embedding Models", description = "List of embedding models (comma separated).")
	public String embeddingModels;

	/**
	 * When false, getClientCertificateFiles is empty and authenticatesWithClientCertificate is
	 * false, so every request needs a user and OIDC, and validate then requires openIdConfigId.
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "Use mTLS",
			description = "Fall back to authenticating with a client certificate for requests that no user triggered, "
					+ "such as merge request reviews, because those have no user whose ID token could be sent. "
					+ "Their token usage is billed to the system account the certificate belongs to. "
					+ "Requests that a user did trigger keep authenticating as that user via OpenID Connect.",
			dependentOptions = {"mtlsCertificatePath", "mtlsPrivateKeyPath"}
	)
	public boolean useMtls;

	/**
	 * Read only while useMtls is true; getClientCertificateFiles turns it into a Path, and the
	 * store re-reads the file through the reloading socket factory.
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "mTLS Certificate Path",
			description = "Path on the Melnevo server to the PEM file holding the client certificate, "
					+ "optionally followed by the intermediate certificates needed to chain it up to the "
					+ "certificate authority. The file is re-read whenever it changes, "
					+ "so certificates can be rotated without a restart."
	)
	public String mtlsCertificatePath;

	@JsonProperty
	@OptionFieldDescription(
			name = "mTLS Private Key Path",
			description = "Path on the Melnevo server to the PEM file holding the unencrypted "
					+ "private key belonging to the client certificate."
	)
	public String mtlsPrivateKeyPath;

	/**
	 * Stored as entered. getApiKey substitutes the placeholder when the field has been cleared to
	 * empty, so the key position is never sent blank.
	 */
	@JsonProperty
	@PasswordOption
	@OptionFieldDescription(
			name = "API Key Placeholder",
			description = "The value sent in the API key position of every request. "
					+ "F7e authenticates via OpenID Connect and mTLS rather than via this key, "
					+ "but the OpenAI API rejects requests that omit it, "
					+ "so a placeholder has to be sent. "
					+ "Change this only if the gateway expects a specific value. "
					+ "It is masked like every other provider's API key, "
					+ "because a gateway that does expect a specific value expects a real credential."
	)
	public String apiKey = PLACEHOLDER_API_KEY;

	/**
	 * Transient, so it stays null after deserialization until setOidcTokenManager runs; while
	 * null, createOidcAuthenticationInterceptor fails with AiModelResolutionException.
	 */
	private transient @Nullable OidcTokenManager oidcTokenManager;
	/**
	 * Transient like the token manager; while null, applyClientCertificate fails with
	 * AiModelResolutionException before looking at any file.
	 */
	private transient @Nullable ClientCertificateStore clientCertificateStore;

	/**
	 * Injection point for the token manager; it is only read when an OIDC-authenticated model is
	 * built, not when this option is validated.
	 */
	@Override
	public void setOidcTokenManager(@Nullable OidcTokenManager tokenManager) {
		this.oidcTokenManager = tokenManager;
	}

	@Override
	public void setClientCertificateStore(ClientCertificateStore clientCertificateStore) {
		this.clientCertificateStore = clientCertificateStore;
	}

	@Override
	public Optional<ClientCertificateFiles> getClientCertificateFiles() {
		// Gives a value only when mTLS is on and both paths are non-empty. applyClientCertificate,
		// validateMtls and the rate-limit key all go through this method.
		if (!useMtls || StringUtils.isEmpty(mtlsCertificatePath) || StringUtils.isEmpty(mtlsPrivateKeyPath)) {
			return Optional.empty();
		}
		try {
			// Path.of throws InvalidPathException for strings the default file system cannot
			// parse; this is reported as empty so validateMtls can return its own message.
			return Optional.of(new ClientCertificateFiles(Path.of(mtlsCertificatePath), Path.of(mtlsPrivateKeyPath)));
		} catch (InvalidPathException e) {
			return Optional.empty();
		}
	}

	@Override
	public List<String> listAvailableChatModels() {
		// Both lists come from free-text comma separated fields and are split by the inherited
		// parseModels.
		return parseModels(chatModels);
	}

	@Override
	public List<String> listAvailableEmbeddingModels() {
		return parseModels(embeddingModels);
	}

	/**
	 * Builds the authenticated HTTP client first, so a missing user, token, OIDC configuration or
	 * certificate fails before any model builder runs. It then builds the model for apiType
	 * against baseUrl with the shared REQUEST_TIMEOUT and may wrap it for emulated JSON output.
	 */
	@Override
	protected StreamingChatModel doCreateStreamingChatModel(
			@NonNull String actualModeName,
			@NonNull ChatModelParameters requestedModelParameters,
			@NonNull ChatModelListener listener
	) throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
		// Create authenticated HTTP client builder
		var httpClientBuilder = createAuthenticatedHttpClientBuilder(requestedModelParameters);
		// A switch expression over the enum must cover every constant, so a new ELlmApiType value
		// needs a branch here, in createEmbeddingModel and in convertTokenUsage.
		StreamingChatModel chatModel = switch (apiType) {
			// withJson is applied to the bare builder before anything else is set, so the JSON
			// response format depends only on hasJsonOutput of this request.
			case OPENAI -> OpenAiEngineProviderOption.withJson(OpenAiStreamingChatModel.builder(),
							requestedModelParameters.hasJsonOutput())
					.modelName(actualModeName)
					.baseUrl(baseUrl)
					.apiKey(getApiKey())
					.listeners(listener)
					.timeout(REQUEST_TIMEOUT)
					.httpClientBuilder(httpClientBuilder)
					.build();
			// Anthropic models get a fixed limit of 32768 output tokens, caching of system
			// messages and tools, and thinking both returned and sent back; the result is wrapped
			// so its errors pass through handleAnthropicExceptions.
			case ANTHROPIC -> {
				AnthropicStreamingChatModel anthropicModel = AnthropicStreamingChatModel.builder()
						.modelName(actualModeName)
						.baseUrl(baseUrl)
						.apiKey(getApiKey())
						.maxTokens(32768)
						.cacheSystemMessages(true)
						.cacheTools(true)
						.listeners(listener)
						.timeout(REQUEST_TIMEOUT)
						.returnThinking(true)
						.sendThinking(true)
						.httpClientBuilder(httpClientBuilder)
						.build();
				yield new ErrorHandlingStreamingChatModel(
						anthropicModel,
						AnthropicEngineProviderOption::handleAnthropicExceptions
				);
			}
			// Same settings as the OpenAI branch, except that the listener is handed over as a
			// List.
			case GEMINI -> GeminiEngineProviderOption.withJson(GoogleAiGeminiStreamingChatModel.builder(),
							requestedModelParameters.hasJsonOutput())
					.modelName(actualModeName)
					.baseUrl(baseUrl)
					.apiKey(getApiKey())
					.listeners(List.of(listener))
					.timeout(REQUEST_TIMEOUT)
					.httpClientBuilder(httpClientBuilder)
					.build();
		};
		// The emulating wrapper goes outside the API-specific model, including the Anthropic
		// error-handling wrapper. Requests without JSON output get the unwrapped model even when
		// the flag is set.
		if (disableStructuredOutput && requestedModelParameters.hasJsonOutput()) {
			return new StructuredOutputEmulatingStreamingChatModel(chatModel);
		} else {
			return chatModel;
		}
	}

	/**
	 * Follows the chat path's authentication but calls createHttpClientBuilder without the request
	 * parameters. Because authentication runs before the switch, an ANTHROPIC provider can throw a
	 * step-up or resolution exception before it reaches ModelNotFoundException.
	 */
	@Override
	public EmbeddingModel createEmbeddingModel(
			@NonNull String actualModelName,
			@NonNull EmbeddingModelParameters requestedModelParameters,
			@NonNull EmbeddingModelListener listener
	) throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
		OkHttpClient.Builder okHttpBuilder = createAuthenticatedOkHttpBuilder(requestedModelParameters);
		var httpClientBuilder = createHttpClientBuilder(okHttpBuilder);
		return switch (apiType) {
			case OPENAI -> OpenAiEmbeddingModel.builder()
					.modelName(actualModelName)
					.baseUrl(baseUrl)
					.apiKey(getApiKey())
					.listeners(List.of(listener))
					.httpClientBuilder(httpClientBuilder)
					.timeout(REQUEST_TIMEOUT)
					.build();
			case GEMINI -> GoogleAiEmbeddingModel.builder()
					.httpClientBuilder(httpClientBuilder)
					.apiKey(getApiKey())
					.timeout(REQUEST_TIMEOUT)
					.modelName(actualModelName)
					.baseUrl(baseUrl)
					.listeners(List.of(listener))
					.build();
			// ModelNotFoundException is unchecked, which is why it can leave this method without
			// appearing in the throws clause.
			case ANTHROPIC -> throw new ModelNotFoundException(
					"Embedding models are not supported with Anthropic API type.");
		};
	}

	/**
	 * Per-user requests are keyed as baseUrl, ":" and the xxhash64 of the user, so each user on a
	 * base URL has a separate bucket. Certificate requests are keyed as baseUrl, ":mtls:" and the
	 * hash of the certificate path. When no files are configured, an empty path string is hashed,
	 * so all such requests on that base URL share one key.
	 */
	@Override
	public RateLimitableResource getRateLimitResource(ModelParametersBase parameters) {
		String user = parameters.getUser();
		// A user-triggered request that FORCE_AI_MTLS_AUTHENTICATION moves onto the certificate is
		// counted in the certificate bucket, the same account its tokens are billed to.
		if (user != null && !authenticatesWithClientCertificate(parameters)) {
			return new RateLimitableResource(baseUrl + ":" + XXHashUtils.xxhash64(user));
		}
		// Requests authenticated via client certificate share one quota, keyed by the location of the
		// certificate rather than its contents.
		String certificatePath = getClientCertificateFiles()
				.map(files -> files.certificatePath().toString())
				.orElse("");
		return new RateLimitableResource(baseUrl + ":mtls:" + XXHashUtils.xxhash64(certificatePath));
	}

	private String getApiKey() {
		return StringUtils.isEmptyOrElse(apiKey, PLACEHOLDER_API_KEY);
	}

	/**
	 * Creates the HTTP client builder for chat models, authenticated either via OIDC or via client certificate.
	 */
	private OkHttpClientBuilder createAuthenticatedHttpClientBuilder(ChatModelParameters requestedModelParameters)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
		OkHttpClient.Builder okHttpBuilder = createAuthenticatedOkHttpBuilder(requestedModelParameters);
		// The chat path passes the parameters on to the inherited createHttpClientBuilder
		// overload; the embedding path uses the one without them.
		return createHttpClientBuilder(okHttpBuilder, requestedModelParameters);
	}

	/**
	 * Creates the authenticated {@link OkHttpClient.Builder}: it always identifies the request via the User-Agent and
	 * authenticates it either via OIDC or via client certificate (see {@link
	 * #authenticatesWithClientCertificate(ModelParametersBase)}). Shared between the chat model and the embedding
	 * model.
	 */
	private OkHttpClient.Builder createAuthenticatedOkHttpBuilder(ModelParametersBase requestedModelParameters)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
		// Each call starts from a fresh builder, so one user's token interceptor or one socket
		// factory is never attached to a model built for another request.
		OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
		// Added first so that it runs before the OIDC interceptor, and it is added in both
		// authentication branches, so every request carries the Melnevo version.
		okHttpBuilder.addInterceptor(
				chain -> chain.proceed(chain.request().newBuilder().header("User-Agent", USER_AGENT).build()));

		// The certificate decision comes first, so with mTLS enabled a request without a user is
		// served by the certificate and never reaches the user check below.
		if (authenticatesWithClientCertificate(requestedModelParameters)) {
			applyClientCertificate(okHttpBuilder);
		} else {
			// Without mTLS, a request with no user cannot be authenticated at all, so it is turned
			// into a step-up request for this provider's OIDC configuration.
			if (requestedModelParameters.getUser() == null) {
				throw new OidcStepUpAuthenticationRequiredException(
						"User context required for LLM authentication. " + "Please authenticate via OpenID Connect.",
						openIdConfigId);
			}
			// A user is present but there is no OIDC configuration to fetch their token from; this
			// is a configuration problem, not a step-up, hence the different exception type.
			if (StringUtils.isEmpty(openIdConfigId)) {
				throw new AiModelResolutionException(
						"This AI provider has no OpenID Connect configuration, so it can only "
								+ "serve requests that no user triggered. Route requests of users to a provider that has one.");
			}
			// Added after the User-Agent interceptor, so it runs second and adds the Authorization
			// and X-Forwarded-For headers to the already stamped request.
			okHttpBuilder.addInterceptor(createOidcAuthenticationInterceptor(requestedModelParameters));
		}
		return okHttpBuilder;
	}

	/**
	 * Whether a request with the given parameters authenticates with the client certificate instead of user-specific
	 * OIDC tokens. The certificate provides the fallback authentication for requests without user context, such as
	 * merge request reviews, where no user ID token is available for {@link
	 * #createOidcAuthenticationInterceptor(ModelParametersBase)}. If enabled, the setting {@link
	 * EFeatureToggle#FORCE_AI_MTLS_AUTHENTICATION} makes all requests authenticate with the client certificate, even
	 * the ones with user context. Those requests bill their tokens to the system account of the certificate, not the
	 * authenticated user.
	 */
	private boolean authenticatesWithClientCertificate(ModelParametersBase requestedModelParameters) {
		// Example: with useMtls true and the toggle off, a request from user "alice" returns false
		// and uses OIDC, while one with a null user returns true. With useMtls false the answer is
		// false whatever the toggle says.
		if (!useMtls) {
			return false;
		}
		return requestedModelParameters.getUser() == null || EFeatureToggle.FORCE_AI_MTLS_AUTHENTICATION.isEnabled();
	}

	/**
	 * Configures the builder to connect with the client certificate. The socket factory re-reads the certificate
	 * files on disk, so rotated certificates take effect without requiring a Melnevo restart.
	 */
	private void applyClientCertificate(OkHttpClient.Builder okHttpBuilder) throws AiModelResolutionException {
		// Checked before the files are read, so a missing injection gives a message that differs
		// from a configuration error.
		if (clientCertificateStore == null) {
			throw new AiModelResolutionException("ClientCertificateStore not set");
		}
		Optional<ClientCertificateFiles> files = getClientCertificateFiles();
		if (files.isEmpty()) {
			throw new AiModelResolutionException("mTLS is enabled but no certificate and key paths are configured");
		}
		try {
			// The loaded certificate supplies only the trust manager. The socket factory comes
			// from createReloadingSocketFactory for the same files, and any
			// ClientCertificateException from either call becomes an AiModelResolutionException.
			ClientCertificate certificate = clientCertificateStore.get(files.get());
			okHttpBuilder.sslSocketFactory(
					clientCertificateStore.createReloadingSocketFactory(files.get()),
					certificate.trustManager()
			);
		} catch (ClientCertificateException e) {
			throw new AiModelResolutionException("Failed to load the client certificate for mTLS", e);
		}
	}

	private @NonNull Interceptor createOidcAuthenticationInterceptor(ModelParametersBase requestedModelParameters)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
		// Perform an initial fetch in order to fail early if there is no token at all
		if (requestedModelParameters.getUser() == null) {
			throw new OidcStepUpAuthenticationRequiredException(
					"User context required for LLM authentication. " + "Please authenticate via OpenID Connect.",
					openIdConfigId);
		}
		// The user and manager checks both come before the first token fetch, so the factory below
		// is never built without a user or manager.
		if (oidcTokenManager == null) {
			throw new AiModelResolutionException("OidcTokenManager not set");
		}

		// Create a token factory, so that the interceptor can refresh the token when it has expired.
		String user = requestedModelParameters.getUser();
		// The nullable, non-final field is copied into a local so the lambda keeps the manager
		// checked above, even if setOidcTokenManager later replaces or clears the field.
		OidcTokenManager nonNullOidcTokenManager = oidcTokenManager;
		// The factory is called once now and again by the interceptor whenever the token has
		// expired, each time for the same user and OIDC configuration captured here.
		IFactory<Optional<JWT>, ServiceCallException> tokenFactory =
				() -> nonNullOidcTokenManager.getValidIdToken(user, openIdConfigId);

		try {
			Optional<JWT> optIdToken = tokenFactory.create();
			// An empty result means the manager holds no valid token for this user, so the request
			// is turned into a step-up before any HTTP client exists.
			if (optIdToken.isEmpty()) {
				throw new OidcStepUpAuthenticationRequiredException(
						"No OIDC access token available for user. Please authenticate via OpenID Connect.",
						openIdConfigId
				);
			}

			// The client address falls back to "unknown" when the parameters carry none, so the
			// X-Forwarded-For header is always present.
			return new F7eAuthenticationInterceptor(
					optIdToken.get(),
					tokenFactory,
					Optional.ofNullable(requestedModelParameters.getUserIpAddress()).orElse("unknown")
			);
		} catch (ServiceCallException e) {
			// A ServiceCallException during this first fetch becomes an
			// AiModelResolutionException; during later refreshes the interceptor turns the same
			// failure into an IOException instead.
			throw new AiModelResolutionException("Failed to get OIDC access token", e);
		}
	}

	@Override
	public TokenUsage convertTokenUsage(ChatResponseMetadata metadata) {
		// The LangChain4j usage is read once up front, but the OpenAI extractor takes the whole
		// metadata rather than this value.
		dev.langchain4j.model.output.TokenUsage langChainUsage = metadata.tokenUsage();

		return switch (apiType) {
			case OPENAI -> OpenAiEngineProviderOption.extractOpenAiTokenUsage(metadata);
			case ANTHROPIC -> AnthropicEngineProviderOption.extractAnthropicTokenUsage(langChainUsage);
			case GEMINI -> GeminiEngineProviderOption.extractGeminiTokenUsage(langChainUsage);
		};
	}

	/**
	 * Returns the first problem found as a message, checking the base URL, then authentication,
	 * then models, then mTLS; null from validateMtls means the configuration passed.
	 */
	@Override
	public String validate(
			IStorageInfo storageInfo,
			InstanceConfiguration instanceConfiguration
	) throws StorageException {
		if (StringUtils.isEmpty(baseUrl)) {
			return "No base URL configured!";
		}
		// One authentication method is enough to pass. With only mTLS configured, requests that a
		// user triggers fail later at model creation unless FORCE_AI_MTLS_AUTHENTICATION is on.
		if (StringUtils.isEmpty(openIdConfigId) && !useMtls) {
			return "Neither an OpenID Connect configuration ID nor mTLS configured!";
		}
		// Fails only when both lists are empty; a provider with only chat models or only embedding
		// models passes.
		if (listAvailableChatModels().isEmpty() && listAvailableEmbeddingModels().isEmpty()) {
			return "No models configured!";
		}
		return validateMtls();
	}

	/**
	 * Runs the cheap checks first (flag, empty paths, path parsing, readability) and leaves the
	 * full load of certificate and key for last.
	 */
	private @Nullable String validateMtls() {
		if (!useMtls) {
			return null;
		}
		if (StringUtils.isEmpty(mtlsCertificatePath)) {
			return "mTLS is enabled but no certificate path is configured!";
		}
		if (StringUtils.isEmpty(mtlsPrivateKeyPath)) {
			return "mTLS is enabled but no private key path is configured!";
		}
		Optional<ClientCertificateFiles> files = getClientCertificateFiles();
		if (files.isEmpty()) {
			return "The mTLS certificate and key paths are not valid file system paths!";
		}
		// Files.isReadable is false for a missing file as well as an unreadable one, which is why
		// the message covers both cases.
		if (!Files.isReadable(files.get().certificatePath())) {
			return "The mTLS certificate " + mtlsCertificatePath + " does not exist or is not readable!";
		}
		if (!Files.isReadable(files.get().privateKeyPath())) {
			return "The mTLS private key " + mtlsPrivateKeyPath + " does not exist or is not readable!";
		}
		try {
			// Load the certificate and key now, so that problems surface here rather than on the first request.
			X509Certificate certificate = ClientCertificateLoader.load(
					files.get().certificatePath(), files.get().privateKeyPath()).certificate();
			// Checks the certificate's validity period against the current time, so an expired
			// certificate or one that is not yet valid is reported here and not when the first
			// request is sent.
			certificate.checkValidity();
		} catch (ClientCertificateException e) {
			return "The mTLS certificate could not be loaded: " + e.getMessage();
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			return "The mTLS certificate is not currently valid: " + e.getMessage();
		}
		return null;
	}

	/**
	 * Interceptor that adds the OIDC token and the forwarded client address to requests, with automatic token
	 * refresh.
	 */
	private static class F7eAuthenticationInterceptor implements Interceptor {
		/**
		 * Replaced by ensureFreshToken when it expires. Each interceptor belongs to one model
		 * built for one user's request, so it only ever holds that user's tokens.
		 */
		private JWT currentToken;
		private final IFactory<Optional<JWT>, ServiceCallException> tokenFactory;
		private final String forwardedFor;

		public F7eAuthenticationInterceptor(
				JWT currentToken,
				IFactory<Optional<JWT>, ServiceCallException> tokenFactory, String forwardedFor
		) {
			this.currentToken = currentToken;
			this.tokenFactory = tokenFactory;
			this.forwardedFor = forwardedFor;
		}

		@Override
		public @NonNull Response intercept(Chain chain) throws IOException {
			// The headers are set with header(), which replaces any existing value of the same
			// name instead of adding a second one.
			Request.Builder requestBuilder = chain.request().newBuilder();

			// Checked on each intercepted request, so a model that is still in use after its token
			// has expired fetches a new token before sending.
			JWT token = ensureFreshToken();
			requestBuilder.header("Authorization", "Bearer " + token.serialize());
			requestBuilder.header("X-Forwarded-For", forwardedFor);

			return chain.proceed(requestBuilder.build());
		}

		private JWT ensureFreshToken() throws IOException {
			// Only an expired token triggers a fetch. An empty result or a ServiceCallException
			// becomes an IOException, which fails the call through OkHttp, and currentToken then
			// keeps the expired token.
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
}
