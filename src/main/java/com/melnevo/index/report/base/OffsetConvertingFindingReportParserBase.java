package com.melnevo.index.report.base;

import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Base class of parsers of findings reports that give the locations of findings as lines and columns, which are
 * converted to character offsets in the file's content.
 */
public abstract class OffsetConvertingFindingReportParserBase extends FindingCollectingReportParserBase {

	/**
	 * Creates the location from the 1-based start column of the start line (inclusive) to the 1-based end column of
	 * the end line (exclusive). Returns empty if the file's content is unknown or the positions are not within it.
	 */
	protected Optional<TextRegionLocation> createTextRegionLocation(String uniformPath, int startLine, int startColumn,
			int endLine, int endColumn) throws StorageException {
		if (tokenElementLineInfoIndex == null || startLine < 1 || endLine < startLine || startColumn < 1
				|| endColumn < 1) {
			return Optional.empty();
		}
		Optional<LineOffsetConverter> converter = tokenElementLineInfoIndex
				.getRawLineOffsetConverter(UniformPathCompatibilityUtil.convert(uniformPath));
		if (converter.isEmpty() || endLine > converter.get().getLineCount()) {
			return Optional.empty();
		}
		int startOffset = converter.get().getOffset(startLine) + startColumn - 1;
		int endOffset = Math.max(startOffset, converter.get().getOffset(endLine) + endColumn - 2);
		if (endOffset >= converter.get().getOffset(endLine + 1) && endLine < converter.get().getLineCount()) {
			return Optional.empty();
		}
		return Optional.of(new TextRegionLocation(uniformPath, startOffset, endOffset, startLine, endLine));
	}
}
