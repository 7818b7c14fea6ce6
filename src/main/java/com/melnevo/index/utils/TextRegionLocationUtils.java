package com.melnevo.index.utils;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Common utils for text region locations.
 */
public final class TextRegionLocationUtils {

	/**
	 * Creates a {@link TextRegionLocation} for offsets which were transformed by a {@link StringOffsetTransformer}.
	 * 
	 * @param uniformPath
	 *            the path to the text file containing the text region
	 * @param startOffset
	 *            the start offset of the region. We assume this offset has already been transformed by the
	 *            StringOffsetTransformer.
	 * @param endOffset
	 *            the end offset of the region. We assume this offset has already been transformed by the
	 *            StringOffsetTransformer.
	 * @param offsetTransformer
	 *            the transformer used to transform the start and end offsets
	 * @param rawLineOffsetConverter
	 *            the raw LineOffsetConverter that should be used to get the lines for the start and end offsets.
	 */
	public static TextRegionLocation createTextRegionLocationForFilteredOffsets(String uniformPath, int startOffset,
			int endOffset, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// Offsets arrive in filtered coordinates and are mapped back to the raw text first,
		// because the line converter works on raw offsets. For example, if filtering removed 10
		// characters before offset 5, the raw start would be 15.
		int rawStartOffset = offsetTransformer.getUnfilteredOffset(startOffset);
		int rawEndOffset = offsetTransformer.getUnfilteredOffset(endOffset);
		int rawStartLine = rawLineOffsetConverter.getLine(rawStartOffset);
		int rawEndLine = rawLineOffsetConverter.getLine(rawEndOffset);
		// Both offsets and lines in the result refer to the unfiltered file content.
		return new TextRegionLocation(uniformPath, rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
	}

	private TextRegionLocationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
