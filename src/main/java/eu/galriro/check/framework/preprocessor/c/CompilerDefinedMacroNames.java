package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Collection of macro names defined by compilers. The definition of each macro
 * returns a reasonable default definition.
 */
/* package */ enum CompilerDefinedMacroNames {
	// Default definitions for common compiler-defined macros, used as fallback.

	TIME("__TIME__", " \"12:00:00\""),
	/**
	 * The definition text is appended directly to the name, so the leading space makes these
	 * object-like macros, e.g. "__STDC__" + " 1" parses as __STDC__ with replacement 1. The double
	 * space follows the standard __DATE__ layout, which pads a one-digit day with a space.
	 */
	DATE("__DATE__", " \"Jan  1 2020\""),
	STDC_HOSTED("__STDC_HOSTED__", " 1"),
	STDC("__STDC__", " 1"),
	STDC_ISO_10646("__STDC_ISO_10646__", " 201706L"),

	/* Pragma-defines */
	PRAGMA1("_Pragma", "(x) x"),
	/**
	 * No space before "(", so the name becomes a function-like macro that expands to its argument.
	 */
	PRAGMA2("__pragma", "(x) x"),
	
	/* Special defines, lexer has to replace these with respective value */
	FILE("__FILE__"),
	/**
	 * Like __FILE__, these entries have no definition text, so getDefinition returns null for
	 * them.
	 */
	LINE("__LINE__"),
	INCLUDE_LEVEL("__INCLUDE_LEVEL__"),

	/* Custom extensions */
	COUNTER("__COUNTER__", " 0"),
	SIZE_TYPE("__SIZE_TYPE__", " long unsigned int"),
	PTRDIFF_TYPE("__PTRDIFF_TYPE__", " long int"),
	WCHAR_TYPE("__WCHAR_TYPE__", " int"),
	WINT_TYPE("__WINT_TYPE__", " unsigned int"),
	INTMAX_TYPE("__INTMAX_TYPE__", " long int"),
	UINTMAX_TYPE("__UINTMAX_TYPE__", " long unsigned int"),
	SIG_ATOMIC_TYPE("__SIG_ATOMIC_TYPE__", " int"),
	INT8_TYPE("__INT8_TYPE__", " signed char"),
	INT16_TYPE("__INT16_TYPE__", " short int"),
	INT32_TYPE("__INT32_TYPE__", " int"),
	INT64_TYPE("__INT64_TYPE__", " long int"),
	UINT8_TYPE("__UINT8_TYPE__", " unsigned char"),
	UINT16_TYPE("__UINT16_TYPE__", " short unsigned int"),
	UINT32_TYPE("__UINT32_TYPE__", " unsigned int"),
	UINT64_TYPE("__UINT64_TYPE__", " long unsigned int"),
	INT_LEAST8_TYPE("__INT_LEAST8_TYPE__", " signed char"),
	INT_LEAST16_TYPE("__INT_LEAST16_TYPE__", " short int"),
	INT_LEAST32_TYPE("__INT_LEAST32_TYPE__", " int"),
	INT_LEAST64_TYPE("__INT_LEAST64_TYPE__", " long int"),
	UINT_LEAST8_TYPE("__UINT_LEAST8_TYPE__", " unsigned char"),
	UINT_LEAST16_TYPE("__UINT_LEAST16_TYPE__", " short unsigned int"),
	UINT_LEAST32_TYPE("__UINT_LEAST32_TYPE__", " unsigned int"),
	UINT_LEAST64_TYPE("__UINT_LEAST64_TYPE__", " long unsigned int"),
	INT_FAST8_TYPE("__INT_FAST8_TYPE__", " signed char"),
	INT_FAST16_TYPE("__INT_FAST16_TYPE__", " long int"),
	INT_FAST32_TYPE("__INT_FAST32_TYPE__", " long int"),
	INT_FAST64_TYPE("__INT_FAST64_TYPE__", " long int"),
	UINT_FAST8_TYPE("__UINT_FAST8_TYPE__", " unsigned char"),
	UINT_FAST16_TYPE("__UINT_FAST16_TYPE__", " long unsigned int"),
	UINT_FAST32_TYPE("__UINT_FAST32_TYPE__", " long unsigned int"),
	UINT_FAST64_TYPE("__UINT_FAST64_TYPE__", " long unsigned int"),
	INTPTR_TYPE("__INTPTR_TYPE__", " long int"),
	UINTPTR_TYPE("__UINTPTR_TYPE__", " long unsigned int"),
	/**
	 * Empty text yields an empty replacement list, which the check in getDefinition requires.
	 */
	USER_LABEL_PREFIX("__USER_LABEL_PREFIX__", ""),

	/* Defines used by Melnevo for conditional compilation. */
	MELNEVO_FILE("__MELNEVO_FILE_MATCHES", "(regex) Melnevo will match the regex to the current path and evaluate this to 0 or 1."),
	/**
	 * These entries have no definition text, so getDefinition returns null for them.
	 */
	MELNEVO_IS_C("__MELNEVO_IS_C__"),
	MELNEVO_IS_CPP("__MELNEVO_IS_CPP__"),
	MELNEVO_IS_OBJECTIVE_C("__MELNEVO_IS_OBJECTIVE_C__"),
	MELNEVO_IS_OBJECTIVE_CPP("__MELNEVO_IS_OBJECTIVE_CPP__"),

	/* Builtin condition function names. We treat them as macros for ease of use in the preprocessor. */
	HAS_INCLUDE(BuiltinConditionFunctionNames.HAS_INCLUDE, "(file) this text is never used (evaluation is implemented in a special function)"),
	/**
	 * Each text parses as a one-parameter function-like macro. The replacement must stay
	 * non-empty, because getDefinition requires a non-empty replacement list for non-empty text.
	 * Names come from BuiltinConditionFunctionNames so the entries stay in line with ALL.
	 */
	HAS_INCLUDE_NEXT(BuiltinConditionFunctionNames.HAS_INCLUDE_NEXT, "(file) this text is never used (evaluation is implemented in a special function)"),
	HAS_BUILTIN(BuiltinConditionFunctionNames.HAS_BUILTIN, "(x) never used (evaluation is implemented in a special function)"),
	HAS_CONSTEXPR_BUILTIN(BuiltinConditionFunctionNames.HAS_CONSTEXPR_BUILTIN, "(x) never used (evaluation is implemented in a special function)"),
	HAS_FEATURE(BuiltinConditionFunctionNames.HAS_FEATURE, "(x) never used (evaluation is implemented in a special function)"),
	HAS_EXTENSION(BuiltinConditionFunctionNames.HAS_EXTENSION, "(x) never used (evaluation is implemented in a special function)"),
	HAS_ATTRIBUTE(BuiltinConditionFunctionNames.HAS_ATTRIBUTE, "(x) never used (evaluation is implemented in a special function)"),
	HAS_CPP_ATTRIBUTE(BuiltinConditionFunctionNames.HAS_CPP_ATTRIBUTE, "(x) never used (evaluation is implemented in a special function)"),
	HAS_C_ATTRIBUTE(BuiltinConditionFunctionNames.HAS_C_ATTRIBUTE, "(x) never used (evaluation is implemented in a special function)"),
	HAS_DECLSPEC_ATTRIBUTE(BuiltinConditionFunctionNames.HAS_DECLSPEC_ATTRIBUTE, "(x) never used (evaluation is implemented in a special function)"),
	HAS_WARNING(BuiltinConditionFunctionNames.HAS_WARNING, "(x) never used (evaluation is implemented in a special function)"),
	IS_IDENTIFIER(BuiltinConditionFunctionNames.IS_IDENTIFIER, "(x) never used (evaluation is implemented in a special function)"),
	BUILDING_MODULE(BuiltinConditionFunctionNames.BUILDING_MODULE, "(x) never used (evaluation is implemented in a special function)"),
	IS_TARGET_ARCH(BuiltinConditionFunctionNames.IS_TARGET_ARCH, "(x) never used (evaluation is implemented in a special function)"),
	IS_TARGET_OS(BuiltinConditionFunctionNames.IS_TARGET_OS, "(x) never used (evaluation is implemented in a special function)"),
	IS_TARGET_VENDOR(BuiltinConditionFunctionNames.IS_TARGET_VENDOR, "(x) never used (evaluation is implemented in a special function)"),
	IS_TARGET_ENVIRONMENT(BuiltinConditionFunctionNames.IS_TARGET_ENVIRONMENT, "(x) never used (evaluation is implemented in a special function)"),

	/* Conventional keywords and defines that are defined as empty */
	FASTCALL("__fastcall", ""),
	/**
	 * An empty replacement removes the keyword from code, e.g. "int __stdcall f()" becomes "int
	 * f()".
	 */
	EXPORT("__export", ""),
	FORCE_INLINE("__forceinline", ""),
	C_DECL("_cdecl", ""),
	STDCALL1("_stdcall", ""),
	STDCALL2("__stdcall", ""),
	WINAPI("WINAPI", ""),
	APIENTRY("APIENTRY", ""),
	CALLBACK("CALLBACK", ""),
	STD_METHOD_CALL("STDMETHODCALLTYPE", ""),
	Q_EXPORT("Q_EXPORT", ""),
	DML_C("DML_c", ""),
	DML_CALLBACK("DM_CALLBACK", ""),
	ONE("__1", ""),
	TWO("__2", ""),
	THREE("__3", ""),
	FOUR("__4", ""),
	FIVE("__5", ""),
	SIX("__6", ""),
	SEVEN("__7", ""),
	DM_ENTRY("DM_ENTRY", ""),
	DM_PASCAL("DML_pascal", ""),
	DM_DEFAULT("DML_default", ""),
	IGVPWORD_API("IGVPWORD_API", "");

	/** The name of the macro. */
	public final String macroName;

	/** The macro definition, i.e. a parameters part and a replacement list. */
	private final String macroDefinitionText;

	/** The definition as parsed for C++, or null if the macro has no definition text. */
	public final MacroDefinition macroDefinition;

	/** The parsed macro definition per parser language */
	private final ConcurrentHashMap<ELanguage, MacroDefinition> macroDefinitionByLanguage;

	/** The macro name doesn't have a definition text */
	private CompilerDefinedMacroNames(String macroName) {
		// A null map marks an entry without a definition and makes getDefinition return null.
		this.macroName = macroName;
		this.macroDefinitionText = null;
		this.macroDefinitionByLanguage = null;
		this.macroDefinition = null;
	}

	/** The macro name and the definition text */
	private CompilerDefinedMacroNames(String macroName, String macroDefinitionText) {
		this.macroName = macroName;
		this.macroDefinitionText = macroDefinitionText;
		// Enum constants are shared across all threads, so the per-language cache is a concurrent
		// map.
		this.macroDefinitionByLanguage = new ConcurrentHashMap<>();
		this.macroDefinition = MacroDefinition.parseMacroDefinition(macroName + macroDefinitionText,
				CPreprocessingUtils.LOCATION_FOR_INTERNAL_DEFAULT_DEFINES, ELanguage.CPP);
		// Null text here would later fail when it is concatenated and parsed.
		CCSMAssert.isNotNull(this.macroDefinitionText, "Macro definition text must not be null.");
	}

	/**
	 * The {@link MacroDefinition} for the given language as parsed with the
	 * {@link MacroDefinition#parseMacroDefinition(String, SourceElementLocation, ELanguage)}
	 * method or null if {@link #macroDefinitionText} is null
	 */
	public MacroDefinition getDefinition(ELanguage language) {
		// Name-only entries such as __LINE__ have nothing to parse.
		if (macroDefinitionByLanguage == null) {
			return null;
		}

		// Parsing depends on the language, so results are cached per language after the first
		// request.
		if (macroDefinitionByLanguage.containsKey(language)) {
			return macroDefinitionByLanguage.get(language);
		}

		// Name and text are concatenated without a separator, so the text's own leading space or
		// "(" decides object-like versus function-like.
		MacroDefinition value = MacroDefinition.parseMacroDefinition(
				macroName + macroDefinitionText, CPreprocessingUtils.LOCATION_FOR_INTERNAL_DEFAULT_DEFINES, language);

		// Fails if the text changed the parsed name, e.g. text "1" without a leading space would
		// produce the name "__STDC__1".
		CCSMAssert.isTrue(macroName.equals(value.macroName), () -> "Name of compiler-defined macro " + value.macroName
				+ " does not match expected name " + macroName);
		// Empty text must give an empty replacement list, and non-empty text a non-empty one. The
		// message mentions only the first case.
		CCSMAssert.isTrue(value.replacementList.isEmpty() == macroDefinitionText.isEmpty(),
				() -> "Replacement list of compiler-defined macro " + value.macroName + " must be empty.");
		macroDefinitionByLanguage.put(language, value);
		return value;
	}

	/**
	 * Provides names of builtin condition functions such as {@code __has_include}.
	 * Builtin condition functions are treated as macros for ease of use in the
	 * preprocessor.
	 */
	/* package */ static final class BuiltinConditionFunctionNames {
		/** {@code __has_include} name. */
		public static final String HAS_INCLUDE = "__has_include";

		/** {@code __has_include_next} name. */
		public static final String HAS_INCLUDE_NEXT = "__has_include_next";

		/** {@code __has_builtin} name. */
		public static final String HAS_BUILTIN = "__has_builtin";

		/** {@code __has_constexpr_builtin} name. */
		public static final String HAS_CONSTEXPR_BUILTIN = "__has_constexpr_builtin";

		/** {@code __has_feature} name. */
		public static final String HAS_FEATURE = "__has_feature";

		/** {@code __has_extension} name. */
		public static final String HAS_EXTENSION = "__has_extension";

		/** {@code __has_attribute} name. */
		public static final String HAS_ATTRIBUTE = "__has_attribute";

		/** {@code __has_cpp_attribute} name. */
		public static final String HAS_CPP_ATTRIBUTE = "__has_cpp_attribute";

		/** {@code __has_c_attribute} name. */
		public static final String HAS_C_ATTRIBUTE = "__has_c_attribute";

		/** {@code __has_declspec_attribute} name. */
		public static final String HAS_DECLSPEC_ATTRIBUTE = "__has_declspec_attribute";

		/** {@code __has_warning} name. */
		public static final String HAS_WARNING = "__has_warning";

		/** {@code __is_identifier} name. */
		public static final String IS_IDENTIFIER = "__is_identifier";

		/** {@code __building_module} name. */
		public static final String BUILDING_MODULE = "__building_module";

		/** {@code __is_target_arch} name. */
		public static final String IS_TARGET_ARCH = "__is_target_arch";

		/** {@code __is_target_os} name. */
		public static final String IS_TARGET_OS = "__is_target_os";

		/** {@code __is_target_vendor} name. */
		public static final String IS_TARGET_VENDOR = "__is_target_vendor";

		/** {@code __is_target_environment} name. */
		public static final String IS_TARGET_ENVIRONMENT = "__is_target_environment";

		/** Collection of all builtin condition functions. */
		public static final Set<String> ALL = Set.of(HAS_INCLUDE, HAS_INCLUDE_NEXT, HAS_BUILTIN, HAS_CONSTEXPR_BUILTIN,
				HAS_FEATURE, HAS_EXTENSION, HAS_ATTRIBUTE, HAS_CPP_ATTRIBUTE, HAS_C_ATTRIBUTE, HAS_DECLSPEC_ATTRIBUTE,
				HAS_WARNING, IS_IDENTIFIER, BUILDING_MODULE, IS_TARGET_ARCH, IS_TARGET_OS, IS_TARGET_VENDOR,
				IS_TARGET_ENVIRONMENT);

		/**
		 * Throwing stops instantiation even through reflection.
		 */
		private BuiltinConditionFunctionNames() {
			throw new UtilsInstantiationNotSupportedException();
		}
	}

}
