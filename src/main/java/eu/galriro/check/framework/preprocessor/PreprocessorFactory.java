/*
 * Turns a language into a preprocessor wrapped in an Optional, or into empty when that language
 * has none. PreprocessorUtils is asked first whether the language has a preprocessor at all, and
 * only then does the switch build the one for that language.
 */
package eu.galriro.check.framework.preprocessor;

import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.preprocessor.iec61131.Iec61131Preprocessor;
import eu.galriro.check.framework.preprocessor.rust.RustPreprocessor;
import eu.galriro.check.framework.preprocessor.swift.SwiftPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

/** Factory for creating preprocessors. */
public class PreprocessorFactory {

	/** Languages that are supported by the C preprocessor */
	public static final Set<ELanguage> C_PREPROCESSOR_LANGUAGES = EnumSet.of(ELanguage.CPP, ELanguage.CPP_MS_CLI,
			ELanguage.C, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);

	/**
	 * Creates a local preprocessor for the given language or empty if none exists.
	 */
	public static Optional<IPreprocessor> createLocalPreprocessor(ELanguage language) {
		// For any language PreprocessorUtils rejects, this returns empty before the switch, even
		// if a case below could build a preprocessor.
		if (!PreprocessorUtils.hasPreprocessor(language)) {
			return Optional.empty();
		}

		switch (language) {
		case ABAP:
			return Optional.of(new AbapPreprocessor());
		case RUST:
			return Optional.of(RustPreprocessor.withDefaultConfig());
		case CPP:
		case CPP_MS_CLI:
		case C:
		case OBJECTIVE_C:
		case OBJECTIVE_CPP:
			// The five C-family languages share this one configuration, and each call gets a newly
			// constructed macro provider.
			return Optional.of(new CPreprocessor(new ParsedMacroProvider(), true, true, null));
		case SWIFT:
			return Optional.of(SwiftPreprocessor.emptyConfigPreprocessor());
		case IEC61131:
			return Optional.of(new Iec61131Preprocessor());
		// Reached by languages that pass the check above but have no case here.
		default:
			return Optional.empty();
		}
	}

}
