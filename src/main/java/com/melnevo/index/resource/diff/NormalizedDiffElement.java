package com.melnevo.index.resource.diff;

import com.melnevo.index.code_clones.core.StatementUnit;
import com.melnevo.index.code_clones.core.Unit;
import com.melnevo.index.code_clones.normalization.FastUnifiedNormalization;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.math.Range;

/**
 * Wrapper for a {@link TokenElementInfo} that provides an element text,
 * normalized units, and mapping of token indices to offsets and lines in the
 * {@link #elementText}. It can be used to diff element in a normalized
 * representation.
 */
public class NormalizedDiffElement {

	/**
	 * The normalized units, in order; the line number of each unit in elementText is its position
	 * plus one.
	 */
	private final TokenElementInfo tokenElementInfo;
	private final List<Unit> units;
	/**
	 * One unit per line, each followed by a newline, so the normalized text can be diffed line by
	 * line.
	 */
	private String elementText;
	/** Newline of the element text not included. */
	private List<Pair<Unit, Range>> unitRanges;

	/** Creates a new {@link NormalizedDiffElement} for the given element. */
	public NormalizedDiffElement(TokenElementInfo tokenElementInfo) {
		this.tokenElementInfo = tokenElementInfo;
		// The loop below must build text and ranges in the same order as getChunks in
		// NormalizingDiffer builds its chunks, so that offsets from the diff map back to units.
		units = FastUnifiedNormalization.getNormalizedUnits(tokenElementInfo);
		elementText = "";
		unitRanges = new ArrayList<>();

		// Worked example: units "a=1" and "b" give the text "a=1\nb\n" with ranges 0..3 and 4..5;
		// each offset advances by the content length plus one for the newline.
		int offset = 0;
		for (Unit unit : units) {
			String content = unit.getContent();
			int contentLength = content.length();

			elementText = elementText.concat(content.concat("\n"));
			Range range = new Range(offset, offset + contentLength);
			unitRanges.add(new Pair<>(unit, range));

			// Separator of newline.
			offset += contentLength + 1;
		}
	}

	/**
	 * Returns the first {@link Unit} found with a range in
	 * {@link #unitRanges} that contains the given character offset.
	 */
	public Unit findUnitByOffset(int offset) {
		// The ranges are searched in unit order, so the first unit whose range holds the offset is
		// returned.
		int index = CollectionUtils.indexOfFirstMatch(unitRanges,
				unitRange -> unitRange.getSecond().contains(offset));
		return unitRanges.get(index).getFirst();
	}

	/**
	 * Returns the offset where the unit starts in the {@link #elementText}.
	 */
	public int getOffsetFromUnit(Unit unit) {
		// This relies on getIndexInElement matching the unit's position in unitRanges, which holds
		// when units are in element order.
		return (int) unitRanges.get(unit.getIndexInElement()).getSecond().getLower();
	}

	/** Finds the unit of the given line number in {@link #units}. */
	public Unit getUnitByLineNumber(int lineNumber) {
		// Line numbers are 1-based. A line past the last unit returns null, and
		// getLineNumberByUnit treats null as the end of the element.
		lineNumber--;
		if (lineNumber >= units.size()) {
			return null;
		}
		return units.get(lineNumber);
	}

	/**
	 * Maps the given {@link Unit} to a line number in the element text of the
	 * diff element. The <code>end</code> determines the offset of the given
	 * unit: {@code true} indicates the last character, {@code false} the first.
	 */
	public int getLineNumberByUnit(Unit unit, boolean end) {
		List<IToken> unnormalizedTokens = tokenElementInfo.getTokens();
		int lineNumber = 1;

		if (unit == null) {
			// Handle special case: If the start unit was not found, a region
			// start was added that is after the last existing unit. To point to
			// the end of the file (thus, outside the file range), we add a
			// line number.
			unit = units.get(units.size() - 1);
			// This moves the result one line past the last unit's line, so it points outside the
			// element.
			lineNumber++;
		}

		int offset;
		// Only a statement unit asked for its end uses the offset of its last token unit. Every
		// other case uses the unit's start offset.
		if (end && (!end || unit instanceof StatementUnit)) {
			offset = ((StatementUnit) unit).getOffsetFromLastTokenUnit();
		} else {
			offset = unit.getFilteredStartOffset();
		}

		// This converts the filtered character offset into the line of the unnormalized token at
		// that position. The result is added to the base line of 1 or 2.
		int tokenIndex = TokenStreamUtils.indexOfByOffset(unnormalizedTokens,
				offset);
		lineNumber += unnormalizedTokens.get(tokenIndex).getLineNumber();
		return lineNumber;
	}

	/** Returns the {@link #tokenElementInfo}. */
	public TokenElementInfo getTokenElementInfo() {
		return tokenElementInfo;
	}

	/** Returns the units of the element. */
	public List<Unit> getUnits() {
		return units;
	}

	/** Returns the representation to be diffed. */
	public String getElementText() {
		return elementText;
	}
}
