package com.melnevo.core.ai;

import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.embedding.EmbeddingModel;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides the AI models that the model routing of the server selects for requests (see
 * {@link com.melnevo.core.ai.options.AiModelRoutingOption}), from the configured AI engine providers. Models are
 * identified by their fully qualified name {@code <provider configuration>/<model>}. The usage of the models is
 * recorded.
 */
public interface IAiModelProvider {

	/** Whether the routing can select any available model at all (i.e. whether AI features may be offered). */
	boolean hasAnyRoutedModel();

	/**
	 * Whether the routing can select an available chat model for the task for some request (rules depending on the
	 * request context, e.g. the user, are assumed to match).
	 */
	boolean canRouteChatModel(EAiTask task);

	/** Whether the routing selects an available chat model for the request. */
	boolean hasChatModel(ChatModelParameters parameters);

	/** Whether the routing selects an available embedding model for the request. */
	boolean hasEmbeddingModel(EmbeddingModelParameters parameters);

	/**
	 * Returns the streaming chat model that the routing selects for the request, or empty if it selects none.
	 *
	 * @throws AiModelResolutionException
	 *             if a selected model cannot be created.
	 */
	Optional<IAiModelSession<StreamingChatModel>> getStreamingChatModel(ChatModelParameters parameters)
			throws AiModelResolutionException;

	/**
	 * Returns the embedding model that the routing selects for the request, or empty if it selects none.
	 *
	 * @throws AiModelResolutionException
	 *             if a selected model cannot be created.
	 */
	Optional<IAiModelSession<EmbeddingModel>> getEmbeddingModel(EmbeddingModelParameters parameters)
			throws AiModelResolutionException;

	/** Returns the fully qualified names of the chat and embedding models of all configured providers. */
	AiModelNames listModelNames(IStorageInfo storageInfo) throws StorageException;

	/** The fully qualified names of the available chat and embedding models. */
	record AiModelNames(List<String> chatModelNames, List<String> embeddingModelNames) {
	}
}
