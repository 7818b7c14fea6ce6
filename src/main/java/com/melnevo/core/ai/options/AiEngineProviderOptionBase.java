/*
 * Defines the shared base for options that configure one AI provider. Subclasses supply model
 * listing, raw chat model creation, token usage conversion and the rate-limit resource. The final
 * createStreamingChatModel calls doCreateStreamingChatModel and adds the JSON schema capability
 * when the parameters ask for JSON output. The protected builder helpers create OkHttp-based
 * client builders with the shared read timeout, and add a rate-limiter interceptor from CDI when
 * the parameters request waiting and retrying. Changing or deleting an option broadcasts an
 * "ai-options-changed" message carrying the concrete class name.
 */
package com.melnevo.core.ai.options;

import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.ERateLimitHandling;
import com.melnevo.core.ai.EmbeddingModelParameters;
import com.melnevo.core.ai.ModelParametersBase;
import com.melnevo.core.ai.pricing.TokenUsage;
import com.melnevo.core.ai.utils.CapabilityAddingStreamingChatModel;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.option.IOption;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.core.utils.XXHashUtils;

import dev.langchain4j.exception.ModelNotFoundException;
import dev.langchain4j.http.client.okhttp.OkHttpClientBuilder;
import dev.langchain4j.model.chat.Capability;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.response.ChatResponseMetadata;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.listener.EmbeddingModelListener;

