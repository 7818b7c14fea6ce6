package org.solmerio.engine.index.core;

import com.google.common.collect.ImmutableList;
import com.melnevo.index.resource.path_lookup.IPathMatchingPlausibilityCheck;
import com.melnevo.index.resource.path_lookup.PathLookupOptions;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A path matching engine. This engine is used to find the best matching path for
 * a possibly inexact path in a report file.
 */
@Index(name = PathLookupIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class PathLookupIndex extends StringIndex implements IProjectIndex, IMatchingPathsLookup {

	/** The logger used by this engine. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The ratio of segments of the common suffix to segments of the matched path
	 * that a match has to exceed to be accepted.
	 *
	 * <p>
	 * To set, use the system property com.melnevo.path-lookup.suffix-threshold.
	 */
	private final double pathSuffixSizeRatioThreshold;

	/** Index name. */
	public static final String INDEX_NAME = "path-lookup";

	/** Constructor. */
	public PathLookupIndex(IStore store) {
		// Defaults to 0. A non-numeric property value makes the constructor throw
		// NumberFormatException.
		this(store, Float.parseFloat(System.getProperty("com.melnevo.path-lookup.suffix-threshold", "0")));
	}

	/**
	 * Constructor for testing. Allows instantiating the index with different minimum score thresholds.
	 */
	@VisibleForTesting
	PathLookupIndex(IStore store, double pathSuffixSizeRatioThreshold) {
		super(store);
		this.pathSuffixSizeRatioThreshold = pathSuffixSizeRatioThreshold;
	}

	/** Adds the given paths to the index. */
	public void addPaths(Collection<String> paths) throws StorageException {
		PairList<String, String> pairs = new PairList<>();
		for (String path : paths) {
			// Keys are lower-cased, so paths that differ only in case map to the same key. The
			// value keeps the original case.
			String reversedPath = normalizeAndReversePathEnsureEnding(path);
			pairs.add(reversedPath, stripLeadingSlash(path));
		}
		setValues(pairs);
	}

	/**
	 * Normalizes the given path to lower case, converts all backslashes to slashes,
	 * reverses it and makes sure the result ends with a slash.
	 * 
	 * @return the normalized path
	 */
	private static String normalizeAndReversePathEnsureEnding(String path) {
		// The trailing slash closes the last reversed segment, so it can count as a whole common
		// segment. For example, "src/a/Foo.java" becomes "avaj.oof/a/crs/".
		return StringUtils.ensureEndsWith(normalizeAndReversePath(path), UniformPathUtils.SEPARATOR);
	}

	/**
	 * Normalizes the given path to lower case, converts all backslashes to slashes,
	 * cleans the path (relevant for special cases involving windows volume
	 * names) and reverses it.
	 * 
	 * @return the normalized path
	 */
	private static String normalizeAndReversePath(String path) {
		CCSMAssert.isNotNull(path);
		return StringUtils.reverse(UniformPathUtils.cleanPath(UniformPathUtils.normalizeAllSeparators(path
				.toLowerCase())));
	}

	/** Removes the given paths from the index. */
	public void removePaths(Collection<String> paths) throws StorageException {
		// Keys must be derived exactly as in addPaths, or nothing is found to remove.
		removeValues(CollectionUtils.map(paths, PathLookupIndex::normalizeAndReversePathEnsureEnding));
	}

	/** Strips a leading slash from the given path (if necessary). */
	private static String stripLeadingSlash(String path) {
		return StringUtils.stripPrefix(path, UniformPathUtils.SEPARATOR);
	}

	/**
	 * Finds all known paths that end with the given suffix. Both backward and
	 * forward slashes are handled and converted into slashes.
	 */
	public ImmutableList<String> lookupSuffix(String suffix) throws StorageException {
		// Without the trailing slash the suffix matches at character level, so "oo.java" also
		// finds "foo.java".
		PairList<String, String> entries = getEntriesStartingWith(normalizeAndReversePath(suffix));
		return ImmutableList.copyOf(entries.extractSecondList());
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Pair<String, List<String>>> lookupPath(String path) throws StorageException {
		if (path == null) {
			return Optional.empty();
		}

		String normalizedPath = UniformPathUtils.normalizeAllSeparators(path);
		String normalizedPathReversed = normalizeAndReversePathEnsureEnding(normalizedPath);

		// The path in the index must share at least the filename with the path to look up
		int firstSeparatorIndex = normalizedPathReversed.indexOf('/');
		// Always holds, because the ending slash is ensured above.
		Preconditions.checkState(firstSeparatorIndex >= 0, "Normalization must yield reversed path with a separator at the end.");
		// Keeping the slash limits candidates to the exact file name. "avaj.oof/" does not match
		// the key of "xfoo.java".
		String fileNameWithSlashReversed = normalizedPathReversed.substring(0, firstSeparatorIndex + 1);

		// Find all suffixes with identical filenames
		PairList<String, String> reversedPathsAndCandidatePaths = getEntriesStartingWith(fileNameWithSlashReversed);
		MatchingPathsCollector matchingPathsCollector = new MatchingPathsCollector(normalizedPathReversed);
		// The stop signal from collectPath is ignored here, so every entry sharing the file name
		// is visited.
		reversedPathsAndCandidatePaths.forEach(
				(reversedPath, candidatePath) -> matchingPathsCollector.collectPath(reversedPath, candidatePath));

		return matchingPathsCollector.getLookupResult(path);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<String> lookupBestPath(String path) throws StorageException {
		Optional<Pair<String, List<String>>> lookupResult = lookupPath(path);
		if (lookupResult.isPresent() && !CollectionUtils.isNullOrEmpty(lookupResult.get().getSecond())) {
			return determineHighestScoringMatch(path, lookupResult.get());
		}
		LOGGER.warn("Could not find a matching uniform path for: " + path);
		return Optional.empty();
	}

	/**
	 * Looks up the path and keeps only the candidates that pass the plausibility check of the options. If the check
	 * rejects all candidates, they are all kept if the options say so, else nothing is found.
	 */
	public Optional<Pair<String, ImmutableList<String>>> lookupPath(String path, PathLookupOptions options)
			throws StorageException {
		return keepPlausibleCandidates(path, lookupPath(path), options);
	}

	/** Keeps the candidates of the lookup result as {@link #lookupPath(String, PathLookupOptions)} describes. */
	private static Optional<Pair<String, ImmutableList<String>>> keepPlausibleCandidates(String path,
			Optional<Pair<String, List<String>>> lookupResult, PathLookupOptions options) {
		if (lookupResult.isEmpty()) {
			return Optional.empty();
		}
		List<String> candidates = lookupResult.get().getSecond();
		IPathMatchingPlausibilityCheck check = options.getPlausibilityCheck();
		if (check != null) {
			List<String> plausibleCandidates = CollectionUtils.filter(candidates,
					candidate -> check.check(candidate, path));
			if (!plausibleCandidates.isEmpty() || !options.shouldIgnorePlausibilityCheckIfFiltersOutAllPaths()) {
				candidates = plausibleCandidates;
			}
		}
		if (candidates.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(Pair.createPair(lookupResult.get().getFirst(), ImmutableList.copyOf(candidates)));
	}

	/** Looks up the best matching path among the candidates that {@link #lookupPath(String, PathLookupOptions)} keeps. */
	@Override
	public Optional<String> lookupBestPath(String path, PathLookupOptions options) throws StorageException {
		return determineBestPath(path, lookupPath(path, options));
	}

	/** Returns the best of the kept candidates, if its score is high enough. */
	private Optional<String> determineBestPath(String path,
			Optional<Pair<String, ImmutableList<String>>> lookupResult) {
		if (lookupResult.isEmpty()) {
			LOGGER.warn("Could not find a matching uniform path for: " + path);
			return Optional.empty();
		}
		return determineHighestScoringMatch(path,
				Pair.createPair(lookupResult.get().getFirst(), new ArrayList<>(lookupResult.get().getSecond())));
	}

	private Optional<String> determineHighestScoringMatch(String path, Pair<String, List<String>> lookupResult) {
		List<String> possiblePaths = lookupResult.getSecond();
		// Exact hits from the full lookup carry a single-element immutable list, which is never
		// sorted.
		if (possiblePaths.size() > 1) {
			sortPossiblePathsByEditDistance(path, possiblePaths);
		}

		String suffix = lookupResult.getFirst();
		// Only the closest candidate is scored. Separators are normalized so that splitPath counts
		// segments.
		Optional<String> match = getMatchIfScoreIsHighEnough(path, possiblePaths.get(0), UniformPathUtils.normalizeAllSeparators(suffix));
		if (possiblePaths.size() > 1 && match.isPresent()) {
			logMultipleMatchesWarning(path, possiblePaths);
		}
		return match;
	}

	/** In order to get deterministic best scoring matches, we make sure the possible paths are ordered deterministically as well. */
	private static void sortPossiblePathsByEditDistance(String path, List<String> possiblePaths) {
		// List.sort is stable, so candidates with equal distance keep their index order.
		possiblePaths.sort(Comparator.comparingInt(path2 -> StringUtils.editDistance(path2, path)));
	}

	private static void logMultipleMatchesWarning(String path, List<String> possiblePaths) {
		String message = "Multiple matching uniform paths for: " + path + " (choosing first):\n"
				+ StringUtils.concat(possiblePaths.subList(0, 2), "\n");
		if (possiblePaths.size() > 2) {
			message += "\n...";
		}
		LOGGER.warn(message);
	}

	private Optional<String> getMatchIfScoreIsHighEnough(String path, String match, String suffix) {
		// Strictly greater, so with the default of 0 any non-empty common suffix passes.
		if (getScore(match, suffix) > pathSuffixSizeRatioThreshold) {
			return Optional.of(match);
		}
		LOGGER.warn("Ignoring weak path matching '" + match + "' for report path '" + path + "' as common suffix '" +
				suffix + "' is too small in relation to match");
		return Optional.empty();
	}

	/** Quality of match between suffix and the best matching path. The score is the number of common segments
	 * between the paths relative to the total number of segments in the path. */
	private static double getScore(String match, String suffix) {
		// For example, report path "build/a/Foo.java" with candidate "src/a/Foo.java" has common
		// suffix "a/Foo.java", so the score is 2 / 3 ≈ 0.67. A match of the whole candidate scores
		// 1.0.
		return (double) UniformPathUtils.splitPath(suffix).length / UniformPathUtils.splitPath(match).length;
	}

	/**
	 * Creates a {@link FullMatchingPathsLookup} that reads all known paths into memory at once. This can improve performance if later many paths have to
	 * be looked up in a big batch job.
	 */
	public FullMatchingPathsLookup createFullLookup() throws StorageException {
		return new FullMatchingPathsLookup(false);
	}

	/** Same as {@link #createFullLookup()}. */
	public FullMatchingPathsLookup createPreloadedLookup() throws StorageException {
		return createFullLookup();
	}

	/** Like {@link #createPreloadedLookup()}, but logs a warning for each path without a best match. */
	public FullMatchingPathsLookup createLoggingPreloadedLookup() throws StorageException {
		return new FullMatchingPathsLookup(true);
	}

	/** Memory-intensive, but faster lookup. */
	public class FullMatchingPathsLookup implements IMatchingPathsLookup {

		/** Known paths by their reversed, normalized path. Sorted, so candidates sharing a file name are neighbours. */
		private final NavigableMap<String, String> pathsByNormalizedReversedPaths = new TreeMap<>();

		/** Caches the lookup result by the reversed, normalized path that was looked up. */
		private final Map<String, Optional<Pair<String, List<String>>>> lookupResultsByNormalizedReversedPaths = new HashMap<>();

		/** Caches the best match for each queried path. */
		private final Map<String, Optional<String>> lookupPathBestMatchCache = new HashMap<>();

		/** Whether a warning is logged for each path without a best match. */
		private final boolean logUnmatchedPaths;

		/** Constructor. */
		private FullMatchingPathsLookup(boolean logUnmatchedPaths) throws StorageException {
			this.logUnmatchedPaths = logUnmatchedPaths;

			// An empty prefix reads every entry once. Paths added to the index later are not seen
			// by this instance.
			PathLookupIndex.this.getEntriesStartingWith("").forEach(pathsByNormalizedReversedPaths::put);
		}

		/** {@inheritDoc} */
		@Override
		public Optional<Pair<String, List<String>>> lookupPath(String path) {
			if (path == null) {
				return Optional.empty();
			}

			String normalizedPathReversed = normalizeAndReversePathEnsureEnding(path);

			// A path that is known exactly matches directly.
			if (pathsByNormalizedReversedPaths.containsKey(normalizedPathReversed)) {
				String matchingPath = pathsByNormalizedReversedPaths.get(normalizedPathReversed);
				return Optional.of(Pair.createPair(matchingPath, Collections.singletonList(matchingPath)));
			}

			// Reuse the result of an earlier search for the same path.
			if (lookupResultsByNormalizedReversedPaths.containsKey(normalizedPathReversed)) {
				// Cached results include empty ones, so failed searches are not repeated.
				return lookupResultsByNormalizedReversedPaths.get(normalizedPathReversed);
			}

			// If none of the above hits, do a full search for the given path.
			return lookupPath(path, normalizedPathReversed);
		}

		private Optional<Pair<String, List<String>>> lookupPath(String path, String normalizedPathReversed) {
			String reversedFileNameWithSlash = normalizedPathReversed.substring(0,
					normalizedPathReversed.indexOf('/') + 1);

			// Candidates must share the file name, so the search starts at the reversed file name.
			NavigableMap<String, String> matchingPaths = pathsByNormalizedReversedPaths.tailMap(reversedFileNameWithSlash, true);
			MatchingPathsCollector matchingPathsCollector = new MatchingPathsCollector(normalizedPathReversed);
			for (Map.Entry<String, String> entry : matchingPaths.entrySet()) {
				if (matchingPathsCollector.collectPath(entry.getKey(), entry.getValue())) {
					break;
				}
			}

			Optional<Pair<String, List<String>>> result = matchingPathsCollector.getLookupResult(path);

			lookupResultsByNormalizedReversedPaths.put(normalizedPathReversed, result);
			return result;
		}

		/** {@inheritDoc} */
		@Override
		public Optional<String> lookupBestPath(String path) {
			// Null only means not yet cached, because stored values are always Optionals.
			Optional<String> value = lookupPathBestMatchCache.get(path);
			if (value == null) {
				Optional<Pair<String, List<String>>> lookupResult = lookupPath(path);
				if (!lookupResult.isPresent()) {
					value = Optional.empty();
				} else {
					value = determineHighestScoringMatch(path, lookupResult.get());
				}
				lookupPathBestMatchCache.put(path, value);
				if (value.isEmpty() && logUnmatchedPaths) {
					LOGGER.warn("Could not find a matching uniform path for: " + path);
				}
			}
			return value;
		}

		/** {@inheritDoc} */
		@Override
		public Optional<String> lookupBestPath(String path, PathLookupOptions options) {
			return determineBestPath(path, keepPlausibleCandidates(path, lookupPath(path), options));
		}
	}

	// Is fed candidates in key order and keeps all those sharing the longest segment-aligned
	// reversed prefix with the looked-up path.
	private static class MatchingPathsCollector {

		private final String fullNormalizedPathReversed;

		/** Paths that match the best, highest. */
		private final List<String> bestMatchingPaths = new ArrayList<>();

		/** The best, highest matching prefix. */
		private String currentBestMatchingPrefix = null;

		private MatchingPathsCollector(String fullNormalizedPathReversed) {
			this.fullNormalizedPathReversed = fullNormalizedPathReversed;
		}

		/**
		 * Returns true when the caller can stop feeding paths.
		 */
		private boolean collectPath(String normalizedPathReversed, String normalizedPath) {
			String newMatchingPrefix = getLongestMatchingPathPrefix(fullNormalizedPathReversed, normalizedPathReversed);

			if (StringUtils.isEmpty(newMatchingPrefix)) {
				// No match -> no more matches coming in (as the data structure is sorted)
				return currentBestMatchingPrefix != null;
			}

			// The new matching prefix is a better match, so it replaces all paths collected so far.
			if (isBetterPrefixMatch(currentBestMatchingPrefix, newMatchingPrefix)) {
				currentBestMatchingPrefix = newMatchingPrefix;
				bestMatchingPaths.clear();
				bestMatchingPaths.add(normalizedPath);
				return false;
			}

			// We have a match not worse than other matches we saw. Take note of the path.
			if (currentBestMatchingPrefix.length() == newMatchingPrefix.length()) {
				bestMatchingPaths.add(normalizedPath);
				return false;
			}

			// The new match is worse, we don't look at it.
			// No more relevant paths and therefore no more matches coming in (as the data structure is sorted)
			return true;
		}

		private static boolean isBetterPrefixMatch(String longestMatchingPrefix, String newMatchingPrefix) {
			if (longestMatchingPrefix == null) {
				// No match found so far, so any match is better
				return true;
			}

			// The new match is longer and therefore better
			return newMatchingPrefix.length() > longestMatchingPrefix.length();
		}

		/**
		 * Determines the longest path prefix common between two reversed, normalized paths, ensuring only full names are included, i.e. the
		 * matching prefix always ends directly before a slash.
		 */
		private static String getLongestMatchingPathPrefix(String normalizedPathReversed, String reversedPathToMatch) {
			// Starting at 0 means that without a full common segment the result is empty. For
			// example, "avaj.oof/a/dliub/" against "avaj.oof/a/crs/" gives "avaj.oof/a", and the
			// separator itself is cut off.
			int lastSeparatorIndex = 0;
			for (int i = 0; i < Math.min(normalizedPathReversed.length(), reversedPathToMatch.length()); i++) {
				char firstChar = normalizedPathReversed.charAt(i);
				char secondChar = reversedPathToMatch.charAt(i);
				if (secondChar != firstChar) {
					break;
				}
				if (firstChar == '/') {
					lastSeparatorIndex = i;
				}
			}

			return normalizedPathReversed.substring(0, lastSeparatorIndex);
		}

		/**
		 * Returns the matched part of the given path together with the best matching paths.
		 * 
		 * @param path
		 *            the path used to create the final lookup result
		 */
		private Optional<Pair<String, List<String>>> getLookupResult(String path) {
			// Null means no candidate shared even one full segment.
			if (currentBestMatchingPrefix == null) {
				LOGGER.warn("Could not find a matching uniform path for: " + path);
				return Optional.empty();
			}

			// Rejects a match on the file name alone when the looked-up path has directories,
			// unless the only candidate is itself a bare file name. For example, "a/Foo.java"
			// against just "src/Foo.java" gives empty, but against just "Foo.java" it is accepted.
			if (!isOnlyFileName(StringUtils.stripSuffix(fullNormalizedPathReversed, UniformPathUtils.SEPARATOR))
					&& isOnlyFileName(currentBestMatchingPrefix) && (!(bestMatchingPaths.size() == 1 && isOnlyFileName(bestMatchingPaths.get(0))))) {
				// Only the file name matches although the looked-up path has directories, so this is potentially a bad match
				LOGGER.warn("Could not find a matching uniform path for: " + path);
				return Optional.empty();
			}

			String pathWithoutLeadingSlash = StringUtils.stripPrefix(path, UniformPathUtils.SEPARATOR);
			// Takes as many trailing characters of the raw path as the matched prefix has. This
			// relies on normalization keeping the length. For example, "build/a/Foo.java" with
			// prefix "avaj.oof/a" (10 chars) gives "a/Foo.java".
			String matchedNonNormalizedPath = pathWithoutLeadingSlash
					.substring(pathWithoutLeadingSlash.length() - currentBestMatchingPrefix.length());

			return Optional.of(new Pair<>(matchedNonNormalizedPath, bestMatchingPaths));
		}

		/**
		 * @param path
		 *            path to check
		 * @return true if a given path is just the name (file or folder) without parent
		 */
		private static boolean isOnlyFileName(String path) {
			return path.indexOf('/') < 0;
		}
	}
}
