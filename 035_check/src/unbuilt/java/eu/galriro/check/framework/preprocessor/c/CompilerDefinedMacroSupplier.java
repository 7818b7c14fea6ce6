package eu.galriro.check.framework.preprocessor.c;

import static eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils.LOCATION_FOR_INTERNAL_DEFAULT_DEFINES;
import static eu.galriro.check.framework.preprocessor.c.MacroDefinition.parseMacroDefinition;

import com.google.common.collect.MoreCollectors;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor.FilePreprocessorContext;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.IncludedFilesContext;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Provider for macros which are defined by the compiler and which need to be expanded within the context of the
 * current compilation unit or TSPP run.
 */
class CompilerDefinedMacroSupplier {

	/**
	 * Keyed by macro name; onlyElement makes class initialization fail if two enum constants share
	 * a macroName.
	 */
	private final static Map<String, CompilerDefinedMacroNames> NAMES = Arrays.stream(CompilerDefinedMacroNames.values())
			.collect(Collectors.groupingBy(name -> name.macroName, MoreCollectors.onlyElement()));

	/**
	 * Searches for a built-in or internal macro with the given name and defines it accordingly.
	 * 
	 * @return A context-sensitive definition if a context-sensitive built-in macro with the given name exists,
	 *         otherwise it falls back to {@link MacroDefinition}.
	 */
	static Optional<MacroDefinition> getMacroForName(String macroName,
			IncludedFilesContext includedFiles, FilePreprocessorContext context) {

		CompilerDefinedMacroNames macroNameElement = NAMES.get(macroName);

		// Not a compiler-defined name; empty lets the caller look elsewhere.
		if(macroNameElement == null) {
			return Optional.empty();
		}

		switch (macroNameElement) {
		case FILE:
			return Optional.of(parseMacroDefinition("__FILE__ \"" + context.uniformPath + "\"",
					LOCATION_FOR_INTERNAL_DEFAULT_DEFINES, ELanguage.CPP));
		case LINE:
			// Adds one to context.lineNumber, so a lineNumber of 9 expands to 10.
			return Optional.of(parseMacroDefinition("__LINE__ " + (context.lineNumber + 1),
					LOCATION_FOR_INTERNAL_DEFAULT_DEFINES, ELanguage.CPP));
		case INCLUDE_LEVEL:
			/*
			 * GCC defines this macro to the depth in the file inclusion hierarchy, offset by one, i.e.
			 * not-included files get 0, their includes 1, and so on.
			 */
			return Optional.of(parseMacroDefinition("__INCLUDE_LEVEL__ " + (includedFiles.getCurrentIncludeHierarchy().size() - 1),
					LOCATION_FOR_INTERNAL_DEFAULT_DEFINES, ELanguage.CPP));
		case MELNEVO_IS_C:
			return Optional.of(getLanguageQueryMacro(CompilerDefinedMacroNames.MELNEVO_IS_C, ELanguage.C, context));
		case MELNEVO_IS_CPP:
			return Optional.of(getLanguageQueryMacro(CompilerDefinedMacroNames.MELNEVO_IS_CPP, ELanguage.CPP, context));
		case MELNEVO_IS_OBJECTIVE_C:
			return Optional.of(getLanguageQueryMacro(CompilerDefinedMacroNames.MELNEVO_IS_OBJECTIVE_C, ELanguage.OBJECTIVE_C, context));
		case MELNEVO_IS_OBJECTIVE_CPP:
			return Optional.of(getLanguageQueryMacro(CompilerDefinedMacroNames.MELNEVO_IS_OBJECTIVE_CPP, ELanguage.OBJECTIVE_CPP, context));
		default:
			// for all other built-in macros we do have a simple definition
			if(macroNameElement.macroDefinition == null) {
				// Reached only by constants without a fixed definition and without a case above;
				// empty is returned if the assertion does not throw.
				CCSMAssert.fail("missing case for context-sensitive default macro " + macroNameElement);
				return Optional.empty();
			}

			return Optional.of(macroNameElement.macroDefinition);

		}
	}

	private static MacroDefinition getLanguageQueryMacro(CompilerDefinedMacroNames macro, ELanguage queriedLanguage,
			FilePreprocessorContext context) {
		ELanguage actualLanguage = context.compilationUnitLanguage;
		// Expands to 1 or 0 so the macro works in #if conditions.
		String expansion = queriedLanguage == actualLanguage ? "1" : "0";
		// Parsed with the unit's own language, unlike the CPP used for the other dynamic macros.
		return parseMacroDefinition(macro.macroName + " " + expansion, LOCATION_FOR_INTERNAL_DEFAULT_DEFINES, actualLanguage);
	}

}
