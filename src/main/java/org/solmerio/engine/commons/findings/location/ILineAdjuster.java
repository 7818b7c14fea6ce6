package org.solmerio.engine.commons.findings.location;

import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.region.SimpleRegion;

/** Maps lines of an original text to lines of a changed version of it. */
public interface ILineAdjuster {

	/**
	 * Returns the lines (1-based, inclusive) the original line corresponds to, or {@code null} if it has no
	 * counterpart. Lines outside the original text are added to the invalid lines.
	 */
	@Nullable
	SimpleRegion adjustLine(int originalLine, Set<Integer> invalidLines);

	/** Returns the number of lines of the original text. */
	int getOriginalLineCount();
}
