package com.melnevo.service.ai.embedding_cache;

import com.melnevo.core.ai.Aggregator;
import com.melnevo.core.ai.EmbeddingModelInputSplitter;
import com.melnevo.core.ai.EmbeddingModelInputSplitter.BatchEmbeddingRequest;
import com.melnevo.core.ai.EmbeddingModelInputSplitter.BatchEmbeddingRequestContext;
import com.melnevo.core.ai.EmbeddingModelInputSplitter.BatchEmbeddingResult;
import com.melnevo.core.ai.EmbeddingModelInputSplitter.Document;
import com.melnevo.core.ai.EmbeddingModelInputSplitter.DocumentChunk;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.ai.embedding_cache.EmbeddingCacheIndex;
import com.melnevo.service.ai.IProgressListener;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * Computes embeddings with Melnevo-side hash-based caching and adaptive input splitting.
 *
 * <p>For each input text (typically a fully rendered embedding prompt), its xxHash is computed locally. Cache hits are
 * served from {@link EmbeddingCacheIndex}; the remaining inputs are split into batches sized to the model's context
 * window (via {@link EmbeddingModelInputSplitter}) and sent to the embedding model, regardless of whether the client
 * passed a single input or a batch. If a request still exceeds the model's context length, the input chunk size for the
 * remaining documents is halved until the request succeeds per document (with a floor of {@code 128} characters).
 */
public class SplittingEmbedderWithCaching {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String EMPTY_INPUT_PLACEHOLDER = "empty";
	/** Token budget per embedding request batch. */
	private static final int MAX_TOTAL_TOKENS_PER_BATCH = 131072;
	/** Token budget per single input chunk. */
	private static final int MAX_TOKENS_PER_INPUT_CHUNK = 8192;
	/** Lower bound for adaptively reduced chunk sizes. */
	private static final int MIN_TOKENS_PER_INPUT_CHUNK = 128;
	/** Max number of documents per embedding request. */
	private static final int MAX_EMBEDDING_BATCH_SIZE = 100;

	private static final Pattern CONTEXT_LENGTH_ERROR_PATTERN = Pattern.compile(
			"(?i)(context length|context window|maximum context|input length exceeds|exceeds the context|too many tokens|input is too long)");

	private static final Aggregator<float[]> AGGREGATOR = Aggregator.FLOAT_MEAN_POOLING;

	private final EmbeddingCacheIndex cacheIndex;

	public SplittingEmbedderWithCaching(EmbeddingCacheIndex cacheIndex) {
		this.cacheIndex = cacheIndex;
	}

	/**
	 * Computes an embedding for every input text, reporting progress while embedding the cache misses.
	 *
	 * @param model          the embedding model to use for concrete embedding computation.
	 * @param texts          the fully rendered embedding input texts (prefix already applied).
	 * @param progressListener receives {@code (processedInputs, totalInputs)} updates roughly once per embedding batch
	 *                       sent to the model. Cache-only-hit runs produce no progress callbacks.
	 * @return the computed embeddings by input text together with cache statistics; inputs for which no embedding could
	 * be computed (e.g. context still exceeded at the minimum chunk size) are omitted from the map.
	 * @throws StorageException     if reading from or writing to the embedding cache fails.
	 * @throws InterruptedException if the cache operation is interrupted.
	 */
	public EmbeddingComputationResult computeEmbeddings(
			EmbeddingModel model,
			List<String> texts,
			IProgressListener progressListener
	) throws StorageException, InterruptedException {
		String modelName = resolveCacheNamespace(model);
		PreparedInputs inputs = prepareInputs(texts);
		// The lookup result is changed later: collectHashesToEmbedWithInvalidation writes null
		// entries into it, and buildResultWithStats reads it back.
		Map<String, float @Nullable []> cached = cacheIndex.getEmbeddings(modelName, inputs.distinctHashes());

		List<String> missingInputHashes = collectHashesToEmbedWithInvalidation(model, cached, inputs.distinctHashes());
		Map<String, float[]> freshlyEmbeddedInputs = embedMissing(model, missingInputHashes, inputs.hashToContent(),
				progressListener);

		// Only freshly computed embeddings are stored. Failed documents are absent from this map
		// and stay uncached, so they are tried again on the next call.
		cacheIndex.putEmbeddings(modelName, freshlyEmbeddedInputs);
		// The original texts, not the placeholder-substituted ones, are the result keys, so an
		// empty input is keyed by the empty string.
		return buildResultWithStats(texts, inputs.contentHashes(), cached, freshlyEmbeddedInputs);
	}

