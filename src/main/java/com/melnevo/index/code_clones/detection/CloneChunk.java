package com.melnevo.index.code_clones.detection;

import java.io.Serial;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * A chunk of an element for index-based clone detection: the hash of a window of (a fixed number of) consecutive
 * normalized units, with the position of the window. Elements share a clone if they share chunks.
 */
public class CloneChunk implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Orders chunks by origin, first unit and hash. */
	public static final Comparator<CloneChunk> CHUNK_COMPARATOR = Comparator.comparing(CloneChunk::getOriginId)
			.thenComparingInt(CloneChunk::getFirstUnitIndex).thenComparing(CloneChunk::getChunkHash);

	/** The uniform path of the element. */
	private final String originId;

	/** The hash of the units of the chunk. */
	private final MD5Digest chunkHash;

	/** The index of the first unit of the chunk in its element. */
	private final int firstUnitIndex;

	/** The first line (1-based) of the chunk. */
	private final int rawStartLine;

	/** The line after the last line of the chunk (exclusive). */
	private final int rawEndLine;

	/** The raw offset of the first character. */
	private final int rawStartOffset;

	/** The raw offset after the last character (exclusive). */
	private final int rawEndOffset;

	/** The number of (non-synthetic) units of the element. */
	private final int elementUnits;

	public CloneChunk(String originId, MD5Digest chunkHash, int firstUnitIndex, int rawStartLine, int rawEndLine,
			int rawStartOffset, int rawEndOffset, int elementUnits) {
		this.originId = originId;
		this.chunkHash = chunkHash;
		this.firstUnitIndex = firstUnitIndex;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.elementUnits = elementUnits;
	}

	/** Returns a copy of the chunk with the given origin and hash. */
	public CloneChunk withOriginAndHash(String originId, MD5Digest chunkHash) {
		return new CloneChunk(originId, chunkHash, firstUnitIndex, rawStartLine, rawEndLine, rawStartOffset,
				rawEndOffset, elementUnits);
	}

	/** Returns the uniform path of the element of the chunk. */
	public String getOriginId() {
		return originId;
	}

	public MD5Digest getChunkHash() {
		return chunkHash;
	}

	public int getFirstUnitIndex() {
		return firstUnitIndex;
	}

	public int getRawStartLine() {
		return rawStartLine;
	}

	/** Returns the line after the last line of the chunk. */
	public int getRawEndLine() {
		return rawEndLine;
	}

	public int getRawStartOffset() {
		return rawStartOffset;
	}

	/** Returns the offset after the last character of the chunk. */
	public int getRawEndOffset() {
		return rawEndOffset;
	}

	public int getElementUnits() {
		return elementUnits;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof CloneChunk chunk)) {
			return false;
		}
		return firstUnitIndex == chunk.firstUnitIndex && rawStartLine == chunk.rawStartLine
				&& rawEndLine == chunk.rawEndLine && rawStartOffset == chunk.rawStartOffset
				&& rawEndOffset == chunk.rawEndOffset && elementUnits == chunk.elementUnits
				&& Objects.equals(originId, chunk.originId) && Objects.equals(chunkHash, chunk.chunkHash);
	}

	@Override
	public int hashCode() {
		return Objects.hash(originId, chunkHash, firstUnitIndex, rawStartOffset);
	}

	@Override
	public String toString() {
		return originId + "@" + firstUnitIndex + " [" + rawStartLine + "-" + rawEndLine + "] " + chunkHash;
	}
}
