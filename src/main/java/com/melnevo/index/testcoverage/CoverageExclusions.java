package com.melnevo.index.testcoverage;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Helper class to compute lines that should be excluded from coverage reports for given shallow entities and tokens.
 */
public final class CoverageExclusions {

	/**
	 * Strategy for Melnevo marker comments, applied to all languages.
	 */
	private static final ICoverageExclusionStrategy MARKER_COMMENT_STRATEGY = new MelnevoCommentCoverageExclusionStrategy();

	/** Strategy instances for those languages that define additional language-specific rules. */
	// enum map is ordered by its constants, which provides deterministic ordering
	private static final Map<ELanguage, ICoverageExclusionStrategy> LANGUAGE_STRATEGIES = createLanguageStrategies();

	/** Returns the set of lines that should be excluded from coverage reports for the given entities and tokens. */
	public static CompactLines computeExcludedFilteredLines(ELanguage language, List<ShallowEntity> entities,
															List<IToken> tokens) {
		// Marker comments apply to every language, so their result is the base that
		// language-specific lines are added to.
		CompactLines excludedLines = MARKER_COMMENT_STRATEGY.computeExcludedFilteredLines(entities, tokens);

		// Languages without an entry get only the marker-comment exclusions.
		ICoverageExclusionStrategy languageSpecificStrategy = LANGUAGE_STRATEGIES.get(language);
		if (languageSpecificStrategy != null) {
			// Results are unioned, so a line excluded by either strategy stays excluded.
			excludedLines.addAll(languageSpecificStrategy.computeExcludedFilteredLines(entities, tokens));
		}
		return excludedLines;
	}

	/**
	 * Builds a map from {@link ELanguage} to exclusion strategy, specifying the rules to be applied specifically for a given language (in
	 * addition to the Melnevo marker comments strategy).
	 */
	private static Map<ELanguage, ICoverageExclusionStrategy> createLanguageStrategies() {
		Map<ELanguage, ICoverageExclusionStrategy> strategies = new EnumMap<>(ELanguage.class);

		// One shared instance serves all C, C++ and managed C++ languages, so it must hold no
		// per-language state.
		CppCoverageExclusionStrategy cppStrategy = new CppCoverageExclusionStrategy();
		for (ELanguage cppLanguage : LanguageGroups.C_CPP_AND_MS_CLI) {
			strategies.put(cppLanguage, cppStrategy);
		}
		strategies.put(ELanguage.CS, new CsAnnotationCoverageExclusionStrategy());
		strategies.put(ELanguage.JAVASCRIPT, new JsCoverageExclusionStrategy());

		// Read-only view prevents callers from changing which strategies apply after class
		// initialization.
		return Collections.unmodifiableMap(strategies);
	}

	private CoverageExclusions() {
		// Throws so that even reflective instantiation of this static helper fails.
		throw new UtilsInstantiationNotSupportedException();
	}
}
