package com.melnevo.index.repository;

import org.solmerio.engine.index.core.annotations.StepParameter;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ambiguous_language.AmbiguousLanguageResolutionUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Adds support for the language-mapping and configured-language parameters to a tree analyzing step. */
public class LanguageMappingSupport {

	/** The language mapping parameter to specify language mappings for path patterns */
	public static final String LANGUAGE_MAPPING_PARAMETER = "language-mapping";
	/**
	 * The parameter for selecting one or more languages to consider in the edge case where no language-mapping was
	 * configured and the scanner still couldn't find a language to associate to an unknown extension.
	 */
	public static final String CONFIGURED_LANGUAGE_PARAMETER = "configured-language";

	/**
	 * Maps ant patterns, matched against uniform paths, to the corresponding language.
	 */
	@StepParameter(value = LANGUAGE_MAPPING_PARAMETER, optional = true)
	@VisibleForTesting
	final PairList<String, ELanguage> languageMapping = new PairList<>();

	/**
	 * Compiled version of {@link #languageMapping}. This is computed from {@link #languageMapping} when
	 * {@link #determineLanguageInfo(String, String)} is called the first time.
	 */
	private PairList<Pattern, ELanguage> compiledLanguageMapping;

	/**
	 * This parameter is used in case a file was found for which no language mapping was configured. In this case, the
	 * languages defined with this parameter are used to resolve the language of the file from its uniform path and
	 * content.
	 */
	@StepParameter(value = CONFIGURED_LANGUAGE_PARAMETER, optional = true)
	@VisibleForTesting
	final Set<ELanguage> configuredLanguages = new HashSet<>();

	public LanguageInfo determineLanguageInfo(String uniformPath, String fileContent) throws SolmeRioException {
		// Compiled lazily on first use and cached, so changes to languageMapping after the first
		// call have no effect.
		if (compiledLanguageMapping == null) {
			compiledLanguageMapping = languageMapping.mapFirst(s -> AntPatternUtils.convertPatternSafe(s, false));
		}

		// Patterns are tried in configured order and the first full match wins, so more specific
		// patterns must come before broader ones.
		for (int i = 0; i < compiledLanguageMapping.size(); i++) {
			if (compiledLanguageMapping.getFirst(i).matcher(uniformPath).matches()) {
				return new LanguageInfo(compiledLanguageMapping.getSecond(i), true);
			}
		}

		// Reached only when no mapping matched; configuredLanguages may be empty, and the resolver
		// then works from path and content alone.
		return new LanguageInfo(AmbiguousLanguageResolutionUtils.getLanguageFromUniformPath(configuredLanguages,
				uniformPath, fileContent), false);
	}
}