	/**
	 * Maps the input texts to their content hashes and hash-to-content lookup, deduplicated so identical inputs are
	 * embedded only once.
	 */
	private static PreparedInputs prepareInputs(List<String> texts) {
		List<String> contents = texts.stream().map(SplittingEmbedderWithCaching::replaceEmpty).toList();
		List<String> contentHashes = contents.stream().map(SplittingEmbedderWithCaching::hashContent).toList();
		// Distinct hashes mean duplicate inputs are looked up and embedded only once. The result
		// still reports one hit or miss per original text.
		Set<String> distinctHashes = Set.copyOf(contentHashes);

		// Equal hashes map to equal content after deduplication, so the collapsed key is harmless
		// for identical texts.
		Map<String, String> hashToContentMap = CollectionUtils.zipAsMap(contentHashes, contents);
		return new PreparedInputs(contentHashes, distinctHashes, hashToContentMap);
	}

	private static List<String> collectHashesToEmbedWithInvalidation(
			EmbeddingModel model,
			Map<String, float @Nullable []> cachedEmbeddings,
			Set<String> distinctHashes
	) {
		int expectedDimension = resolveExpectedDimension(model, cachedEmbeddings);

		List<String> missingHashes = new ArrayList<>();
		for (String hash : distinctHashes) {
			float[] cachedEmbedding = cachedEmbeddings.get(hash);
			// A cached vector whose length differs from the model's dimension counts as a miss and
			// is re-embedded. When expectedDimension is 0 (nothing cached, or the dimension query
			// failed), any non-null cached vector is accepted.
			if (cachedEmbedding == null || (expectedDimension > 0 && cachedEmbedding.length != expectedDimension)) {
				// Writing null back into the cache-lookup map makes buildResultWithStats count
				// this input as a miss and take the fresh embedding instead of the stale one. This
				// relies on the map returned by getEmbeddings accepting puts and null values.
				cachedEmbeddings.put(hash, null);
				missingHashes.add(hash);
			}
		}

		return missingHashes;
	}

	private static EmbeddingComputationResult buildResultWithStats(
			List<String> texts,
			List<String> contentHashes,
			Map<String, float @Nullable []> cached,
			Map<String, float[]> freshlyEmbedded
	) {
		int cacheHits = 0;
		int cacheMisses = 0;
		int failedEmbeddings = 0;
		Map<String, float[]> embeddingsByText = HashMap.newHashMap(texts.size());

		for (int i = 0; i < texts.size(); i++) {
			String hash = contentHashes.get(i);
			float[] cachedEmbedding = cached.get(hash);
			// Hits and misses are counted per input text, duplicates included. For example, three
			// identical uncached texts give 3 misses but only one model request.
			if (cachedEmbedding != null) {
				cacheHits++;
				embeddingsByText.put(texts.get(i), cachedEmbedding);
			} else {
				cacheMisses++;
				float[] freshEmbedding = freshlyEmbedded.get(hash);
				if (freshEmbedding != null) {
					embeddingsByText.put(texts.get(i), freshEmbedding);
				} else {
					failedEmbeddings++;
				}
			}
		}

		return new EmbeddingComputationResult(embeddingsByText, cacheHits, cacheMisses, failedEmbeddings);
	}

