package com.melnevo.index.code_clones;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;

import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.wia.WiaUtils;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Clone detection for work items (specification clones): which work item languages it supports and how their clones
 * are located.
 */
public final class CloneWiaUtils {

	/** The work item languages clone detection supports (spec and test items, but not issues). */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = Collections
			.unmodifiableSet(EnumSet.of(ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS));

	private CloneWiaUtils() {
	}

	/** Returns the work item languages clone detection supports. */
	public static Set<ELanguage> getSupportedLanguages() {
		return SUPPORTED_LANGUAGES;
	}

	/** Returns whether the languages contain one clone detection supports for work items. */
	public static boolean containsSupportedLanguage(Set<ELanguage> languages) {
		return languages.stream().anyMatch(SUPPORTED_LANGUAGES::contains);
	}

	/** Returns whether the language is a work item language that clone detection does not support. */
	public static boolean isUnsupportedWiaLanguage(@Nullable ELanguage language) {
		return WiaUtils.isWiaEnabledLanguage(language) && !SUPPORTED_LANGUAGES.contains(language);
	}

	/**
	 * Returns the location to report for a clone in a work item: the whole work item, as the regions of work items are
	 * not fine-grained enough for the regions of clones. Clones of code have no such location.
	 */
	public static Optional<ElementLocation> getWorkItemCloneLocation(Clone clone) {
		if (!WiaUtils.isWorkItemPath(clone.getUniformPath())) {
			return Optional.empty();
		}
		return Optional.of(new ElementLocation(clone.getUniformPath()));
	}
}
