package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Optional;

/**
 * Provides language-specific analyzers that can tell whether the specific
 * shallow entity in question has some language-specific traits.
 */
public final class LanguageFeatureParser {

	/** Access language-specific features of {@link ELanguage#ABAP}. */
	public final static AbapLanguageFeatureParser ABAP = new AbapLanguageFeatureParser();

	/** Access language-specific features of {@link ELanguage#CPP}. */
	public final static CppLanguageFeatureParser CPP = CppLanguageFeatureParser.createParser(true);

	/** Access language-specific features of {@link ELanguage#C}. */
	public final static CppLanguageFeatureParser C = CppLanguageFeatureParser.createParser(false);

	/** Access language-specific features of {@link ELanguage#CS}. */
	public final static CsLanguageFeatureParser CS = new CsLanguageFeatureParser();

	/** Access language-specific features of {@link ELanguage#JAVA}. */
	public final static JavaLanguageFeatureParser JAVA = new JavaLanguageFeatureParser();

	/** Access language-specific features of {@link ELanguage#MATLAB}. */
	public final static MatlabLanguageFeatureParser MATLAB = new MatlabLanguageFeatureParser();

	/** Access language-specific features of {@link ELanguage#PYTHON}. */
	public final static PythonLanguageFeatureParser PYTHON = new PythonLanguageFeatureParser();

	/** Access language-specific features of {@link ELanguage#OBJECTIVE_C}. */
	public final static ObjectiveCLanguageFeatureParser OBJECTIVE_C = new ObjectiveCLanguageFeatureParser();

	/** Access language-specific features of {@link ELanguage#OBJECTIVE_CPP}. */
	public final static ObjectiveCppLanguageFeatureParser OBJECTIVE_CPP = new ObjectiveCppLanguageFeatureParser();

	/** Access language-specific features of {@link ELanguage#JAVASCRIPT}. */
	public final static JavaScriptLanguageFeatureParser JAVASCRIPT = new JavaScriptLanguageFeatureParser();

	/** Access language-specific features of {@link ELanguage#VB}. */
	public final static VisualBasicLanguageFeatureParser VB = new VisualBasicLanguageFeatureParser();

	/** Access language-specific features of {@link ELanguage#RUST}. */
	public final static RustLanguageFeatureParser RUST = new RustLanguageFeatureParser();

	/**
	 * @param language
	 *            the language.
	 * @return the parser for the given language.
	 */
	public static Optional<ILanguageFeatureParser> getInstance(ELanguage language) {
		// A switch expression needs every case covered; default maps all other languages to null
		// so the result is an empty Optional instead of an exception.
		return Optional.ofNullable(switch (language) {
		// Each constant is a shared instance created once at class load, so callers always receive
		// the same parser object per language.
		case ABAP -> ABAP;
		// CPP and C use the same parser class, differing only in the flag passed to createParser.
		case CPP -> CPP;
		case C -> C;
		case CS -> CS;
		case JAVA -> JAVA;
		case MATLAB -> MATLAB;
		case PYTHON -> PYTHON;
		case OBJECTIVE_C -> OBJECTIVE_C;
		case OBJECTIVE_CPP -> OBJECTIVE_CPP;
		case JAVASCRIPT -> JAVASCRIPT;
		case VB -> VB;
		case RUST -> RUST;
		default -> null;
		});
	}

}
