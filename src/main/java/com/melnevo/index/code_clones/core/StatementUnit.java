package com.melnevo.index.code_clones.core;

import java.util.Collections;
import java.util.List;

/**
 * A unit for a statement of code, composed of the units of its tokens. Its content is the contents of the token units
 * separated by single blanks.
 */
public class StatementUnit extends Unit {

	/** The units of the tokens of the statement. */
	private final List<Unit> tokenUnits;

	public StatementUnit(List<Unit> tokenUnits, int indexInElement) {
		super(tokenUnits.get(0).getFilteredStartOffset(), tokenUnits.get(tokenUnits.size() - 1).getFilteredEndOffset(),
				joinContents(tokenUnits, false), joinContents(tokenUnits, true), indexInElement);
		this.tokenUnits = List.copyOf(tokenUnits);
	}

	private static String joinContents(List<Unit> tokenUnits, boolean unnormalized) {
		StringBuilder content = new StringBuilder();
		for (Unit unit : tokenUnits) {
			if (!content.isEmpty()) {
				content.append(' ');
			}
			content.append(unnormalized ? unit.getUnnormalizedContent() : unit.getContent());
		}
		return content.toString();
	}

	/** Returns the units of the tokens of the statement. */
	public List<Unit> getTokenUnits() {
		return Collections.unmodifiableList(tokenUnits);
	}

	/** Returns the (filtered) start offset of the last token of the statement. */
	public int getOffsetFromLastTokenUnit() {
		return tokenUnits.get(tokenUnits.size() - 1).getFilteredStartOffset();
	}

	/**
	 * Returns the token unit at the offset within the (normalized) content of this unit. Offsets at separating blanks
	 * belong to the preceding token; offsets after the content to the last token.
	 */
	public Unit findTokenUnitByCharacterOffset(int offsetInUnit) {
		int offset = 0;
		for (Unit tokenUnit : tokenUnits) {
			offset += tokenUnit.getContent().length();
			if (offsetInUnit < offset + 1) {
				return tokenUnit;
			}
			// separating blank
			offset++;
		}
		return tokenUnits.get(tokenUnits.size() - 1);
	}
}