	private static Map<String, float[]> embedMissing(
			EmbeddingModel model,
			List<String> missingHashes,
			Map<String, String> hashToContent,
			IProgressListener progressListener
	) throws StorageException, InterruptedException {

		if (missingHashes.isEmpty()) {
			return Map.of();
		}

		List<Document> documents = new ArrayList<>(missingHashes.size());
		// Document ids are positions in missingHashes, so they are unique within this call and can
		// be mapped back to cache keys.
		Map<Integer, String> documentIdToHash = HashMap.newHashMap(missingHashes.size());
		for (int i = 0; i < missingHashes.size(); i++) {
			String hash = missingHashes.get(i);
			documents.add(new Document(i, hashToContent.get(hash)));
			documentIdToHash.put(i, hash);
		}

		Map<Integer, float[]> embeddingsByDocumentId = embedDocumentsAdaptively(model, documents, progressListener);

		Map<String, float[]> result = HashMap.newHashMap(embeddingsByDocumentId.size());
		for (Map.Entry<Integer, float[]> entry : embeddingsByDocumentId.entrySet()) {
			result.put(documentIdToHash.get(entry.getKey()), entry.getValue());
		}
		return result;
	}

	/**
	 * Embeds the documents, halving the chunk size on every context-length error until all documents have been embedded
	 * or the minimum chunk size is reached. Embeddings from successful requests are kept across passes.
	 */
	private static Map<Integer, float[]> embedDocumentsAdaptively(
			EmbeddingModel model,
			List<Document> documents,
			IProgressListener progressListener
	) throws StorageException, InterruptedException {

		// toMap would throw on duplicate ids; ids come from list positions in embedMissing, so
		// they are unique.
		Map<Integer, Document> documentsById = documents.stream().collect(Collectors.toMap(Document::id, Function.identity()));
		Map<Integer, float[]> embeddingsByDocumentId = HashMap.newHashMap(documents.size());
		int chunkSize = MAX_TOKENS_PER_INPUT_CHUNK;
		int finishedInEarlierPasses = 0;

		List<Document> pending = documents;
		while (!pending.isEmpty()) {
			// A fresh splitter per pass, because the chunk size is fixed at construction. Its
			// request context only covers the documents still pending.
			EmbeddingModelInputSplitter<float[]> splitter = new EmbeddingModelInputSplitter<>(chunkSize, MAX_TOTAL_TOKENS_PER_BATCH,
					MAX_EMBEDDING_BATCH_SIZE, AGGREGATOR);
			BatchEmbeddingRequestContext requestContext = splitter.splitIntoRequests(pending);

			PassResult pass = embedSinglePass(model, requestContext, documentsById, progressListener,
					finishedInEarlierPasses, documents.size());

			for (EmbeddingModelInputSplitter.Embedding<float[]> embedding : splitter.convertFinishedRequestsToDocumentEmbeddings(requestContext,
					pass.successfulResults())) {
				embeddingsByDocumentId.put(embedding.documentId(), embedding.rawEmbedding());
			}

			if (pass.documentsToRetry().isEmpty()) {
				break;
			}
			// Checked after the results are collected, so embeddings from the final pass are still
			// kept. Documents still failing at the floor are simply left out of the result.
			if (chunkSize <= MIN_TOKENS_PER_INPUT_CHUNK) {
				LOGGER.warn("{} document(s) still exceed the embedding model's context length at the minimum chunk size of {} characters; skipping them.",
						pass.documentsToRetry().size(), chunkSize);
				break;
			}

			// Only non-retried documents of this pass are added, so retried ones are counted again
			// in the next pass. For example, 10 attempted with 3 to retry gives 7 more finished.
			finishedInEarlierPasses += pass.attemptedInThisPass().size() - pass.documentsToRetry().size();
			// Halving walks 8192, 4096, ... down to 128, at most six retry passes. The max keeps
			// the floor even if the starting size is not a power of two.
			int reducedChunkSize = Math.max(MIN_TOKENS_PER_INPUT_CHUNK, chunkSize / 2);
			LOGGER.info("An embedding input exceeded the model's context length; retrying {} document(s) with a reduced chunk size of {} characters (was {}).",
					pass.documentsToRetry().size(), reducedChunkSize, chunkSize);
			chunkSize = reducedChunkSize;
			pending = new ArrayList<>(pass.documentsToRetry());
		}

		if (!documents.isEmpty()) {
			// The closing callback reports completion even when documents were skipped, so
			// listeners always see total/total.
			progressListener.onProgress(documents.size(), documents.size());
		}
		return embeddingsByDocumentId;
	}

