package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Contains information needed by the UI for a single Clone.
 */
public class CloneInfo implements Serializable, Comparable<CloneInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The property name for the uniform path. */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** The property name for the start line. */
	private static final String START_LINE_PROPERTY = "startLine";

	/** The property name for the end line. */
	private static final String END_LINE_PROPERTY = "endLine";

	/** The property name for the length in units. */
	private static final String LENGTH_IN_UNITS_PROPERTY = "lengthInUnits";

	/** The property name for the clone class id. */
	private static final String CLONE_CLASS_ID_PROPERTY = "cloneClassId";

	/** The path to which this clone refers. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** The first line covered by this clone. */
	@JsonProperty(START_LINE_PROPERTY)
	private final int startLine;

	/** The last line covered by this clone. */
	@JsonProperty(END_LINE_PROPERTY)
	private final int endLine;

	/** The length of this clone in the containing units. */
	@JsonProperty(LENGTH_IN_UNITS_PROPERTY)
	private final int lengthInUnits;

	/** The id of the clone class this clone is an element of. */
	@JsonProperty(CLONE_CLASS_ID_PROPERTY)
	private final String cloneClassId;

	/** Constructor invoked by Jackson De-serialization. */
	@JsonCreator
	public CloneInfo(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(START_LINE_PROPERTY) int startLine,
			@JsonProperty(END_LINE_PROPERTY) int endLine,
			@JsonProperty(LENGTH_IN_UNITS_PROPERTY) int lengthInUnits,
			@JsonProperty(CLONE_CLASS_ID_PROPERTY) String cloneClassId) {
		// Nothing is checked here, but hashCode, equals and compareTo all dereference the path,
		// and hashCode and equals also dereference the clone class id. Null values for these fail
		// there.
		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.endLine = endLine;
		this.lengthInUnits = lengthInUnits;
		this.cloneClassId = cloneClassId;
	}

	/** Returns the path to which this clone refers. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the first line covered by this clone. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the last line covered by this clone. */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the length of this clone in the containing units. */
	public int getLengthInUnits() {
		return lengthInUnits;
	}

	/** Returns the id of the clone class this clone is an element of. */
	public String getCloneClassId() {
		return cloneClassId;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return uniformPath + ":" + startLine + ":" + endLine + ":" + cloneClassId;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Example: path hash 100, start line 2, end line 3 and clone class id hash 1 give 100 + 26
		// + 159 + 97 = 382.
		return uniformPath.hashCode() + 13 * startLine + 53 * endLine + 97 * cloneClassId.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		// Uses instanceof, so a subclass instance with the same four fields is considered equal.
		if (obj instanceof CloneInfo) {
			CloneInfo other = (CloneInfo) obj;
			return uniformPath.equals(other.uniformPath) && cloneClassId.equals(other.cloneClassId)
					&& startLine == other.startLine && endLine == other.endLine;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(CloneInfo other) {
		// primary order on uniform path
		int cmp = uniformPath.compareTo(other.uniformPath);
		// Clones are ordered by path first, then by start line, then by length in units, then by
		// end line and clone class id.
		if (cmp != 0) {
			return cmp;
		}

		// second order on start line
		cmp = Integer.compare(startLine, other.startLine);
		if (cmp != 0) {
			return cmp;
		}

		// third order on length in units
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
