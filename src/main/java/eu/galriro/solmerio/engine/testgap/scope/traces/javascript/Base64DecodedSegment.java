package eu.galriro.solmerio.engine.testgap.scope.traces.javascript;

import java.io.Serializable;

/**
 * A decoded segment of the mappings of a source map: a column of the generated file and the position in an
 * original file it stems from (all 0-based, with absolute values instead of the encoded deltas).
 */
public class Base64DecodedSegment implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int generatedColumn;

	private final int originalFileIndex;

	private final int originalLineNumber;

	private final int originalColumn;

	/** Constructor. */
	public Base64DecodedSegment(int generatedColumn, int originalFileIndex, int originalLineNumber,
			int originalColumn) {
		this.generatedColumn = generatedColumn;
		this.originalFileIndex = originalFileIndex;
		this.originalLineNumber = originalLineNumber;
		this.originalColumn = originalColumn;
	}

	/** Returns the column in the generated file. */
	public int getGeneratedColumn() {
		return generatedColumn;
	}

	/** Returns the index of the original file in the sources of the map. */
	public int getOriginalFileIndex() {
		return originalFileIndex;
	}

	/** Returns the line in the original file. */
	public int getOriginalLineNumber() {
		return originalLineNumber;
	}

	/** Returns the column in the original file. */
	public int getOriginalColumn() {
		return originalColumn;
	}

	@Override
	public String toString() {
		return generatedColumn + " -> " + originalFileIndex + ":" + originalLineNumber + ":" + originalColumn;
	}
}
