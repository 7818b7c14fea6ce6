package com.melnevo.core.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Splits documents for an embedding model: documents longer than the chunk size are cut into chunks, and the chunks are
 * grouped into batch requests that stay below the total token and batch size limits. After the requests were run, the
 * embeddings of the chunks of each document are combined with an {@link Aggregator}.
 * <p>
 * Token counts are estimated from the text length ({@value #CHARACTERS_PER_TOKEN} characters per token), as the
 * tokenizer of the model is not known.
 */
public class EmbeddingModelInputSplitter<T> {

	/** The estimated number of characters per token. */
	public static final int CHARACTERS_PER_TOKEN = 3;

	private final int maxTokensPerChunk;
	private final int maxTotalTokensPerBatch;
	private final int maxBatchSize;
	private final Aggregator<T> aggregator;

	/**
	 * Constructor.
	 *
	 * @param maxTokensPerChunk
	 *            the maximal (estimated) tokens of one input of the model.
	 * @param maxTotalTokensPerBatch
	 *            the maximal (estimated) tokens of all inputs of one request.
	 * @param maxBatchSize
	 *            the maximal number of inputs of one request.
	 */
	public EmbeddingModelInputSplitter(int maxTokensPerChunk, int maxTotalTokensPerBatch, int maxBatchSize,
			Aggregator<T> aggregator) {
		this.maxTokensPerChunk = Math.max(1, maxTokensPerChunk);
		this.maxTotalTokensPerBatch = Math.max(this.maxTokensPerChunk, maxTotalTokensPerBatch);
		this.maxBatchSize = Math.max(1, maxBatchSize);
		this.aggregator = aggregator;
	}

	/** Returns the estimated number of tokens of the text. */
	public static int estimateTokens(String text) {
		return (text.length() + CHARACTERS_PER_TOKEN - 1) / CHARACTERS_PER_TOKEN;
	}

	/** Cuts the documents into chunks and groups the chunks into requests. */
	public BatchEmbeddingRequestContext splitIntoRequests(List<Document> documents) {
		int maxCharactersPerChunk = maxTokensPerChunk * CHARACTERS_PER_TOKEN;
		List<BatchEmbeddingRequest> requests = new ArrayList<>();
		Map<Integer, Integer> chunkCounts = new HashMap<>();
		List<DocumentChunk> currentChunks = new ArrayList<>();
		int currentTokens = 0;
		for (Document document : documents) {
			List<String> parts = cut(document.text(), maxCharactersPerChunk);
			chunkCounts.put(document.id(), parts.size());
			for (int i = 0; i < parts.size(); i++) {
				DocumentChunk chunk = new DocumentChunk(document.id(), i, parts.get(i));
				int tokens = estimateTokens(chunk.text());
				if (!currentChunks.isEmpty() && (currentChunks.size() >= maxBatchSize
						|| currentTokens + tokens > maxTotalTokensPerBatch)) {
					requests.add(new BatchEmbeddingRequest(requests.size(), List.copyOf(currentChunks)));
					currentChunks.clear();
					currentTokens = 0;
				}
				currentChunks.add(chunk);
				currentTokens += tokens;
			}
		}
		if (!currentChunks.isEmpty()) {
			requests.add(new BatchEmbeddingRequest(requests.size(), List.copyOf(currentChunks)));
		}
		return new BatchEmbeddingRequestContext(requests, chunkCounts);
	}

	/**
	 * Combines the embeddings of the finished requests to document embeddings. Documents with a chunk whose request did
	 * not finish are left out.
	 */
	public List<Embedding<T>> convertFinishedRequestsToDocumentEmbeddings(BatchEmbeddingRequestContext context,
			List<BatchEmbeddingResult<T>> results) {
		Map<Integer, BatchEmbeddingRequest> requestsById = new HashMap<>();
		for (BatchEmbeddingRequest request : context.embeddingRequests()) {
			requestsById.put(request.id(), request);
		}
		Map<Integer, Map<Integer, T>> chunkEmbeddings = new HashMap<>();
		Map<Integer, Map<Integer, Integer>> chunkWeights = new HashMap<>();
		Set<Integer> documentOrder = new java.util.LinkedHashSet<>();
		for (BatchEmbeddingResult<T> result : results) {
			BatchEmbeddingRequest request = requestsById.get(result.requestId());
			if (request == null || result.embeddings().size() != request.chunks().size()) {
				continue;
			}
			for (int i = 0; i < request.chunks().size(); i++) {
				DocumentChunk chunk = request.chunks().get(i);
				documentOrder.add(chunk.documentId());
				chunkEmbeddings.computeIfAbsent(chunk.documentId(), id -> new HashMap<>()).put(chunk.chunkIndex(),
						result.embeddings().get(i));
				chunkWeights.computeIfAbsent(chunk.documentId(), id -> new HashMap<>()).put(chunk.chunkIndex(),
						chunk.text().length());
			}
		}

		List<Embedding<T>> embeddings = new ArrayList<>();
		Set<Integer> done = new HashSet<>();
		for (Integer documentId : documentOrder) {
			Integer expectedChunks = context.chunkCounts().get(documentId);
			Map<Integer, T> parts = chunkEmbeddings.get(documentId);
			if (expectedChunks == null || parts == null || parts.size() != expectedChunks || !done.add(documentId)) {
				continue;
			}
			List<T> orderedParts = new ArrayList<>();
			List<Integer> weights = new ArrayList<>();
			for (int i = 0; i < expectedChunks; i++) {
				orderedParts.add(parts.get(i));
				weights.add(chunkWeights.get(documentId).get(i));
			}
			embeddings.add(new Embedding<>(documentId, aggregator.aggregate(orderedParts, weights)));
		}
		return embeddings;
	}

	/** Cuts the text into parts of at most the given length (preferring line breaks and spaces as cut points). */
	private static List<String> cut(String text, int maxLength) {
		List<String> parts = new ArrayList<>();
		int start = 0;
		while (text.length() - start > maxLength) {
			int end = start + maxLength;
			int cut = text.lastIndexOf('\n', end - 1);
			if (cut <= start + maxLength / 2) {
				cut = text.lastIndexOf(' ', end - 1);
			}
			if (cut <= start + maxLength / 2) {
				cut = end;
			} else {
				cut++;
			}
			parts.add(text.substring(start, cut));
			start = cut;
		}
		parts.add(text.substring(start));
		return parts;
	}

	/** A document to embed, identified by an id unique among the documents of a split. */
	public record Document(int id, String text) {
	}

	/** A part of a document (the parts of a document are numbered from 0). */
	public record DocumentChunk(int documentId, int chunkIndex, String text) {
	}

	/** A request to the model: the chunks to embed in one call. */
	public record BatchEmbeddingRequest(int id, List<DocumentChunk> chunks) {
	}

	/** The requests of a split, and the number of chunks of each document. */
	public record BatchEmbeddingRequestContext(List<BatchEmbeddingRequest> embeddingRequests,
			Map<Integer, Integer> chunkCounts) {
	}

	/** The embeddings the model returned for a request (in the order of the request's chunks). */
	public record BatchEmbeddingResult<T>(int requestId, List<T> embeddings) {
	}

	/** The embedding of a document. */
	public record Embedding<T>(int documentId, T rawEmbedding) {
	}
}
