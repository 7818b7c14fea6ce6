package org.solmerio.engine.index.base;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/** Constants for index based analyses. */
public class IndexBasedAnalysisConstants {

	/** The languages supported by the index based analyses. */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.ABAP,
			ELanguage.ADA, ELanguage.COBOL, ELanguage.CPP, ELanguage.CS, ELanguage.DELPHI,
			ELanguage.HANA_VIEW, ELanguage.FORTRAN, ELanguage.GO, ELanguage.GROOVY, ELanguage.IEC61131,
			ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.LINE, ELanguage.MATLAB, ELanguage.NL_REQUIREMENTS,
			ELanguage.NL_TESTS, ELanguage.OPEN_CL, ELanguage.OSCRIPT, ELanguage.PHP, ELanguage.PLSQL,
			ELanguage.PYTHON, ELanguage.RUST, ELanguage.SIMULINK, ELanguage.SQLSCRIPT, ELanguage.VB,
			ELanguage.XML, ELanguage.XTEND, ELanguage.SWIFT, ELanguage.GOSU, ELanguage.KOTLIN,
			ELanguage.OBJECTIVE_C);

	/** Languages that do not contain code. */
	private static final Set<ELanguage> NON_CODE_LANGUAGES = EnumSet.of(ELanguage.NL_REQUIREMENTS,
			ELanguage.NL_TESTS, ELanguage.SIMULINK);

	/** Returns whether at least one of the given languages is a code language. */
	public static boolean containsCodeLanguage(Collection<ELanguage> languages) {
		// An empty collection returns false.
		for (ELanguage language : languages) {
			// Any language not in the non-code set counts as code, including languages outside
			// SUPPORTED_LANGUAGES.
			if (!NON_CODE_LANGUAGES.contains(language)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whether none of the given languages is supported by the index based analyses, i.e. structuring and
	 * cloning are disabled for all of them.
	 */
	public static boolean allLanguagesHaveStructuringAndCloningDisabled(Collection<ELanguage> languages) {
		return languages.stream().noneMatch(SUPPORTED_LANGUAGES::contains);
	}
}
