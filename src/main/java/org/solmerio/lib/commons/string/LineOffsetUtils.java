package org.solmerio.lib.commons.string;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for conversions between offsets and lines. */
public final class LineOffsetUtils {

	private LineOffsetUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Converts regions of (inclusive) offsets of the text to regions of (1-based, inclusive) lines. */
	public static List<LineBasedRegion> convertToLineRegions(List<OffsetBasedRegion> regions, String text) {
		LineOffsetConverter converter = new LineOffsetConverter(text);
		List<LineBasedRegion> result = new ArrayList<>(regions.size());
		for (OffsetBasedRegion region : regions) {
			result.add(new LineBasedRegion(converter.getLine(region.getStart()), converter.getLine(region.getEnd())));
		}
		return result;
	}
}
