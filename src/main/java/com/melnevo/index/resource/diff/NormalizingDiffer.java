package com.melnevo.index.resource.diff;

import com.melnevo.index.code_clones.core.StatementUnit;
import com.melnevo.index.code_clones.core.Unit;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.DifferBase;
import org.solmerio.lib.commons.diff.TextChunk;

/**
 * Diffs two files based on their normalized tokens. It aims to reduce noise in
 * diffs by ignoring typical syntactical differences that do not change the
 * behavior of the code.
 */
public class NormalizingDiffer extends DifferBase<NormalizedDiffElement> {

	/**
	 * These are set by performDiff and read by the callbacks and post-processing, so an instance
	 * keeps the state of one diff at a time.
	 */
	private NormalizedDiffElement left;
	private NormalizedDiffElement right;

	/**
	 * Wrapper of {@link DifferBase#performDiff(Object, Object)} that sets
	 * {@link #left} and {@link #right} for further processing.
	 */
	@Override
	public DiffDescription performDiff(NormalizedDiffElement left,
			NormalizedDiffElement right) {
		this.left = left;
		this.right = right;
		return super.performDiff(left, right);
	}

	/**
	 * Maps character offsets from the normalized diff result back to original
	 * regions and lines of the files to be compared.
	 */
	protected DiffDescription postProcessDiffDescription(
			DiffDescription normalizedDiff) {
		DiffDescription diff = new DiffDescription(getDiffName());

		// Add changed lines to the diff.
		addUnnormalizedLines(diff, normalizedDiff);

		// Add changed offsets to the diff.
		NormalizingDiffer.addUnnormalizedRegions(diff, left,
				normalizedDiff.getLeftChangeRegions(), true);
		NormalizingDiffer.addUnnormalizedRegions(diff, right,
				normalizedDiff.getRightChangeRegions(), false);

		return diff;
	}

	/** {@inheritDoc} */
	@Override
	protected String getElementText(
			NormalizedDiffElement localizedTokenElementInfo) {
		// Any element not equal to left is treated as right.
		if (localizedTokenElementInfo.equals(left)) {
			return left.getElementText();
		}
		return right.getElementText();
	}

	/** {@inheritDoc} */
	@Override
	protected List<TextChunk> getChunks(NormalizedDiffElement element,
			boolean isLeft) {
		List<Unit> units = element.getUnits();
		List<TextChunk> chunks = new ArrayList<>();

		// Offsets and lines must match NormalizedDiffElement's elementText exactly, including the
		// one-character newline separator. Otherwise region offsets from the diff cannot be
		// resolved by findUnitByOffset.
		int offset = 0;
		for (Unit unit : units) {
			String content = unit.getContent();
			int contentLength = content.length();
			// Each unit occupies one 1-based line. The chunk spans that line up to, but not
			// including, the next line.
			int line = unit.getIndexInElement() + 1;

			chunks.add(new TextChunk(offset, offset + contentLength, line,
					line + 1, content));

			// Separator of newline.
			offset += contentLength + 1;
		}

		return chunks;
	}

	/**
	 * Returns the differ name.
	 */
	protected String getDiffName() {
		return "normalization-based";
	}

	/**
	 * Adds changed regions of the normalized element to the diff. The method
	 * maps normalized offsets to file character offsets.
	 *
	 * @param diff
	 *            the diff to add the regions to
	 * @param element
	 *            the element to which the region offsets map to
	 * @param changedRegions
	 *            the regions to be mapped and added to the diff
	 * @param isLeft
	 *            indicates whether the region should be added as left (
	 *            <code>true</code>) or right (<code>false</code>) change
	 */
	private static void addUnnormalizedRegions(DiffDescription diff,
			NormalizedDiffElement element, List<Integer> changedRegions,
			boolean isLeft) {
		// changedRegions is a flat list of start and end pairs, so it is read two entries at a
		// time.
		for (int i = 0; i < changedRegions.size(); i += 2) {
			int normalizedStartOffset = changedRegions.get(i);
			int normalizedEndOffset = changedRegions.get(i + 1);
			// Both ends are resolved to units first. For statement units, the offsets are then
			// narrowed to the token unit that contains them.
			Unit startUnit = element.findUnitByOffset(normalizedStartOffset);
			Unit endUnit = element.findUnitByOffset(normalizedEndOffset);

			int startOffset = getUnfilteredStartOffset(element, startUnit,
					normalizedStartOffset);
			int endOffset = getUnfilteredEndOffset(element, endUnit,
					normalizedEndOffset);

			if (isLeft) {
				diff.addLeftChange(startOffset, endOffset);
			} else {
				diff.addRightChange(startOffset, endOffset);
			}
		}
	}

