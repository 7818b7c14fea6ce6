package org.solmerio.lib.commons.diff;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The result of a differ: the changed parts of the left and right text. Each list is flat, holding a
 * start and an (exclusive) end per change. The line lists of both sides are parallel: the n-th line region
 * on the left corresponds to the n-th one on the right (an empty region marks where the other side's lines
 * are missing). The offset regions of both sides are independent.
 */
public class DiffDescription implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name of the differ. */
	@JsonProperty("name")
	private final String name;

	/** Changed lines of the left text (1-based; start, exclusive end). */
	@JsonProperty("leftChangeLines")
	private final List<Integer> leftChangeLines = new ArrayList<>();

	/** Changed lines of the right text (1-based; start, exclusive end). */
	@JsonProperty("rightChangeLines")
	private final List<Integer> rightChangeLines = new ArrayList<>();

	/** Changed character regions of the left text (start, exclusive end). */
	@JsonProperty("leftChangeRegions")
	private final List<Integer> leftChangeRegions = new ArrayList<>();

	/** Changed character regions of the right text (start, exclusive end). */
	@JsonProperty("rightChangeRegions")
	private final List<Integer> rightChangeRegions = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public DiffDescription(@JsonProperty("name") String name) {
		this.name = name;
	}

	/** Returns the name of the differ. */
	public String getName() {
		return name;
	}

	/** Adds corresponding changed lines of both sides. */
	public void addLineRegion(int leftStartLine, int leftEndLine, int rightStartLine, int rightEndLine) {
		leftChangeLines.add(leftStartLine);
		leftChangeLines.add(leftEndLine);
		rightChangeLines.add(rightStartLine);
		rightChangeLines.add(rightEndLine);
	}

	/** Adds a changed character region of the left text. */
	public void addLeftChange(int startOffset, int endOffset) {
		leftChangeRegions.add(startOffset);
		leftChangeRegions.add(endOffset);
	}

	/** Adds a changed character region of the right text. */
	public void addRightChange(int startOffset, int endOffset) {
		rightChangeRegions.add(startOffset);
		rightChangeRegions.add(endOffset);
	}

	/** Returns the changed lines of the left text (a live view). */
	public List<Integer> getLeftChangeLines() {
		return leftChangeLines;
	}

	/** Returns the changed lines of the right text (a live view). */
	public List<Integer> getRightChangeLines() {
		return rightChangeLines;
	}

	/** Returns the changed character regions of the left text (a live view). */
	public List<Integer> getLeftChangeRegions() {
		return leftChangeRegions;
	}

	/** Returns the changed character regions of the right text (a live view). */
	public List<Integer> getRightChangeRegions() {
		return rightChangeRegions;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name + ": lines " + leftChangeLines + " / " + rightChangeLines + ", regions " + leftChangeRegions
				+ " / " + rightChangeRegions;
	}
}