	/**
	 * Runs one request pass over the context, reporting progress per request. The documents of requests that fail with
	 * a context-length error are collected for a retry with a smaller chunk size.
	 */
	private static PassResult embedSinglePass(
			EmbeddingModel model,
			BatchEmbeddingRequestContext requestContext,
			Map<Integer, Document> documentsById,
			IProgressListener progressListener,
			int finishedInEarlierPasses,
			int totalDocuments
	) throws StorageException, InterruptedException {

		List<BatchEmbeddingResult<float[]>> successfulResults = new ArrayList<>(requestContext.embeddingRequests().size());
		Set<Document> attemptedInThisPass = new HashSet<>();
		Set<Document> documentsToRetry = new LinkedHashSet<>();

		for (BatchEmbeddingRequest request : requestContext.embeddingRequests()) {
			try {
				tryEmbedRequest(model, request).ifPresent(successfulResults::add);
			} catch (ContextLengthExceededException exception) {
				// Every document with a chunk in the rejected request is retried, including ones
				// whose other chunks already succeeded in earlier requests of this pass. Their
				// partial results from this pass are still handed to the splitter below.
				collectDocuments(request, documentsById, documentsToRetry);
			}
			// Added after the try/catch so that documents of failed requests also count as
			// attempted. This keeps attempted minus retried equal to the documents that finished
			// or were skipped for a non-context error.
			collectDocuments(request, documentsById, attemptedInThisPass);
			// Documents split across several requests are counted once because both collections
			// are sets. The max guards against a transient negative while a retried document has
			// not yet been added to attemptedInThisPass.
			int finishedInThisPass = Math.max(0, attemptedInThisPass.size() - documentsToRetry.size());
			progressListener.onProgress(Math.min(finishedInEarlierPasses + finishedInThisPass, totalDocuments), totalDocuments);
		}

		return new PassResult(successfulResults, attemptedInThisPass, documentsToRetry);
	}

	private static void collectDocuments(
			BatchEmbeddingRequest request,
			Map<Integer, Document> documentsById,
			Set<Document> target
	) {
		for (DocumentChunk chunk : request.chunks()) {
			target.add(documentsById.get(chunk.documentId()));
		}
	}

	private static Optional<BatchEmbeddingResult<float[]>> tryEmbedRequest(
			EmbeddingModel model,
			BatchEmbeddingRequest request
	) {
		// Chunk order matches the embeddings list returned by the model, which
		// BatchEmbeddingResult pairs back to the chunks by position.
		List<TextSegment> segments = request.chunks().stream().map(chunk -> TextSegment.from(chunk.text())).toList();
		try {
			List<float[]> embeddings = model.embedAll(segments).content().stream().map(Embedding::vector).toList();
			return Optional.of(new BatchEmbeddingResult<>(request.id(), embeddings));
		} catch (RuntimeException exception) {
			if (isContextLengthError(exception)) {
				// This is rethrown as an unchecked marker so embedSinglePass can tell a retryable
				// rejection from other failures. Other failures are logged and drop the request's
				// documents without a retry.
				throw new ContextLengthExceededException(exception);
			}
			LOGGER.warn("Embedding request {} failed; documents covered by this request will be skipped.", request.id(),
					exception);
			return Optional.empty();
		}
	}

