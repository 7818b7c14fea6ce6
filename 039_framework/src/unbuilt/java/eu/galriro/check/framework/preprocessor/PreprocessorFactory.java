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

/**
 * A factory class to create a new compiler preprocessor emulator.
 */
public class PreprocessorFactory {

	/**
	 * C-like languages where we might need to apply the preprocessor.
	 */
	public static final Set<ELanguage> C_PREPROCESSOR_LANGUAGES = //
			EnumSet.of(ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);

	/**
	 * Creates a preprocessor emulation for the given language, or an empty
	 * optional if the language has no preprocessor.
	 */
	public static Optional<IPreprocessor> createLocalPreprocessor(ELanguage language) {
		// Languages without a preprocessor return empty here, so the switch below only sees
		// languages that passed this check.
		if (!PreprocessorUtils.hasPreprocessor(language)) {
			return Optional.empty();
		}

		switch (language) {
		case ABAP:
			return Optional.of(new AbapPreprocessor());

		case OBJECTIVE_CPP:
		case OBJECTIVE_C:
		case CPP_MS_CLI:
		case CPP:
		case C:
			// All C-family languages share one CPreprocessor setup, and each call builds a new
			// ParsedMacroProvider instance for it.
			return Optional.of(new CPreprocessor(new ParsedMacroProvider(), true, true));

		case IEC61131:
			return Optional.of(new Iec61131Preprocessor());

		case RUST:
			return Optional.of(RustPreprocessor.withDefaultConfig());

		case SWIFT:
			return Optional.of(SwiftPreprocessor.emptyConfigPreprocessor());

		// Reached by a language that passes the check above but has no case in this switch.
		default:
			return Optional.empty();

		}
	}
}
