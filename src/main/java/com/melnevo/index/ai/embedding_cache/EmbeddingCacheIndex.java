package com.melnevo.index.ai.embedding_cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Caches embeddings computed by embedding models, per model (name) and hash of the embedded text, so that unchanged
 * texts are not embedded again.
 */
@Index(name = "embedding-cache", options = EStorageOption.NO_ROLLBACK, valueClasses = float[].class)
public class EmbeddingCacheIndex implements IGlobalIndex {

	private static final String KEY_SEPARATOR = "#";

	private final ValueIndex<float[]> embeddings;

	/** Constructor. */
	public EmbeddingCacheIndex(IStore store) {
		embeddings = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns the cached embeddings of the model for the given text hashes, with {@code null} for hashes without
	 * embedding. The returned map may be changed.
	 */
	public Map<String, float @Nullable []> getEmbeddings(String modelName, Set<String> hashes)
			throws StorageException {
		List<String> hashList = new ArrayList<>(hashes);
		List<String> keys = hashList.stream().map(hash -> createKey(modelName, hash)).toList();
		List<float @Nullable []> values = embeddings.getValues(keys);
		Map<String, float @Nullable []> result = HashMap.newHashMap(hashList.size());
		for (int i = 0; i < hashList.size(); i++) {
			result.put(hashList.get(i), values.get(i));
		}
		return result;
	}

	/** Stores the given embeddings of the model by text hash. */
	public void putEmbeddings(String modelName, Map<String, float[]> embeddingsByHash) throws StorageException {
		if (embeddingsByHash.isEmpty()) {
			return;
		}
		PairList<String, float[]> entries = new PairList<>(embeddingsByHash.size());
		embeddingsByHash.forEach((hash, embedding) -> entries.add(createKey(modelName, hash), embedding));
		embeddings.setValues(entries);
	}

	private static String createKey(String modelName, String hash) {
		return modelName + KEY_SEPARATOR + hash;
	}
}