	/**
	 * Returns the unfiltered start offset of the given unit. The unfiltered
	 * offset is a character offset that contains all characters (including
	 * comments, line breaks, etc.).
	 *
	 * @param element
	 *            the element to which the unit maps to
	 * @param unit
	 *            the unit for which the unfiltered offset should be returned
	 * @param normalizedStartOffset
	 *            the character offset in the normalized element that lies
	 *            within <code>unit</code>
	 */
	private static int getUnfilteredStartOffset(NormalizedDiffElement element,
			Unit unit, int normalizedStartOffset) {
		if (unit instanceof StatementUnit) {
			StatementUnit statementUnit = (StatementUnit) unit;
			// This converts the element-wide normalized offset into an offset relative to the
			// start of the unit's text.
			int startOffsetInUnit = normalizedStartOffset
					- element.getOffsetFromUnit(unit);
			return statementUnit.findTokenUnitByCharacterOffset(startOffsetInUnit)
					.getFilteredStartOffset();
		}
		return unit.getFilteredStartOffset();
	}

	/**
	 * Returns the unfiltered exclusive end offset of the given unit. The
	 * unfiltered offset is a character offset that contains all characters
	 * (including comments, line breaks, etc.).
	 *
	 * @param element
	 *            the element to which the unit maps to
	 * @param unit
	 *            the unit for which the unfiltered offset should be returned
	 * @param normalizedStartOffset
	 *            the character offset in the normalized element that lies
	 *            within <code>unit</code>
	 */
	private static int getUnfilteredEndOffset(NormalizedDiffElement element,
			Unit unit, int normalizedStartOffset) {
		if (unit instanceof StatementUnit) {
			StatementUnit statementUnit = (StatementUnit) unit;
			int endOffsetInUnit = normalizedStartOffset
					- element.getOffsetFromUnit(unit);
			return statementUnit.findTokenUnitByCharacterOffset(endOffsetInUnit)
					.getFilteredEndOffset() + 1;
		}
		return unit.getFilteredEndOffset() + 1;
	}

	/**
	 * Tries to map the changed lines in the normalized diff to changed lines in
	 * the original file using the units' characters offsets.
	 *
	 * @param diff
	 *            the diff to which the changed lines should be added to
	 * @param normalizedDiffs
	 *            the diff result of the {@link NormalizedDiffElement}s
	 */
	private void addUnnormalizedLines(DiffDescription diff,
			DiffDescription normalizedDiffs) {
		List<Integer> leftChangedLines = normalizedDiffs.getLeftChangeLines();
		List<Integer> rightChangedLines = normalizedDiffs.getRightChangeLines();

		// The same index walks both lists. Left and right changed lines are taken as matching
		// start and end pairs of equal count.
		for (int i = 0; i < leftChangedLines.size(); i += 2) {
			Unit leftStartUnit = this.left
					.getUnitByLineNumber(leftChangedLines.get(i));
			Unit leftEndUnit = this.left
					.getUnitByLineNumber(leftChangedLines.get(i + 1));
			Unit rightStartUnit = this.right
					.getUnitByLineNumber(rightChangedLines.get(i));
			Unit rightEndUnit = this.right
					.getUnitByLineNumber(rightChangedLines.get(i + 1));

			// Start lines map from a unit's first character and end lines from its last, so a
			// multi-token statement covers all its original lines.
			int leftStartLine = this.left.getLineNumberByUnit(leftStartUnit,
					false);
			int leftEndLine = this.left.getLineNumberByUnit(leftEndUnit, true);
			int rightStartLine = this.right.getLineNumberByUnit(rightStartUnit,
					false);
			int rightEndLine = this.right.getLineNumberByUnit(rightEndUnit,
					true);

			diff.addLineRegion(leftStartLine, leftEndLine, rightStartLine,
					rightEndLine);
		}
	}
}
