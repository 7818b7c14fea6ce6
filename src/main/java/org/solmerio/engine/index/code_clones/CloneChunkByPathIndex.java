package org.solmerio.engine.index.code_clones;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import com.melnevo.index.code_clones.CloneChunkIndexBase;
import com.melnevo.index.code_clones.core.Unit;
import com.melnevo.index.code_clones.detection.CloneChunk;
import com.melnevo.index.code_clones.detection.CloneChunkList;
import com.melnevo.index.code_clones.normalization.FastUnifiedNormalization;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that stores lists of {@link CloneChunk}s by path. Additionally stores the global length of a chunk under a
 * dedicated key.
 */
@Index(name = CloneChunkByPathIndex.INDEX_NAME, options = {EStorageOption.BRANCHED, EStorageOption.COMPRESSED})
public class CloneChunkByPathIndex extends CloneChunkIndexBase implements IProjectIndex {

    /** This index' name. */
    public static final String INDEX_NAME = "clone-chunks-by-path";

    /** The key used to store the chunk size. */
    private static final byte[] CHUNK_SIZE_KEY = StringUtils.stringToBytes("#-#chunk-length#-#");

    /** The separator inserted after each unit to be hashed. */
    private static final byte[] UNIT_SEPARATOR = "*#*".getBytes();

    /** Cache for the chunk length, read lazily from the store. */
    private int cachedChunkLength = 0;

    /** Constructor. */
    public CloneChunkByPathIndex(IStore store) {
        // The chunk length lives in the same store as the per-path chunk lists, under a dedicated
        // key that callers must not use as a path.
        super(store);
    }

    /** Returns the global length of the chunks. */
    public int getChunkLength() throws StorageException {
        // A non-positive cache value means "not read yet", which is why setChunkLength rejects
        // lengths below one.
        if (cachedChunkLength <= 0) {
            byte[] value = store.get(CHUNK_SIZE_KEY);
            if (value == null) {
                // Nothing is stored yet, so 0 is returned without caching and the store is read
                // again on the next call.
                return 0;
            }
            cachedChunkLength = ByteArrayUtils.byteArrayToInt(value);
        }
        return cachedChunkLength;
    }

    /** Sets the global chunk length, which must be positive. */
    public void setChunkLength(int chunkLength) throws StorageException {
        CCSMAssert.isTrue(chunkLength > 0, "Chunk length must be positive!");
        store.put(CHUNK_SIZE_KEY, ByteArrayUtils.intToByteArray(chunkLength));
        cachedChunkLength = chunkLength;
    }

    /** Returns the chunks for several files. */
    public List<CloneChunkList> getChunksForElements(List<String> paths) throws StorageException {
        List<CloneChunkList> result = new ArrayList<>();
        // Values come back aligned with paths by position, with null for a path that has no entry.
        List<byte[]> values = store.getWithStrings(paths);
        for (int i = 0; i < paths.size(); i++) {
            if (values.get(i) == null) {
                // Missing paths get an empty list so that the result stays index-aligned with the
                // paths list.
                result.add(new CloneChunkList());
            } else {
                result.add(decompressChunks(values.get(i), paths.get(i), null));
            }
        }
        return result;
    }

    /** Inserts several files into this index. The path is taken as the key. */
    public void insertFiles(List<TokenElementInfo> elements, int chunkLength) throws StorageException {
        PairList<String, byte[]> keysValues = new PairList<>();
        for (TokenElementInfo element : elements) {
            List<Unit> units = FastUnifiedNormalization.getNormalizedUnits(element);
            // Only non-synthetic units count for the element's unit total and decide whether any
            // chunk can exist.
            int nonSyntheticUnits = (int) units.stream().filter(unit -> !unit.isSynthetic()).count();
            StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
            LineOffsetConverter rawLineOffsetConverter = new LineOffsetConverter(element.getText());
            List<CloneChunk> chunks = new ArrayList<>();
            if (nonSyntheticUnits > 0) {
                chunks = calculateChunks(units, chunkLength, element, offsetTransformer, rawLineOffsetConverter,
                        nonSyntheticUnits);
            }
            // An entry is written even when no chunks were found, replacing any chunks stored for
            // the path before.
            keysValues.add(element.getUniformPath(), compressChunks(chunks, false, true));
        }
        store.putWithStrings(keysValues);
    }

    /** Returns the actual clone chunks from a list of units. */
    private static List<CloneChunk> calculateChunks(List<Unit> units, int chunkSize, TokenElementInfo elementInfo,
            StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter, int elementUnits) {
        List<CloneChunk> result = new ArrayList<>();
        // Each i is the last unit of a window of chunkSize units. With 10 units and chunkSize 5,
        // windows start at 0 through 5, giving at most 6 chunks; fewer units than chunkSize give
        // none.
        for (int i = chunkSize - 1; i < units.size(); i++) {
            int first = i - (chunkSize - 1);
            MD5Digest digest = buildChunkHash(units, first, i);
            // A window containing any synthetic unit produces no chunk.
            if (digest != null) {
                Unit firstUnit = units.get(first);
                Unit lastUnit = units.get(first + chunkSize - 1);
                int rawStartOffset = offsetTransformer.getUnfilteredOffset(firstUnit.getFilteredStartOffset());
                // The end offset is exclusive: one past the last character of the last unit.
                int rawEndOffset = offsetTransformer.getUnfilteredOffset(lastUnit.getFilteredEndOffset()) + 1;
                int rawStartLine = rawLineOffsetConverter.getLine(rawStartOffset);
                // The end line is taken from the last included character, rawEndOffset - 1, and
                // then incremented by one.
                int rawEndLine = rawLineOffsetConverter.getLine(rawEndOffset - 1) + 1;
                CloneChunk chunk = new CloneChunk(elementInfo.getUniformPath(), digest, firstUnit.getIndexInElement(),
                        rawStartLine, rawEndLine, rawStartOffset, rawEndOffset, elementUnits);
                result.add(chunk);
            }
        }
        return result;
    }

    /**
     * Calculates the MD5 Digest of a list of units, or returns {@code null} if it contains at least one synthetic unit.
     */
    private static MD5Digest buildChunkHash(List<Unit> units, int first, int last) {
        MessageDigest md5 = Digester.getMD5();
        for (int j = first; j <= last; j++) {
            Unit unit = units.get(j);
            if (unit.isSynthetic()) {
                return null;
            }
            md5.update(unit.getContent().getBytes());
            // The separator keeps unit boundaries in the hash, so units "ab","c" and "a","bc" hash
            // differently.
            md5.update(UNIT_SEPARATOR);
        }
        return new MD5Digest(md5);
    }

    /** Removes given files from this index. The path is used as the key. */
    public void removePaths(List<String> paths) throws StorageException {
        store.removeWithStrings(paths);
    }
}
