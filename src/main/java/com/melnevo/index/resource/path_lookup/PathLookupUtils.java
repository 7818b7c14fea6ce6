package com.melnevo.index.resource.path_lookup;

import com.google.common.collect.ImmutableList;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Provides util methods for path handling.
 */
public final class PathLookupUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns the score for a possible match of a path. */
	static double getScore(String match, String suffix) {
		// Ratio of suffix segments to match segments, so 1.0 means the whole match is the common
		// suffix; e.g. suffix "b/c.java" against match "a/b/c.java" gives 2 / 3 = 0.67.
		return UniformPathUtils.splitPath(suffix).length
				/ ((double) UniformPathUtils.splitPath(match).length);
	}

	/** Normalizes the path and reverses it while making sure it ends with a "/". */
	public static String normalizeAndReversePathEnsureEnding(String path) {
		// The trailing separator lets prefix comparisons on reversed paths stop only at whole
		// segment boundaries.
		return StringUtils.ensureEndsWith(normalizeAndReversePath(path), UniformPathUtils.SEPARATOR);
	}

	/** Cleans, normalizes and reverses a path. */
	static String normalizeAndReversePath(String path) {
		CCSMAssert.isNotNull(path);

		// Lower-casing first makes the later reversed comparisons case-insensitive; reversing
		// turns a common suffix into a common prefix.
		return StringUtils.reverse(UniformPathUtils.cleanPath(UniformPathUtils.normalizeAllSeparators(path.toLowerCase())));
	}

	/** Strips separator at the beginning of the path. */
	public static String stripLeadingSlash(String path) {
		return StringUtils.stripPrefix(path, UniformPathUtils.SEPARATOR);
	}

	/**
	 * Based on {@link PathLookupOptions}, applies the plausibility checks and returns the suffixLookup result accordingly.
	 * If {@link PathLookupOptions#shouldIgnorePlausibilityCheckIfFiltersOutAllPaths()} is set and after applying the filters no potential paths are left, returns original input.
	 * <p>
	 * Otherwise, applies {@code plausibilityCheck.check(possiblePath, path)} to all elements while keeping the common suffix.
	 */
	static Pair<String, ImmutableList<String>> applyPlausibilityLookupOptions(String path,
																						 @NonNull PathLookupOptions options,
																						 Pair<String, ImmutableList<String>> lookupResult) {
		return Pair.createPair(lookupResult.getFirst(), applyPlausibilityLookupOptions(path, options, lookupResult.getSecond()));
	}

	/**
	 * Without a configured check the looked-up paths are returned unchanged; with one, an empty
	 * result falls back to the unfiltered list only when the options allow it.
	 */
	private static ImmutableList<String> applyPlausibilityLookupOptions(String path,
																					@NonNull PathLookupOptions options,
																					ImmutableList<String> lookedUpPaths) {
		IPathMatchingPlausibilityCheck plausibilityCheck = options.getPlausibilityCheck();
		if (plausibilityCheck == null) {
			return lookedUpPaths;
		}

		ImmutableList<String> filteredPaths = applyPlausibilityCheck(path, lookedUpPaths, plausibilityCheck);

		if (options.shouldIgnorePlausibilityCheckIfFiltersOutAllPaths() && filteredPaths.isEmpty()) {
			return lookedUpPaths;
		} else {
			return filteredPaths;
		}
	}

	static ImmutableList<String> applyPlausibilityCheck(String path, ImmutableList<String> lookupResult,
														@Nullable IPathMatchingPlausibilityCheck plausibilityCheck) {
		if (plausibilityCheck == null) {
			return lookupResult;
		}
		// Paths are kept in their original order, so the first remaining entry stays the first
		// candidate.
		ImmutableList<String> filteredPaths = lookupResult.stream()
			.filter(possiblePath -> plausibilityCheck.check(possiblePath, path))
			.collect(ImmutableList.toImmutableList());
		if (filteredPaths.isEmpty()) {
			LOGGER.warn("There are no known valid paths which passed the plausibility check for path {}", path);
		}
		return filteredPaths;
	}

	/**
	 * Determines the best matching potential path for the given report path: The one with the closes common path and edit distance
	 * <p>
	 * Returns nothing if the longest common suffix of all possible paths is too small w.r.t. the length of the unique path match found
	 */
	static Optional<String> determineHighestScoringMatch(String path, Pair<String, ImmutableList<String>> lookupResult,
			double pathSuffixSizeRatioThreshold) {
		List<String> possiblePaths = lookupResult.getSecond();
		if (possiblePaths.isEmpty()) {
			return Optional.empty();
		}

		if (possiblePaths.size() == 1) {
			// If there is only one match we don't need to find the best match
			return Optional.of(possiblePaths.getFirst());
		}

		// Computed before the threshold check so the warning can name the rejected candidate.
		String matchWithMinEditDistance = getPathWithMinEditDistance(path, possiblePaths);

		String suffix = UniformPathUtils.normalizeAllSeparators(lookupResult.getFirst());
		// The chosen match is scored, so the ratio is taken against the path that is returned.
		double score = getScore(matchWithMinEditDistance, suffix);
		// A score equal to the threshold is rejected too; with the default threshold of 0 only an
		// empty suffix is rejected.
		if (score <= pathSuffixSizeRatioThreshold) {
			LOGGER.warn(
					"Ignoring weak path matching '{}' for report path '{}' as common suffix '{}' is too small in relation to match", matchWithMinEditDistance, path,
					suffix);
			return Optional.empty();
		}

		// Always true here because single and empty lists returned earlier; subList(0, 2)
		// therefore has two elements.
		if (possiblePaths.size() > 1) {
			LOGGER.warn(
					"There are {} plausible matches for path '{}'. The first two potential matches are: {}. Choosing path '{}' with smallest edit distance.\n"
							+ "Enable Debug logging to log all plausible matches.\n",
					possiblePaths.size(), path, StringUtils.concat(possiblePaths.subList(0, 2), ", "), matchWithMinEditDistance);
			LOGGER.debug("All possible matches for path '{}': {}", path, possiblePaths);
		}
		return Optional.of(matchWithMinEditDistance);
	}

	/** Returns the possible path with the smallest edit distance to the given path */
	private static String getPathWithMinEditDistance(String path, List<String> possiblePaths) {
		String matchWithMinEditDistance = possiblePaths.getFirst();

		if (possiblePaths.size() > 1) {
			matchWithMinEditDistance = possiblePaths.stream()
					.min(Comparator.comparingInt(uniformPath -> StringUtils.editDistance(uniformPath, path))).get();
		}
		return matchWithMinEditDistance;
	}

	/** Returns the length of the longest path prefix */
	static int getLongestMatchingPathPrefixLength(String normalizedPathReversed, String reversedPathToMatch) {
		int lastSeparatorIndex = 0;

		for (int i = 0; i < Math.min(normalizedPathReversed.length(), reversedPathToMatch.length()); ++i) {
			char firstChar = normalizedPathReversed.charAt(i);
			char secondChar = reversedPathToMatch.charAt(i);
			if (secondChar != firstChar) {
				break;
			}

			if (firstChar == '/') {
				// Remember position of the last common '/'
				lastSeparatorIndex = i;
			}
		}

		return lastSeparatorIndex;
	}

	/** Returns true if the path has no separator ({@code /}) */
	static boolean isOnlyFileName(String path) {
		return path.indexOf('/') < 0;
	}

	/** Read a system property to modify matching threshold */
	static float readPathLookupThresholdProperty() {
		// Default "0"; a non-numeric property value makes parseFloat throw NumberFormatException.
		return Float.parseFloat(System.getProperty("com.melnevo.path-lookup.suffix-threshold", "0"));
	}

	private PathLookupUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
