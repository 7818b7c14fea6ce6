package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.melnevo.index.code_clones.CloneChunkByHashIndex;
import com.melnevo.index.code_clones.detection.CloneChunk;
import com.melnevo.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import com.melnevo.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * Updates the clone chunk index by hash based on the updates in the clone chunk index by path. Chunks of changed or
 * deleted paths are removed from the hash index before the current chunks are inserted.
 */
public class CloneChunkIndexInverter extends AnalysisStepBase {

    /** How many elements should be processed at once. */
    private static final int BATCH_SIZE = 500;

    /** Determines, which elements were added, changed or deleted. */
    @DeltaSource(value = TokenElementIndex.class, indexName = "content")
    private KeyDelta contentDelta;

    /** The content index. */
    @IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
    private TokenElementIndex contentIndex;

    /** Clone chunk by path index. */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private CloneChunkByPathIndex newByPathIndex;

    /** Clone chunk by path index of the previous revision. */
    @IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
    private CloneChunkByPathIndex oldByPathIndex;

    /** Clone chunk by hash index. */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private CloneChunkByHashIndex byHashIndex;

    @Override
    public void execute() throws StorageException {
        invertCloneChunkIndex(contentDelta, byHashIndex, newByPathIndex, oldByPathIndex);
    }

    /** Updates the clone chunk by hash index based on the clone chunk by path index. */
    public static void invertCloneChunkIndex(KeyDelta contentDelta, CloneChunkByHashIndex byHashIndex,
            CloneChunkByPathIndex newByPathIndex, CloneChunkByPathIndex oldByPathIndex) throws StorageException {
        List<String> allPaths = new ArrayList<>();
        // Deleted paths are processed too; the new index yields empty lists for them, so their
        // chunks leave the hash index.
        allPaths.addAll(contentDelta.getAddedOrChangedKeysAsStrings());
        allPaths.addAll(contentDelta.getDeletedKeysAsStrings());
        // Paths are handled in slices of BATCH_SIZE, e.g. 1200 paths become batches of 500, 500
        // and 200.
        for (int i = 0; i < allPaths.size(); i += BATCH_SIZE) {
            List<String> batch = allPaths.subList(i, Math.min(i + BATCH_SIZE, allPaths.size()));
            processBatch(batch, byHashIndex, newByPathIndex, oldByPathIndex);
        }
    }

    /** Processes this batch of paths. */
    private static void processBatch(List<String> paths, CloneChunkByHashIndex byHashIndex,
            CloneChunkByPathIndex newByPathIndex, CloneChunkByPathIndex oldByPathIndex) throws StorageException {

        List<CloneChunkList> oldChunks = oldByPathIndex.getChunksForElements(paths);
        List<CloneChunkList> newChunks = newByPathIndex.getChunksForElements(paths);

        // Only hashes whose chunk set changed within this batch are read and rewritten.
        Set<MD5Digest> changedHashes = determineChangedHashes(oldChunks, newChunks);
        List<MD5Digest> hashList = new ArrayList<>(changedHashes);

        // The returned lists are aligned with hashList, and the same list objects are modified
        // below and written back.
        List<CloneChunkList> chunkLists = byHashIndex.getChunksForHashes(hashList);

        Set<String> pathSet = new HashSet<>(paths);
        Map<MD5Digest, CloneChunkList> chunkListByHash = new HashMap<>();
        for (int i = 0; i < hashList.size(); i++) {
            CloneChunkList chunkList = chunkLists.get(i);
            chunkListByHash.put(hashList.get(i), chunkList);
            // All chunks of the batch's paths are dropped, including still-current ones; the next
            // loop adds back every current chunk under a changed hash.
            chunkList.removeIf(chunk -> pathSet.contains(chunk.getOriginId()));
        }

        for (List<CloneChunk> chunkList : newChunks) {
            for (CloneChunk chunk : chunkList) {
                if (changedHashes.contains(chunk.getChunkHash())) {
                    // chunkListByHash holds the same list objects as chunkLists, so these
                    // additions reach the write below.
                    chunkListByHash.get(chunk.getChunkHash()).add(chunk);
                }
            }
        }

        byHashIndex.insertChunksByHash(hashList, chunkLists);
    }

    /** Compares the old and new chunks and determines, which hashes changed. */
    private static Set<MD5Digest> determineChangedHashes(List<CloneChunkList> oldChunks,
            List<CloneChunkList> newChunks) {
        Map<MD5Digest, List<CloneChunk>> oldByHash = oldChunks.stream().flatMap(Collection::stream)
                .collect(Collectors.groupingBy(CloneChunk::getChunkHash));
        Map<MD5Digest, List<CloneChunk>> newByHash = newChunks.stream().flatMap(Collection::stream)
                .collect(Collectors.groupingBy(CloneChunk::getChunkHash));

        Set<MD5Digest> hashes = CollectionUtils.unionSet(oldByHash.keySet(), newByHash.keySet());
        // A hash seen on only one side always counts as changed.
        hashes.removeIf(hash -> areChunkListsEqual(oldByHash.get(hash), newByHash.get(hash)));
        return hashes;
    }

    /** Returns whether these chunk lists are equal. */
    private static boolean areChunkListsEqual(List<CloneChunk> oldChunks, List<CloneChunk> newChunks) {
        if (oldChunks == null) {
            return newChunks == null;
        }
        if (newChunks == null) {
            return false;
        }
        if (oldChunks.size() != newChunks.size()) {
            return false;
        }

        // Sorting in place makes the comparison independent of the order chunks occurred in; the
        // lists belong to the temporary grouping maps.
        Collections.sort(oldChunks, CloneChunk.CHUNK_COMPARATOR);
        Collections.sort(newChunks, CloneChunk.CHUNK_COMPARATOR);

        for (int i = 0; i < oldChunks.size(); i++) {
            if (!oldChunks.get(i).equals(newChunks.get(i))) {
                return false;
            }
        }

        return true;
    }
}