import jakarta.enterprise.inject.spi.CDI;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base class for options that configure a particular AI provider offered by the Melnevo AI Engine.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public abstract class AiEngineProviderOptionBase implements IOption {

	private static final long serialVersionUID = 1L;

	/**
	 * The constant {@value} is the prefix of the option IDs of all
	 * "AI Engine Provider Configurations".
	 */
	public static final String OPTION_ID_PREFIX = "ai-engine.";

	/**
	 * System property that overrides the request timeout in seconds; it is read only once, when
	 * the class is initialized.
	 */
	private static final String REQUEST_TIMEOUT_SECONDS_PROPERTY = "com.melnevo.ai.request-timeout-seconds";

	/**
	 * This must stay declared above REQUEST_TIMEOUT because static fields are initialized in
	 * textual order; otherwise determineRequestTimeout would return null when the property is
	 * unset.
	 */
	private static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofMinutes(10);

	/** Maximum time to wait for a response from an AI provider. */
	protected static final Duration REQUEST_TIMEOUT = determineRequestTimeout();

	static {
		// Names the OkHttp factory class in langchain4j's client builder lookup, so that HTTP
		// clients it creates match the OkHttpClientBuilder instances built below; this runs before
		// any subclass instance exists.
		System.setProperty("langchain4j.http.clientBuilderFactory", "dev.langchain4j.http.client.okhttp.OkHttpClientBuilderFactory");
	}

	public abstract List<String> listAvailableChatModels();

	/**
	 * Providers without embedding support keep this empty default.
	 */
	public List<String> listAvailableEmbeddingModels() {
		return List.of();
	}

	/**
	 * Instantiates a {@link StreamingChatModel} with the given model name and listener, targeting this provider
	 * configuration.
	 */
	public final StreamingChatModel createStreamingChatModel(@NonNull String modelName,
			@NonNull ChatModelParameters parameters, @NonNull ChatModelListener listener)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
		// Template method: the subclass builds the raw model, and the wrapping below is applied
		// the same way for every provider.
		StreamingChatModel model = doCreateStreamingChatModel(modelName, parameters, listener);

		// The wrapper adds RESPONSE_FORMAT_JSON_SCHEMA to the capabilities the model reports, so
		// JSON schema requests are accepted for it.
		if (parameters.hasJsonOutput()) {
			return new CapabilityAddingStreamingChatModel(model, Set.of(Capability.RESPONSE_FORMAT_JSON_SCHEMA));
		} else {
			return model;
		}
	}

	protected abstract StreamingChatModel doCreateStreamingChatModel(@NonNull String modelName,
			@NonNull ChatModelParameters parameters, @NonNull ChatModelListener listener)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException;

	/**
	 * Instantiates an {@link EmbeddingModel} with the given model name and listener, targeting this provider
	 * configuration.
	 */
	public EmbeddingModel createEmbeddingModel(@NonNull String modelName, @NonNull EmbeddingModelParameters parameters,
			@NonNull EmbeddingModelListener listener)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
		// The default throws the unchecked ModelNotFoundException; providers that support
		// embeddings override this method.
		throw new ModelNotFoundException("Embedding models are not supported by this AI engine provider.");
	}

	/** Extract the token usage from the given metadata. */
	public abstract TokenUsage convertTokenUsage(ChatResponseMetadata metadata);

	protected static TokenUsage convertTokenUsageFallback(dev.langchain4j.model.output.TokenUsage langChainUsage) {
		if (langChainUsage == null) {
			// A null usage counts as zero everywhere. Otherwise null input or output counts become
			// 0, and both cache counts are 0 because the generic langchain4j usage carries none.
			return new TokenUsage(0, 0, 0, 0);
		} else {
			return new TokenUsage(Objects.requireNonNullElse(langChainUsage.inputTokenCount(), 0),
					Objects.requireNonNullElse(langChainUsage.outputTokenCount(), 0), 0, 0);
		}
	}

	@Override
	public void executedActionsAfterModification(IndexLayer indexLayer, String optionId) {
		// Receivers get the simple class name, so they can tell which provider type changed.
		indexLayer.getMessageBroker().sendMessage("ai-options-changed", getClass().getSimpleName());
	}

	@Override
	public void executedActionsBeforeDeletion(IndexLayer indexLayer, String optionId) {
		indexLayer.getMessageBroker().sendMessage("ai-options-changed", getClass().getSimpleName());
	}

	public abstract RateLimitableResource getRateLimitResource(ModelParametersBase parameters);

	protected static RateLimitableResource createApiKeyRateLimitResource(@Nullable String baseUrl, @Nullable String apiKey) {
		// The id is the base URL, ":" and a hash of the key, so options sharing both URL and key
		// share one limiter. For example, a null URL with key "k" gives ":" followed by
		// xxhash64("k").
		return new RateLimitableResource(StringUtils.emptyIfNull(baseUrl) + ":" + XXHashUtils.xxhash64(StringUtils.emptyIfNull(apiKey)));
	}

	private static OkHttpClientBuilder createHttpClientBuilder(OkHttpClient.Builder okHttpBuilder) {
		// Only the read timeout is set here; the connect and write timeouts are left to OkHttp.
		return new OkHttpClientBuilder().readTimeout(REQUEST_TIMEOUT).okHttpClientBuilder(okHttpBuilder);
	}

	protected static OkHttpClientBuilder createHttpClientBuilderWithInterceptor(Interceptor interceptor) {
		return createHttpClientBuilder(new OkHttpClient.Builder().addInterceptor(interceptor));
	}

	protected OkHttpClientBuilder createHttpClientBuilder(ChatModelParameters parameters) {
		return createHttpClientBuilder(new OkHttpClient.Builder(), parameters);
	}

	protected OkHttpClientBuilder createHttpClientBuilderWithInterceptor(Interceptor interceptor, ChatModelParameters parameters) {
		return createHttpClientBuilder(new OkHttpClient.Builder().addInterceptor(interceptor), parameters);
	}

	private OkHttpClientBuilder createHttpClientBuilder(OkHttpClient.Builder okHttpBuilder, ChatModelParameters parameters) {
		// A CDI container must be active on this path. OkHttp runs application interceptors in the
		// order they were added, so an interceptor passed to
		// createHttpClientBuilderWithInterceptor runs before the rate limiter.
		if (parameters.getRateLimitHandling() == ERateLimitHandling.WAIT_AND_RETRY) {
			AiRateLimiterRegistry rateLimiterRegistry = CDI.current().select(AiRateLimiterRegistry.class).get();
			okHttpBuilder.addInterceptor(rateLimiterRegistry.getRateLimiter(getRateLimitResource(parameters)));
		}
		return createHttpClientBuilder(okHttpBuilder);
	}

	private static Duration determineRequestTimeout() {
		// Long.getLong yields null when the property is missing or not a number. Zero or negative
		// values also fall back to ten minutes; "30" gives 30 seconds.
		Long overrideSeconds = Long.getLong(REQUEST_TIMEOUT_SECONDS_PROPERTY);
		if (overrideSeconds != null && overrideSeconds > 0) {
			return Duration.ofSeconds(overrideSeconds);
		}
		return DEFAULT_REQUEST_TIMEOUT;
	}

	/**
	 * Model lists may be separated by commas or semicolons.
	 */
	private static final Pattern MODEL_SPLIT_PATTERN = Pattern.compile("[,;]");

	protected static List<String> parseModels(String models) {
		if (StringUtils.isEmpty(models)) {
			return List.of();
		}
		// Pieces are trimmed and empty ones dropped, so "a, b;;c " yields [a, b, c].
		return MODEL_SPLIT_PATTERN
				.splitAsStream(models).map(String::trim).filter(m -> !m.isEmpty()).toList();
	}
}
