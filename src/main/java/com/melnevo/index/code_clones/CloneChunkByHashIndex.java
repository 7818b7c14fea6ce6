package com.melnevo.index.code_clones;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.MD5Digest;

import com.melnevo.index.code_clones.detection.CloneChunk;
import com.melnevo.index.code_clones.detection.CloneChunkList;

/**
 * Index storing the {@link CloneChunk}s by their hash, i.e. for each hash all chunks (of all elements) with it. It is
 * the inversion of the clone chunk index by path and updated from it.
 */
@Index(name = CloneChunkByHashIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class CloneChunkByHashIndex extends CloneChunkIndexBase implements IProjectIndex {

	/** This index' name. */
	public static final String INDEX_NAME = "clone-chunks-by-hash";

	public CloneChunkByHashIndex(IStore store) {
		super(store);
	}

	/** Returns the (modifiable) chunk lists of the hashes, an empty list for unknown hashes. */
	public List<CloneChunkList> getChunksForHashes(List<MD5Digest> hashes) throws StorageException {
		List<String> keys = new ArrayList<>(hashes.size());
		hashes.forEach(hash -> keys.add(hash.toString()));
		List<byte[]> values = store.getWithStrings(keys);
		List<CloneChunkList> result = new ArrayList<>(hashes.size());
		for (int i = 0; i < hashes.size(); i++) {
			if (values.get(i) == null) {
				result.add(new CloneChunkList());
			} else {
				result.add(decompressChunks(values.get(i), null, hashes.get(i)));
			}
		}
		return result;
	}

	/** Stores the chunk lists of the hashes (aligned by index); empty lists remove the hashes. */
	public void insertChunksByHash(List<MD5Digest> hashes, List<CloneChunkList> chunkLists) throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();
		List<String> keysToRemove = new ArrayList<>();
		for (int i = 0; i < hashes.size(); i++) {
			String key = hashes.get(i).toString();
			CloneChunkList chunks = chunkLists.get(i);
			if (chunks.isEmpty()) {
				keysToRemove.add(key);
			} else {
				keysValues.add(key, compressChunks(chunks, true, false));
			}
		}
		if (!keysValues.isEmpty()) {
			store.putWithStrings(keysValues);
		}
		if (!keysToRemove.isEmpty()) {
			store.removeWithStrings(keysToRemove);
		}
	}
}