	/**
	 * Detects a context-length error by inspecting the messages along the cause chain.
	 */
	private static boolean isContextLengthError(Throwable throwable) {
		// The self-cause check stops the walk at a throwable that reports itself as its own cause.
		// A longer cycle in the cause chain would not be caught by it.
		for (Throwable current = throwable; current != null && current != current.getCause(); current = current.getCause()) {
			String message = current.getMessage();
			if (message != null && CONTEXT_LENGTH_ERROR_PATTERN.matcher(message).find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the model's output dimension, or {@code 0} if there are no cached embeddings to validate or the dimension
	 * cannot be queried. {@link EmbeddingModel#dimension()} is only consulted when cached embeddings exist.
	 */
	private static int resolveExpectedDimension(EmbeddingModel model, Map<String, float @Nullable []> cached) {
		// The dimension is only queried when at least one cached vector exists, so runs that miss
		// the cache entirely make no dimension call to the model.
		boolean hasCachedEmbeddings = cached.values().stream().anyMatch(Objects::nonNull);
		if (!hasCachedEmbeddings) {
			return 0;
		}
		try {
			return model.dimension();
		} catch (RuntimeException exception) {
			LOGGER.warn("Failed to query embedding model dimension; skipping cache-dimension validation.", exception);
			return 0;
		}
	}

	/**
	 * Resolves the cache namespace segment for the given model. Falls back to the concrete model class name when the
	 * model does not report a name.
	 */
	private static String resolveCacheNamespace(EmbeddingModel model) {
		String reportedName = model.modelName();
		// "unknown" is treated like a missing name so that unnamed models of different classes do
		// not share one cache namespace.
		if (reportedName == null || reportedName.isBlank() || "unknown".equals(reportedName)) {
			return "class:" + model.getClass().getName();
		}
		return reportedName;
	}

	/**
	 * Replaces empty input texts with a placeholder so the embedding model never receives an empty input. The
	 * substitution happens before hashing so that the cache key matches the text that is actually embedded.
	 */
	private static String replaceEmpty(String text) {
		return text.isEmpty() ? EMPTY_INPUT_PLACEHOLDER : text;
	}

	private static String hashContent(String text) {
		// The cache key is the unsigned 64-bit hash in lowercase hex without leading zeros.
		// Changing this format would invalidate every existing cache entry.
		return Long.toHexString(XXHashUtils.xxhash64(text));
	}

	/**
	 * @param contentHashes  content hash for each input, in input order.
	 * @param distinctHashes the distinct content hashes to look up in / store to the cache.
	 * @param hashToContent  content for each distinct hash, used to rebuild documents for the missing hashes.
	 */
	private record PreparedInputs(
			List<String> contentHashes,
			Set<String> distinctHashes,
			Map<String, String> hashToContent
	) {
	}

	/**
	 * @param successfulResults      the embedding request results that succeeded.
	 * @param attemptedInThisPass    all documents that were part of this pass.
	 * @param documentsToRetry       the documents whose request failed with a context-length error; they should be
	 *                               retried with a smaller chunk size.
	 */
	private record PassResult(
			List<BatchEmbeddingResult<float[]>> successfulResults,
			Set<Document> attemptedInThisPass,
			Set<Document> documentsToRetry
	) {
	}

	/**
	 * Aborts a single embedding request because the model rejected its input as exceeding the context length.
	 */
	private static final class ContextLengthExceededException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		ContextLengthExceededException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Result of {@link #computeEmbeddings}.
	 *
	 * @param embeddingsByText successfully computed embeddings by input text. Texts for which the computation failed
	 *                         are therefore not included.
	 * @param cacheHits        number of inputs served from the cache.
	 * @param cacheMisses      number of inputs that were not served from the cache; includes {@link #failedEmbeddings}.
	 * @param failedEmbeddings number of inputs whose embedding computation failed.
	 */
	public record EmbeddingComputationResult(Map<String, float[]> embeddingsByText, int cacheHits, int cacheMisses,
											 int failedEmbeddings) {
	}

}
