package com.melnevo.index.code_change;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities for code changes: converting change regions to lines and matching the methods of two versions of a file.
 */
public final class CodeChangeUtils {

	private CodeChangeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the regions changed after the baseline (all regions for {@link UnresolvedBaseline#TIMESTAMP_NO_BASELINE})
	 * as 1-based line regions with inclusive bounds in the given text.
	 */
	public static List<LineBasedChangeRegion> filterAndConvertToLineRegions(ChangeRegions changeRegions, String text,
			long baselineTimestamp) {
		LineOffsetConverter converter = new LineOffsetConverter(text);
		List<LineBasedChangeRegion> result = new ArrayList<>();
		for (ChangeRegion region : changeRegions.getRegions()) {
			if (region.getLastChangeTimestamp() <= baselineTimestamp) {
				continue;
			}
			result.add(new LineBasedChangeRegion(converter.getLine(region.getStart()),
					converter.getLine(Math.max(region.getStart(), region.getEnd() - 1)),
					region.getLastChangeTimestamp()));
		}
		return result;
	}

	/**
	 * Matches the method regions of a new version of a file with those of the old version and sets the matches of the
	 * new regions. Regions are matched, in this order, by their identifier (name, parents and header), by their call
	 * pattern and parameter types, by their parent and name, and finally by equal content (e.g. a renamed method).
	 * Each old region is matched at most once.
	 */
	public static void matchMethodRegions(List<MethodMatchRegion> oldRegions, List<MethodMatchRegion> newRegions) {
		List<MethodMatchRegion> unmatchedOld = new ArrayList<>(oldRegions);
		List<MethodMatchRegion> unmatchedNew = new ArrayList<>(newRegions);
		matchBy(unmatchedOld, unmatchedNew, MatchRegion::getId);
		matchBy(unmatchedOld, unmatchedNew, region -> region.getMethodCallPattern() + "#" + region.getParameterHash());
		matchBy(unmatchedOld, unmatchedNew, region -> region.getParentName() + "#" + region.getSimpleName());
		matchBy(unmatchedOld, unmatchedNew, region -> region.getContent().getNormalizedTokens());
	}

	/** Matches the regions with equal keys (unique on both sides) and removes them from the lists. */
	private static void matchBy(List<MethodMatchRegion> unmatchedOld, List<MethodMatchRegion> unmatchedNew,
			Function<MethodMatchRegion, Object> key) {
		Map<Object, List<MethodMatchRegion>> oldByKey = new HashMap<>();
		for (MethodMatchRegion region : unmatchedOld) {
			oldByKey.computeIfAbsent(key.apply(region), k -> new ArrayList<>()).add(region);
		}
		Map<Object, Integer> newCounts = new HashMap<>();
		unmatchedNew.forEach(region -> newCounts.merge(key.apply(region), 1, Integer::sum));
		for (MethodMatchRegion region : new ArrayList<>(unmatchedNew)) {
			Object regionKey = key.apply(region);
			List<MethodMatchRegion> candidates = oldByKey.get(regionKey);
			if (candidates != null && candidates.size() == 1 && Objects.equals(newCounts.get(regionKey), 1)) {
				region.setMatch(candidates.get(0));
				unmatchedOld.remove(candidates.get(0));
				unmatchedNew.remove(region);
			}
		}
	}
}
