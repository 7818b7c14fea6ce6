package eu.galriro.check.framework.preprocessor.c;

import com.google.common.collect.MoreCollectors;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Supplies compiler defined macros, see {@link CompilerDefinedMacroNames}. */
class CompilerDefinedMacroSupplier {

	/**
	 * onlyElement throws if two constants share a macro name, so a duplicate fails when the class
	 * is initialized.
	 */
	private static final Map<String, CompilerDefinedMacroNames> NAMES = Arrays.stream(CompilerDefinedMacroNames.values())
			.collect(Collectors.groupingBy(name -> name.macroName, MoreCollectors.onlyElement()));

	/**
	 * Creates the compiler defined macro with the given name for the current context.
	 * @param macroName The name of the macro.
	 * @param includedFiles The context of included files.
	 * @param context The current context.
	 * @return The optional macro definition.
	 */
	static Optional<MacroDefinition> getMacroForName(String macroName, CPreprocessor.IncludedFilesContext includedFiles,
			CPreprocessor.FilePreprocessorContext context) {
		// Unknown names are not compiler-defined, so this is empty rather than an error.
		CompilerDefinedMacroNames macroNameElement = NAMES.get(macroName);
		if (macroNameElement == null) {
			return Optional.empty();
		}

		switch (macroNameElement) {
		case FILE:
			// expands to a string literal containing the uniform path
			return Optional.of(MacroDefinition.parseMacroDefinition("__FILE__ \"" + context.uniformPath + "\"",
					CPreprocessingUtils.LOCATION_FOR_INTERNAL_DEFAULT_DEFINES, context.translationUnitLanguage));

		// One is subtracted from the hierarchy size, so a hierarchy of two files gives level 1.
		case INCLUDE_LEVEL:
			// GCC extension to determine the '__INCLUDE_LEVEL__'
			return Optional.of(MacroDefinition.parseMacroDefinition(
					"__INCLUDE_LEVEL__ " + (includedFiles.getCurrentIncludeHierarchy().size() - 1),
					CPreprocessingUtils.LOCATION_FOR_INTERNAL_DEFAULT_DEFINES, context.translationUnitLanguage));

		// Built on each request because the value depends on the current line.
		case LINE:
			return Optional
					.of(MacroDefinition.parseMacroDefinition("__LINE__ " + ((context.lineNumber + 1)), // start with line no. 1
							CPreprocessingUtils.LOCATION_FOR_INTERNAL_DEFAULT_DEFINES, context.translationUnitLanguage));

		// Compares exact languages, so MELNEVO_IS_CPP expands to 0 in a CPP_MS_CLI or C unit.
		case MELNEVO_IS_C:
			return Optional.of(getLanguageQueryMacro(CompilerDefinedMacroNames.MELNEVO_IS_C, ELanguage.C, context));

		case MELNEVO_IS_CPP:
			return Optional.of(getLanguageQueryMacro(CompilerDefinedMacroNames.MELNEVO_IS_CPP, ELanguage.CPP, context));

		case MELNEVO_IS_OBJECTIVE_C:
			return Optional.of(getLanguageQueryMacro(CompilerDefinedMacroNames.MELNEVO_IS_OBJECTIVE_C,
					ELanguage.OBJECTIVE_C, context));

		case MELNEVO_IS_OBJECTIVE_CPP:
			return Optional.of(getLanguageQueryMacro(CompilerDefinedMacroNames.MELNEVO_IS_OBJECTIVE_CPP,
					ELanguage.OBJECTIVE_CPP, context));

		// All other macros have a fixed definition per language.
		default:
			// A null definition means a context-dependent macro that has no case above. The return
			// is reached only if the failure does not throw.
			if (macroNameElement.getDefinition(context.translationUnitLanguage) == null) {
				CCSMAssert.fail("missing case for context-sensitive default macro " + macroNameElement);
				return Optional.empty();
			}
			return Optional.ofNullable(macroNameElement.getDefinition(context.translationUnitLanguage));
		}
	}

	private static MacroDefinition getLanguageQueryMacro(CompilerDefinedMacroNames macro, ELanguage queriedLanguage,
			CPreprocessor.FilePreprocessorContext context) {
		ELanguage actualLanguage = context.translationUnitLanguage;
		
		String expansion = (queriedLanguage == actualLanguage) ? "1" : "0";
		
		return MacroDefinition.parseMacroDefinition(macro.macroName + " " + expansion,
				CPreprocessingUtils.LOCATION_FOR_INTERNAL_DEFAULT_DEFINES, actualLanguage);
	}
}
