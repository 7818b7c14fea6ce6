package org.solmerio.engine.index.repository.history.match;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.digest.MD5Digest;

import com.melnevo.index.code_clones.CloneChunkByHashIndex;
import com.melnevo.index.code_clones.detection.CloneChunk;
import com.melnevo.index.code_clones.detection.CloneChunkList;
import com.melnevo.index.repository.history.ElementHistoryEntry;

/**
 * Finds the origin of added elements by their content: the element of the parent commit sharing the most clone
 * chunks with an added element is its origin, if it covers at least {@value #MIN_SHARED_CHUNK_RATIO} of the added
 * element's chunks.
 */
public class CloneBasedElementHistoryMatcher implements IElementHistoryMatcher {

	/** The share of an added element's chunks that its origin must have as well. */
	/* package */ static final double MIN_SHARED_CHUNK_RATIO = 0.5;

	/** The clone chunks of the elements at the commit. */
	private final CloneChunkByPathIndex chunksByPath;

	/** The clone chunks by hash at the parent commit. */
	private final CloneChunkByHashIndex parentChunksByHash;

	/** The commit. */
	private final ParentedCommitDescriptor commit;

	/** Constructor. */
	public CloneBasedElementHistoryMatcher(CloneChunkByPathIndex chunksByPath,
			CloneChunkByHashIndex parentChunksByHash, ParentedCommitDescriptor commit) {
		this.chunksByPath = chunksByPath;
		this.parentChunksByHash = parentChunksByHash;
		this.commit = commit;
	}

	@Override
	public Map<String, ElementHistoryEntry> match(Set<String> addedPaths, Set<String> deletedPaths)
			throws StorageException {
		Map<String, ElementHistoryEntry> result = new HashMap<>();
		List<String> paths = new ArrayList<>(addedPaths);
		List<CloneChunkList> chunkLists = chunksByPath.getChunksForElements(paths);
		for (int i = 0; i < paths.size(); i++) {
			List<MD5Digest> hashes = new ArrayList<>(getHashes(chunkLists.get(i)));
			if (hashes.isEmpty()) {
				continue;
			}
			CounterSet<String> sharedChunks = new CounterSet<>();
			for (CloneChunkList chunks : parentChunksByHash.getChunksForHashes(hashes)) {
				chunks.stream().map(CloneChunk::getOriginId).distinct().forEach(sharedChunks::inc);
			}
			String bestOrigin = null;
			int bestCount = 0;
			for (String origin : sharedChunks.getKeys()) {
				int count = sharedChunks.getValue(origin);
				if (!addedPaths.contains(origin) && count > bestCount) {
					bestOrigin = origin;
					bestCount = count;
				}
			}
			if (bestOrigin != null && bestCount >= MIN_SHARED_CHUNK_RATIO * hashes.size()) {
				result.put(paths.get(i), IElementHistoryMatcher.createOriginChangeEntry(bestOrigin,
						commit.getFirstParentCommit(), commit, deletedPaths, null));
			}
		}
		return result;
	}

	/** Returns the distinct hashes of the chunks. */
	/* package */ static Set<MD5Digest> getHashes(CloneChunkList chunks) {
		Set<MD5Digest> hashes = new LinkedHashSet<>();
		chunks.forEach(chunk -> hashes.add(chunk.getChunkHash()));
		return hashes;
	}
}
