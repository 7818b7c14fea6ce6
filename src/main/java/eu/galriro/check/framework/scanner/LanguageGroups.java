package eu.galriro.check.framework.scanner;

import java.util.EnumSet;

import static eu.galriro.check.framework.scanner.ELanguage.*;

/**
 * Groups of languages that share scanning, parsing or analysis support.
 */
public final class LanguageGroups {

	/** C, C++ and MS C++/CLI. */
	public static final EnumSet<ELanguage> C_CPP_AND_MS_CLI = EnumSet.of(C, CPP, CPP_MS_CLI);

	/** Objective-C and Objective-C++. */
	public static final EnumSet<ELanguage> OBJECTIVE_C_AND_OBJECTIVE_CPP = EnumSet.of(OBJECTIVE_C, OBJECTIVE_CPP);

	/** C and all languages derived from it, i.e. those handled by the C preprocessor. */
	public static final EnumSet<ELanguage> C_AND_DERIVATIVES = EnumSet.of(C, CPP, CPP_MS_CLI, OBJECTIVE_C,
			OBJECTIVE_CPP);

	/** C++ and the languages derived from it. */
	public static final EnumSet<ELanguage> CPP_AND_DERIVATIVES = EnumSet.of(CPP, CPP_MS_CLI, OBJECTIVE_CPP);

	/** The languages of SAP systems. */
	public static final EnumSet<ELanguage> SAP_LANGUAGES = EnumSet.of(ABAP, ABAP_DDIC, ABAP_CDS, ABAPDOC);

	private LanguageGroups() {
		// utility class
	}
}
