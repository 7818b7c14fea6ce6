package com.melnevo.index.code_clones;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Unique location of a clone for displaying to the user.
 */
@IndexValueClass
public class CloneInfo implements Serializable, Comparable<CloneInfo> {

	private static final long serialVersionUID = 1L;

	/** Unique path within origin. */
	@JsonProperty
	private final String uniformPath;

	/** Start line. */
	@JsonProperty
	private final int startLine;

	/** End line. */
	@JsonProperty
	private final int endLine;

	/** Clone length. */
	@JsonProperty
	private final int lengthInUnits;

	/** The ID of the corresponding clone class. */
	@JsonProperty
	private final String cloneClassId;

	/** Constructor */
	@JsonCreator
	public CloneInfo(@JsonProperty String uniformPath, @JsonProperty int startLine, @JsonProperty int endLine,
			@JsonProperty int lengthInUnits,
			@JsonProperty String cloneClassId) {
		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.endLine = endLine;
		this.lengthInUnits = lengthInUnits;
		this.cloneClassId = cloneClassId;
	}

	/**
	 * Returns the uniform path.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns start line */
	public int getStartLine() {
		return startLine;
	}

	/** Returns end line */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the length of the clone in units. */
	public int getLengthInUnits() {
		return lengthInUnits;
	}

	/** Returns the ID of the corresponding clone class. */
	public String getCloneClassId() {
		return cloneClassId;
	}

	@Override
	public String toString() {
		return uniformPath + ":" + startLine + ":" + endLine + ":" + cloneClassId;
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals; lengthInUnits is left out, consistent with equals.
		return uniformPath.hashCode() + 13 * startLine + 53 * endLine + 97 * cloneClassId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CloneInfo) {
			CloneInfo other = (CloneInfo) obj;
			// Equality ignores lengthInUnits.
			return uniformPath.equals(other.uniformPath) && cloneClassId.equals(other.cloneClassId)
					&& startLine == other.startLine && endLine == other.endLine;
		}
		return false;
	}

	@Override
	public int compareTo(CloneInfo other) {
		int cmp = uniformPath.compareTo(other.uniformPath);
		if (cmp != 0) {
			return cmp;
		}

		cmp = Integer.compare(startLine, other.startLine);
		if (cmp != 0) {
			return cmp;
		}

		// Ordering uses the length, then the end line and clone class id.
		cmp = Integer.compare(lengthInUnits, other.lengthInUnits);
		if (cmp != 0) {
			return cmp;
		}

		cmp = Integer.compare(endLine, other.endLine);
		if (cmp != 0) {
			return cmp;
		}

		return cloneClassId.compareTo(other.cloneClassId);
	}

}
