package com.melnevo.core.findings;

import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.region.SimpleRegion;

/**
 * A line adjuster for texts that are not changed: it keeps lines and locations as they are, but drops those outside
 * the lines of the text.
 */
public class SimpleValidLinesFilter implements ILineAdjuster {

	private final int lineCount;

	/** Constructor. */
	public SimpleValidLinesFilter(int lineCount) {
		this.lineCount = lineCount;
	}

	@Override
	public @Nullable SimpleRegion adjustLine(int originalLine, Set<Integer> invalidLines) {
		if (!isValidLine(originalLine)) {
			invalidLines.add(originalLine);
			return null;
		}
		return new SimpleRegion(originalLine, originalLine);
	}

	@Override
	public int getOriginalLineCount() {
		return lineCount;
	}

	@Override
	public @Nullable ElementLocation adjustLocation(ElementLocation location) {
		if (location instanceof TextRegionLocation region
				&& (!isValidLine(region.getRawStartLine()) || !isValidLine(region.getRawEndLine()))) {
			return null;
		}
		return location;
	}

	/** Whether the line lies in the text. */
	public boolean isValidLine(int line) {
		return line >= 1 && line <= lineCount;
	}
}
