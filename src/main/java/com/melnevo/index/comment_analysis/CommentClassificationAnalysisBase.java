package com.melnevo.index.comment_analysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.IndexFinding;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Base class of the analyses that classify comments (e.g. as trivial or unrelated to the commented interface) and
 * report findings on them. Comment classification is only supported for some languages.
 */
public abstract class CommentClassificationAnalysisBase {

	/** The languages whose comments can be classified. */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = Collections
			.unmodifiableSet(EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.CPP, ELanguage.C));

	/** The findings of the analysis. */
	private final List<IndexFinding> findings = new ArrayList<>();

	/** Returns whether comment classification supports the language. */
	public static boolean isSupportedLanguage(@Nullable ELanguage language) {
		return language != null && SUPPORTED_LANGUAGES.contains(language);
	}

	/** Returns whether comment classification supports the language given by its name (as in analysis profiles). */
	public static boolean isSupportedLanguage(@Nullable String languageName) {
		if (languageName == null) {
			return false;
		}
		for (ELanguage language : SUPPORTED_LANGUAGES) {
			if (language.name().equalsIgnoreCase(languageName)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the supported languages. */
	public static Set<ELanguage> getSupportedLanguages() {
		return SUPPORTED_LANGUAGES;
	}

	/** Analyzes the comments of the elements (of supported languages) and records findings. */
	public abstract void performAnalysis(List<TokenElementInfo> elements);

	/** Records a finding. */
	protected void addFinding(IndexFinding finding) {
		findings.add(finding);
	}

	/** Returns the findings recorded by the analysis. */
	public List<IndexFinding> getFindings() {
		return findings;
	}
}
