package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.configuration.model.option.EPatternType;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.jspecify.annotations.NonNull;

/** Stores includes and excludes of paths and filters artifacts. */
public final class ArtifactIncludeExcludePatterns {

	private final List<Pattern> includedPathsPatterns;
	private final List<Pattern> excludedPathsPatterns;

	/**
	 * Creates an include-excludes instance that performs only exclusion. If
	 * otherwise not specifically included, all paths will be processed.
	 */
	public static @NonNull ArtifactIncludeExcludePatterns createWithExcludedPathsPatterns(
			@NonNull List<String> excludedPathsPatterns, @NonNull EPatternType patternType) {
		// Uses the pattern for "match everything" in the chosen syntax, so every path is included
		// unless an exclude matches it.
		var matchAllPattern = patternType == EPatternType.ANT ? "**" : ".*";
		return new ArtifactIncludeExcludePatterns(List.of(matchAllPattern), excludedPathsPatterns, patternType);
	}

	/** Creates an include-excludes instance that only includes the given patterns. */
	public static @NonNull ArtifactIncludeExcludePatterns createWithIncludedPathsPatterns(
			@NonNull List<String> includedPathsPatterns, @NonNull EPatternType patternType) {
		// With no excludes, only the include patterns decide.
		return new ArtifactIncludeExcludePatterns(includedPathsPatterns, CollectionUtils.emptyList(),
				patternType);
	}

	/**
	 * Creates an include-excludes instance that performs include and exclude on the
	 * given patterns.
	 */
	public static @NonNull ArtifactIncludeExcludePatterns createWithIncludedAndExcludedPathsPatterns(
			@NonNull List<String> includedPathsPatterns, @NonNull List<String> excludedPathsPatterns,
			@NonNull EPatternType patternType) {
		return new ArtifactIncludeExcludePatterns(includedPathsPatterns, excludedPathsPatterns, patternType);
	}

	/** Creates an include-excludes instance that includes everything and excludes nothing. */
	public static @NonNull ArtifactIncludeExcludePatterns createWithDefaultPatterns() {
		return createWithExcludedPathsPatterns(CollectionUtils.emptyList(), EPatternType.ANT);
	}

	private ArtifactIncludeExcludePatterns(List<String> includedPathsPatterns,
			List<String> excludedPathsPatterns, EPatternType patternType) {
		Objects.requireNonNull(includedPathsPatterns);
		Objects.requireNonNull(excludedPathsPatterns);

		var compiler = createPatternCompiler(patternType);
		this.includedPathsPatterns = CollectionUtils.map(includedPathsPatterns, compiler);
		this.excludedPathsPatterns = CollectionUtils.map(excludedPathsPatterns, compiler);
	}

	/** Creates a compiler that transforms patterns of the given pattern type to Java {@link Pattern}. */
	private static Function<String, Pattern> createPatternCompiler(EPatternType patternType) {
		return switch (patternType) {
			// Ant patterns become regular expressions, and false is passed as the second argument
			// for every Ant pattern.
			case ANT -> pattern -> AntPatternUtils.convertPattern(pattern, false);
			case REGEX -> Pattern::compile;
		};
	}

	/** Applies the configured include and exclude patterns to the given artifacts. */
	public @NonNull List<ArtifactStoreItemData> filterArtifacts(@NonNull Collection<ArtifactStoreItemData> artifacts) {
		// The include and exclude checks use full-path matches(), not find(), so a pattern must
		// cover the whole path.
		return CollectionUtils.filter(artifacts, this::matchesIncludesAndExcludes);
	}

	private boolean matchesIncludesAndExcludes(ArtifactStoreItemData item) {
		// Excludes win over includes. An empty include list filters out everything.
		return isIncluded(item) && !isExcluded(item);
	}

	/** Checks if the given item is matched by one of the include patterns. */
	private boolean isIncluded(ArtifactStoreItemData item) {
		return includedPathsPatterns.stream()
				.anyMatch(includePattern -> includePattern.matcher(item.getFullPath()).matches());
	}

	/** Checks if the given item is matched by one of the exclude patterns. */
	private boolean isExcluded(ArtifactStoreItemData item) {
		return excludedPathsPatterns.stream()
				.anyMatch(excludePattern -> excludePattern.matcher(item.getFullPath()).matches());
	}
}
