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
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.digest.MD5Digest;

import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.match.name.PathByNameIndex;

/**
 * Finds the origin of added elements among the elements with the same name (last path segment): deleted ones
 * (moves) and ones still present (copies). The candidate sharing the most clone chunks with the added element is its
 * origin if it shares at least {@value CloneBasedElementHistoryMatcher#MIN_SHARED_CHUNK_RATIO} of them. Without clone
 * chunks on either side (e.g. for files clone detection does not cover), a deleted element with the same name is the
 * origin if it is the only one.
 */
public class NameBasedElementHistoryMatcher implements IElementHistoryMatcher {

	/** The paths by element name. */
	private final PathByNameIndex pathIndex;

	/** The clone chunks of the elements at the commit. */
	private final CloneChunkByPathIndex chunksByPath;

	/** The clone chunks of the elements at the parent commit. */
	private final CloneChunkByPathIndex parentChunksByPath;

	/** The commit. */
	private final ParentedCommitDescriptor commit;

	/** Constructor. */
	public NameBasedElementHistoryMatcher(PathByNameIndex pathIndex, CloneChunkByPathIndex chunksByPath,
			CloneChunkByPathIndex parentChunksByPath, ParentedCommitDescriptor commit) {
		this.pathIndex = pathIndex;
		this.chunksByPath = chunksByPath;
		this.parentChunksByPath = parentChunksByPath;
		this.commit = commit;
	}

	@Override
	public Map<String, ElementHistoryEntry> match(Set<String> addedPaths, Set<String> deletedPaths)
			throws StorageException {
		Map<String, ElementHistoryEntry> result = new HashMap<>();
		for (String addedPath : addedPaths) {
			String name = UniformPathUtils.getElementName(addedPath);
			List<String> deletedCandidates = deletedPaths.stream()
					.filter(path -> UniformPathUtils.getElementName(path).equals(name)).toList();
			Set<String> candidates = new LinkedHashSet<>(deletedCandidates);
			pathIndex.getPaths(name).stream().filter(path -> !addedPaths.contains(path)).forEach(candidates::add);
			if (candidates.isEmpty()) {
				continue;
			}
			String origin = findBestCandidate(addedPath, new ArrayList<>(candidates));
			if (origin == null && deletedCandidates.size() == 1 && hasNoChunks(addedPath, deletedCandidates)) {
				origin = deletedCandidates.getFirst();
			}
			if (origin != null) {
				result.put(addedPath, IElementHistoryMatcher.createOriginChangeEntry(origin,
						commit.getFirstParentCommit(), commit, deletedPaths, null));
			}
		}
		return result;
	}

	/** Returns the candidate sharing the most (and enough) clone chunks with the added path, or null. */
	private String findBestCandidate(String addedPath, List<String> candidates) throws StorageException {
		Set<MD5Digest> hashes = CloneBasedElementHistoryMatcher
				.getHashes(chunksByPath.getChunksForElements(List.of(addedPath)).getFirst());
		if (hashes.isEmpty()) {
			return null;
		}
		String best = null;
		long bestCount = 0;
		List<Set<MD5Digest>> candidateHashes = parentChunksByPath.getChunksForElements(candidates).stream()
				.map(CloneBasedElementHistoryMatcher::getHashes).toList();
		for (int i = 0; i < candidates.size(); i++) {
			long count = candidateHashes.get(i).stream().filter(hashes::contains).count();
			if (count > bestCount) {
				best = candidates.get(i);
				bestCount = count;
			}
		}
		if (bestCount < CloneBasedElementHistoryMatcher.MIN_SHARED_CHUNK_RATIO * hashes.size()) {
			return null;
		}
		return best;
	}

	/** Returns whether neither the added path (at the commit) nor the deleted paths (at the parent) have chunks. */
	private boolean hasNoChunks(String addedPath, List<String> deletedCandidates) throws StorageException {
		return chunksByPath.getChunksForElements(List.of(addedPath)).getFirst().isEmpty() && parentChunksByPath
				.getChunksForElements(deletedCandidates).stream().allMatch(List::isEmpty);
	}
}
