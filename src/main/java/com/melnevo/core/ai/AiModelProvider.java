/*
 * Creates AI models for requests by combining two kinds of server options: the AI engine provider
 * configurations and the model routing. Providers and their model lists are cached for at most a
 * minute. The cache is also dropped when an "ai-options-changed" message arrives. The routing is
 * read again on every call and returns candidate names; only names found in the cached model lists
 * count. Each candidate is tried in order, and the first model that can be created is wrapped in a
 * session. Listeners on that model write every request to an AI log and add its token usage both
 * to the session's accumulator and to the DetailedAiUsageIndex.
 */
package com.melnevo.core.ai;

import com.melnevo.core.ai.options.AiEngineProviderOptionBase;
import com.melnevo.core.ai.options.AiModelRoutingOption;
import com.melnevo.core.ai.pricing.TokenUsage;
import com.melnevo.core.ai.routing.AiModelRouting;
import com.melnevo.core.ai.usage.AiUsageCriteria;
import com.melnevo.core.ai.usage.DetailedAiUsageIndex;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.authenticate.openid.OidcTokenManager;
import com.melnevo.core.cdi.MelnevoInfrastructureProducer;
import com.melnevo.core.log.LogCount;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.ai.DetailedAiLog;
import com.melnevo.core.log.ai.GlobalAiLogIndex;
import com.melnevo.core.log.ai.ProjectAiLogIndex;
import com.melnevo.core.log.ai.ShortAiLog;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelErrorContext;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.listener.ChatModelResponseContext;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.listener.EmbeddingModelListener;
import dev.langchain4j.model.embedding.listener.EmbeddingModelResponseContext;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The {@link IAiModelProvider} of the server: reads the configured AI engine providers and the model routing from the
 * server options, creates the selected models and records their usage in the {@link DetailedAiUsageIndex}.
 * <p>
 * The fully qualified name of a model is the id of its provider configuration without the common prefix
 * {@value AiEngineProviderOptionBase#OPTION_ID_PREFIX}, a slash and the model name, e.g.
 * {@code anthropic/production/claude-sonnet}.
 */
@ApplicationScoped
public class AiModelProvider implements IAiModelProvider {

	private static final Logger LOGGER = LogManager.getLogger();

	/** How long the model lists of the providers are reused (listing may ask the provider's API). */
	private static final long MODEL_LIST_CACHE_MILLIS = 60_000;

	/** Token usage has no price information; costs are recorded as 0. */
	private static final double UNKNOWN_COST = 0;

	/**
	 * produceIndexLayer may return null; getIndexLayer turns that into a StorageException, which
	 * every storage access in this class goes through.
	 */
	@Inject
	private MelnevoInfrastructureProducer infrastructure;

	/** Cached providers with their model lists. */
	private volatile @Nullable CachedProviders cachedProviders;

	/** Whether a change of the provider or routing options ("ai-options-changed") drops the cached providers. */
	private volatile boolean listensToOptionChanges;

	@Override
	public boolean hasAnyRoutedModel() {
		// Any failure, such as storage not yet available or a broken option, is logged and
		// reported as false, so callers see no AI rather than an exception.
		try {
			// Fetched once, so the predicate checks both lists of the same snapshot.
			CachedProviders providers = getProviders();
			// A name counts if it appears in either the chat or the embedding list.
			return getRouting().hasAnyAvailableModel(
					name -> providers.chatModels().contains(name) || providers.embeddingModels().contains(name));
		} catch (StorageException | RuntimeException e) {
			LOGGER.warn("Could not determine the AI model routing: {}", e.getMessage(), e);
			return false;
		}
	}

	@Override
	public boolean canRouteChatModel(EAiTask task) {
		try {
			// Only chat models are offered to the routing here, so a task routed solely to
			// embedding models yields false.
			return getRouting().canRouteTask(task, getProviders().chatModels()::contains);
		} catch (StorageException | RuntimeException e) {
			LOGGER.warn("Could not determine the AI model routing: {}", e.getMessage(), e);
			return false;
		}
	}

	@Override
	public boolean hasChatModel(ChatModelParameters parameters) {
		try {
			// Uses the same selection as getStreamingChatModel but creates nothing, so true means
			// at least one candidate exists and creating it can still fail later.
			return !selectModels(parameters, getProviders().chatModels()::contains).isEmpty();
		} catch (StorageException | AiModelResolutionException | RuntimeException e) {
			LOGGER.warn("Could not determine the AI model routing: {}", e.getMessage(), e);
			return false;
		}
	}

	@Override
	public boolean hasEmbeddingModel(EmbeddingModelParameters parameters) {
		try {
			return !selectModels(parameters, getProviders().embeddingModels()::contains).isEmpty();
		} catch (StorageException | AiModelResolutionException | RuntimeException e) {
			LOGGER.warn("Could not determine the AI model routing: {}", e.getMessage(), e);
			return false;
		}
	}

	@Override
	public Optional<IAiModelSession<StreamingChatModel>> getStreamingChatModel(ChatModelParameters parameters)
			throws AiModelResolutionException {
		CachedProviders providers = getProvidersOrFail();
		// The routing returns only names accepted by the predicate, i.e. models the cached
		// providers currently list; they are tried in the returned order.
		List<String> models = selectModels(parameters, providers.chatModels()::contains);
		AiModelResolutionException lastError = null;
		for (String qualifiedName : models) {
			ResolvedModel resolved = providers.resolve(qualifiedName);
			// resolve gives null when no cached provider name followed by a slash is a prefix;
			// such a name is skipped without counting as an error.
			if (resolved == null) {
				continue;
			}
			try {
				// Must run before creating the model so providers implementing
				// IOidcAuthenticationAware already hold a token manager.
				prepareProvider(resolved.provider());
				// One accumulator is shared by the listener and the session, so the session's
				// totals grow with each request made through the returned model.
				UsageAccumulator usage = new UsageAccumulator();
				StreamingChatModel model = resolved.provider().createStreamingChatModel(resolved.modelName(),
						parameters,
						new UsageRecordingChatListener(resolved.provider(), qualifiedName, parameters, usage));
				return Optional.of(new AiModelSession<>(model, qualifiedName, usage));
			} catch (OidcStepUpAuthenticationRequiredException e) {
				throw e;
			} catch (AiModelResolutionException e) {
				lastError = e;
			} catch (RuntimeException e) {
				lastError = new AiModelResolutionException("Could not create chat model " + qualifiedName, e);
			}
			// Logged for each failed candidate before the loop tries the next one.
			LOGGER.warn("Could not create AI chat model {}: {}", qualifiedName, lastError.getMessage(), lastError);
		}
		// Throws only if no candidate succeeded and at least one failed. For example, with
		// candidates [a/x, b/y], if a/x throws and b/y succeeds, a session for b/y is returned and
		// only a warning remains for a/x.
		if (lastError != null) {
			throw lastError;
		}
		// Reached when there were no candidates or none could be resolved to a provider.
		return Optional.empty();
	}

	@Override
	public Optional<IAiModelSession<EmbeddingModel>> getEmbeddingModel(EmbeddingModelParameters parameters)
			throws AiModelResolutionException {
		CachedProviders providers = getProvidersOrFail();
		List<String> models = selectModels(parameters, providers.embeddingModels()::contains);
		AiModelResolutionException lastError = null;
		for (String qualifiedName : models) {
			ResolvedModel resolved = providers.resolve(qualifiedName);
			if (resolved == null) {
				continue;
			}
			try {
				prepareProvider(resolved.provider());
				UsageAccumulator usage = new UsageAccumulator();
				EmbeddingModel model = resolved.provider().createEmbeddingModel(resolved.modelName(), parameters,
						new UsageRecordingEmbeddingListener(qualifiedName, parameters, usage));
				return Optional.of(new AiModelSession<>(model, qualifiedName, usage));
			} catch (OidcStepUpAuthenticationRequiredException e) {
				throw e;
			} catch (AiModelResolutionException e) {
				lastError = e;
			} catch (RuntimeException e) {
				lastError = new AiModelResolutionException("Could not create embedding model " + qualifiedName, e);
			}
			LOGGER.warn("Could not create AI embedding model {}: {}", qualifiedName, lastError.getMessage(),
					lastError);
		}
		if (lastError != null) {
			throw lastError;
		}
		return Optional.empty();
	}

	@Override
	public AiModelNames listModelNames(IStorageInfo storageInfo) throws StorageException {
		// Bypasses the cache and reads through the given storage info, so each call asks every
		// provider for its models again.
		CachedProviders providers = loadProviders(
				storageInfo.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class));
		return new AiModelNames(new ArrayList<>(providers.chatModels()), new ArrayList<>(providers.embeddingModels()));
	}

	/** Hands the OIDC token manager to providers authenticating with the users' tokens. */
	private void prepareProvider(AiEngineProviderOptionBase provider) throws AiModelResolutionException {
		if (provider instanceof IOidcAuthenticationAware oidcAware) {
			try {
				// A new token manager over the global storage system is set on every model
				// creation.
				oidcAware.setOidcTokenManager(new OidcTokenManager(openGlobalStorageSystem()));
			} catch (StorageException e) {
				throw new AiModelResolutionException("Could not open the storage for OpenID Connect tokens", e);
			}
		}
	}

	private List<String> selectModels(ModelParametersBase parameters, Predicate<String> isAvailable)
			throws AiModelResolutionException {
		try {
			// A StorageException here means the routing option could not be read; it is wrapped so
			// that callers see a single exception type.
			return getRouting().evaluate(parameters, isAvailable);
		} catch (StorageException e) {
			throw new AiModelResolutionException("Could not read the AI model routing", e);
		}
	}

	private AiModelRouting getRouting() throws StorageException {
		ServerOptionIndex optionIndex = getIndexLayer().openGlobalIndex(ServerOptionIndex.class);
		// Unlike the providers, the routing is not cached; a changed routing takes effect on the
		// next call.
		return ServerOptionRegistry.getInstance()
				.getServerOption(AiModelRoutingOption.OPTION_ID, AiModelRoutingOption.class, optionIndex)
				.getRouting();
	}

	private CachedProviders getProvidersOrFail() throws AiModelResolutionException {
		try {
			return getProviders();
		} catch (StorageException e) {
			throw new AiModelResolutionException("Could not read the AI engine provider configurations", e);
		}
	}

	private CachedProviders getProviders() throws StorageException {
		// Double-checked on the volatile flag so the listener is registered once. If getIndexLayer
		// throws, the flag stays false and the next call tries again.
		if (!listensToOptionChanges) {
			synchronized (this) {
				if (!listensToOptionChanges) {
					getIndexLayer().getMessageBroker().registerListener("ai-options-changed",
							message -> cachedProviders = null);
					listensToOptionChanges = true;
				}
			}
		}
		CachedProviders providers = cachedProviders;
		// Reloads when the cache is missing or older than MODEL_LIST_CACHE_MILLIS. Loaded at t=0,
		// a call at t=60001 ms reloads, while one at t=60000 ms still reuses the cache.
		if (providers == null || System.currentTimeMillis() - providers.loadTime() > MODEL_LIST_CACHE_MILLIS) {
			providers = loadProviders(getIndexLayer().openGlobalIndex(ServerOptionIndex.class));
			cachedProviders = providers;
		}
		return providers;
	}

	/** Reads all AI engine provider configurations and their models. */
	private static CachedProviders loadProviders(ServerOptionIndex optionIndex) throws StorageException {
		// A LinkedHashMap keeps the providers, and so the model lists, in the order the registry
		// returns the options.
		Map<String, AiEngineProviderOptionBase> providers = new LinkedHashMap<>();
		List<String> chatModels = new ArrayList<>();
		List<String> embeddingModels = new ArrayList<>();
		Map<String, IOption> options = ServerOptionRegistry.getInstance()
				.getOptions(ServerOptionRegistry.SERVER_CATEGORY, optionIndex);
		for (Map.Entry<String, IOption> entry : options.entrySet()) {
			// Only provider options whose id contains a slash are taken; all other server options
			// are ignored.
			if (!(entry.getValue() instanceof AiEngineProviderOptionBase provider)
					|| !entry.getKey().contains("/")) {
				continue;
			}
			// The provider name is the option id without the common prefix, and it becomes the
			// first part of each qualified model name.
			String providerName = StringUtils.stripPrefix(entry.getKey(), AiEngineProviderOptionBase.OPTION_ID_PREFIX);
			// Registered before listing, so resolve still finds a provider whose listing throws;
			// its models are simply absent from the lists and the routing will not offer them.
			providers.put(providerName, provider);
			try {
				provider.listAvailableChatModels().forEach(model -> chatModels.add(providerName + "/" + model));
				// If only this call throws, the chat models already added stay listed.
				provider.listAvailableEmbeddingModels()
						.forEach(model -> embeddingModels.add(providerName + "/" + model));
			} catch (RuntimeException e) {
				LOGGER.warn("Could not list the models of AI engine provider {}: {}", providerName, e.getMessage(),
						e);
			}
		}
		// The lists are stored as immutable copies, stamped with the load time that getProviders
		// compares against.
		return new CachedProviders(providers, List.copyOf(chatModels), List.copyOf(embeddingModels),
				System.currentTimeMillis());
	}

	private IndexLayer getIndexLayer() throws StorageException {
		IndexLayer indexLayer = infrastructure.produceIndexLayer();
		if (indexLayer == null) {
			throw new StorageException("The storage is not yet available");
		}
		return indexLayer;
	}

	private GlobalStorageSystem openGlobalStorageSystem() throws StorageException {
		return getIndexLayer().openGlobalStorageSystem();
	}

	/** Records the usage of a request. */
	private void recordUsage(String qualifiedName, ModelParametersBase parameters, TokenUsage tokenUsage,
			UsageAccumulator accumulator) {
		// The accumulator is updated before the index write, so session totals include the usage
		// even when writing to storage fails.
		accumulator.add(tokenUsage, UNKNOWN_COST);
		try {
			AiUsageCriteria criteria = new AiUsageCriteria(parameters.getUser(), parameters.getProject(),
					qualifiedName, parameters.getTask(), parameters.getTaskDetails());
			// The cost is always recorded as UNKNOWN_COST.
			getIndexLayer().openGlobalIndex(DetailedAiUsageIndex.class).recordUsage(criteria, tokenUsage, UNKNOWN_COST,
					Instant.now());
		} catch (StorageException | RuntimeException e) {
			LOGGER.warn("Could not record the usage of AI model {}: {}", qualifiedName, e.getMessage(), e);
		}
	}

	/**
	 * Writes a request to a model with its answer or error to the AI log of the request's project, or to the global AI
	 * log for requests made for no project.
	 */
	private void writeAiLog(String qualifiedName, ModelParametersBase parameters, @Nullable ChatRequest request,
			@Nullable ChatResponse response, @Nullable Throwable error) {
		List<LoggingEventTransport> events = new ArrayList<>();
		// The first event names the model and the parameters, followed by one event per request
		// message, then the answer or the error.
		events.add(LoggingEventTransport.of("Model " + qualifiedName + ", " + parameters, ELogLevel.INFO));
		if (request != null) {
			request.messages()
					.forEach(message -> events.add(LoggingEventTransport.of(message.toString(), ELogLevel.INFO)));
		}
		if (response != null) {
			events.add(LoggingEventTransport.of(String.valueOf(response.aiMessage()), ELogLevel.INFO));
		}
		if (error != null) {
			events.add(LoggingEventTransport.of(error.toString(), ELogLevel.ERROR));
		}
		LogEntryIdentifier id = LogEntryIdentifier.freshWithTimestamp(System.currentTimeMillis());
		// There is at most one error event. For a request with two messages that failed, there are
		// 4 events, so the log counts 3 and 1.
		int errors = error == null ? 0 : 1;
		String project = parameters.getProject();
		try {
			// A null project selects the global AI log; otherwise the project's non-historized AI
			// log index is used.
			LogIndexBase<ShortAiLog, DetailedAiLog> index = project == null
					? getIndexLayer().openGlobalIndex(GlobalAiLogIndex.class)
					: getIndexLayer().openNonHistorizedProjectIndex(ProjectAiLogIndex.class, project);
			index.insertLog(new ShortAiLog(id, new LogCount(0, events.size() - errors, 0, errors, 0),
					project == null ? null : new PublicProjectId(project)), new DetailedAiLog(id, events));
		} catch (StorageException | RuntimeException e) {
			LOGGER.warn("Could not write the AI log of model {}: {}", qualifiedName, e.getMessage(), e);
		}
	}

	/** The providers by name (option id without prefix) and the fully qualified names of their models. */
	private record CachedProviders(Map<String, AiEngineProviderOptionBase> providers, List<String> chatModels,
			List<String> embeddingModels, long loadTime) {

		/** Returns the provider and model of the fully qualified name (longest matching provider name). */
		@Nullable
		ResolvedModel resolve(String qualifiedName) {
			// Picks the longest matching provider name. With providers "openai" and "openai/eu",
			// the name "openai/eu/gpt" matches both prefixes; "openai/eu" wins, giving model
			// "gpt".
			ResolvedModel best = null;
			for (Map.Entry<String, AiEngineProviderOptionBase> entry : providers.entrySet()) {
				String prefix = entry.getKey() + "/";
				if (qualifiedName.startsWith(prefix)
						&& (best == null || prefix.length() > best.providerName().length() + 1)) {
					best = new ResolvedModel(entry.getKey(), entry.getValue(),
							qualifiedName.substring(prefix.length()));
				}
			}
			return best;
		}
	}

	/** A model of a provider. */
	private record ResolvedModel(String providerName, AiEngineProviderOptionBase provider, String modelName) {
	}

	/** Sums up the usage of the requests of a session. */
	private static final class UsageAccumulator {

		/**
		 * Starts at zero and is only changed through the synchronized add, so listener callbacks
		 * and session reads on other threads see consistent sums.
		 */
		private TokenUsage tokenUsage = TokenUsage.ZERO;
		private double cost;

		private synchronized void add(TokenUsage usage, double additionalCost) {
			tokenUsage = tokenUsage.add(usage);
			cost += additionalCost;
		}

		private synchronized TokenUsage getTokenUsage() {
			return tokenUsage;
		}

		private synchronized double getCost() {
			return cost;
		}
	}

	/** A selected model. */
	private static final class AiModelSession<T> implements IAiModelSession<T> {

		private final T model;
		private final String modelName;
		private final UsageAccumulator usage;
		/**
		 * A random id is created once per session, so all requests through one session share it.
		 */
		private final String interactionId = UUID.randomUUID().toString();

		private AiModelSession(T model, String modelName, UsageAccumulator usage) {
			this.model = model;
			this.modelName = modelName;
			this.usage = usage;
		}

		@Override
		public T getModel() {
			return model;
		}

		@Override
		public String getModelName() {
			return modelName;
		}

		@Override
		public String getInteractionId() {
			return interactionId;
		}

		@Override
		public TokenUsage getTokenUsage() {
			return usage.getTokenUsage();
		}

		@Override
		public double getCost() {
			return usage.getCost();
		}
	}

	/** Records the token usage of chat responses. */
	private final class UsageRecordingChatListener implements ChatModelListener {

		private final AiEngineProviderOptionBase provider;
		private final String qualifiedName;
		private final ModelParametersBase parameters;
		private final UsageAccumulator accumulator;

		private UsageRecordingChatListener(AiEngineProviderOptionBase provider, String qualifiedName,
				ModelParametersBase parameters, UsageAccumulator accumulator) {
			this.provider = provider;
			this.qualifiedName = qualifiedName;
			this.parameters = parameters;
			this.accumulator = accumulator;
		}

		@Override
		public void onResponse(ChatModelResponseContext responseContext) {
			// The log is written for every response, even one without metadata.
			writeAiLog(qualifiedName, parameters, responseContext.chatRequest(), responseContext.chatResponse(), null);
			// Without metadata there is nothing to convert, so usage is recorded only when
			// metadata is present.
			if (responseContext.chatResponse() == null || responseContext.chatResponse().metadata() == null) {
				return;
			}
			recordUsage(qualifiedName, parameters,
					provider.convertTokenUsage(responseContext.chatResponse().metadata()), accumulator);
		}

		@Override
		public void onError(ChatModelErrorContext errorContext) {
			// Failed requests are logged with their error, but no usage is recorded for them.
			writeAiLog(qualifiedName, parameters, errorContext.chatRequest(), null, errorContext.error());
		}
	}

	/** Records the token usage of embedding responses. */
	private final class UsageRecordingEmbeddingListener implements EmbeddingModelListener {

		private final String qualifiedName;
		private final ModelParametersBase parameters;
		private final UsageAccumulator accumulator;

		private UsageRecordingEmbeddingListener(String qualifiedName, ModelParametersBase parameters,
				UsageAccumulator accumulator) {
			this.qualifiedName = qualifiedName;
			this.parameters = parameters;
			this.accumulator = accumulator;
		}

		@Override
		public void onResponse(EmbeddingModelResponseContext responseContext) {
			// Responses without token usage are neither recorded nor logged; this listener writes
			// no AI log at all.
			if (responseContext.response() == null || responseContext.response().tokenUsage() == null) {
				return;
			}
			dev.langchain4j.model.output.TokenUsage usage = responseContext.response().tokenUsage();
			// Missing input or output counts become 0, and the remaining two TokenUsage fields are
			// always 0 for embeddings.
			recordUsage(qualifiedName, parameters,
					new TokenUsage(Objects.requireNonNullElse(usage.inputTokenCount(), 0),
							Objects.requireNonNullElse(usage.outputTokenCount(), 0), 0, 0),
					accumulator);
		}
	}
}
