package eu.galriro.check.framework.preprocessor.rust.builtin;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Rust built-in macros (language defined). These can be recognized by name
 * without requiring system header access. Macros like {@code include!},
 * {@code include_str!}, {@code include_bytes!}, {@code env!},
 * {@code option_env!}, {@code concat!}, and {@code stringify!} are all
 * built-in macros defined by the Rust language itself.
 */
public enum ERustBuiltinMacro {
	//@formatter:off
	/** Configuration-based compilation inclusion */
	CFG                     ("cfg"),
	/** Convert expression to string literal */
	STRINGIFY               ("stringify"),
	/** Concatenate string literals at compile time */
	CONCAT                  ("concat"),
	/** Returns current file name as &'static str */
	FILE                    ("file"),
	/** Current line number */
	LINE                    ("line"),
	/** Current column number */
	COLUMN                  ("column"),
	/** Current module path */
	MODULE_PATH             ("module_path"),
	/** Include file as expression */
	INCLUDE                 ("include"),
	/** Include UTF-8 file as &'static str */
	INCLUDE_STR             ("include_str"),
	/** Include binary file as &'static [u8] */
	INCLUDE_BYTES           ("include_bytes"),
	/** Environment variable at compile time */
	ENV                     ("env"),
	/** Optional environment variable at compile time */
	OPTION_ENV              ("option_env"),
	/** Compile-time error with message */
	COMPILE_ERROR           ("compile_error"),
	/** Concatenate identifiers */
	CONCAT_IDENTS           ("concat_idents"),
	/** Concatenate byte string literals */
	CONCAT_BYTES            ("concat_bytes");
	//@formatter:on

	/** The macro name (without ! suffix) */
	public final String macroName;

	/**
	 * Filled once in the static block from values(); macro names are unique, so no entry is
	 * overwritten.
	 */
	private static final Map<String, ERustBuiltinMacro> NAME_MAP = new HashMap<>();

	static {
		for (ERustBuiltinMacro macro : values()) {
			NAME_MAP.put(macro.macroName, macro);
		}
	}

	ERustBuiltinMacro(String macroName) {
		this.macroName = macroName;
	}

	/**
	 * Returns the enum value for the given macro name, or {@code null} if not a builtin.
	 */
	public static @Nullable ERustBuiltinMacro fromName(String name) {
		// Lookup is by exact name without the trailing `!`; an unknown or differently cased name
		// returns null.
		return NAME_MAP.get(name);
	}

	/**
	 * Checks if this macro requires file system access during preprocessing.
	 * These macros read files at compile time.
	 */
	public boolean requiresFileAccess() {
		// Only the three include variants read files; env and option_env read compile-time
		// environment values, not files, and are excluded.
		return this == INCLUDE || this == INCLUDE_STR || this == INCLUDE_BYTES;
	}
}
