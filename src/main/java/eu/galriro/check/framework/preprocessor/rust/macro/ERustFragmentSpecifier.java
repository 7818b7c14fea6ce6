package eu.galriro.check.framework.preprocessor.rust.macro;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Fragment specifiers for Rust macro metavariables.
 */
public enum ERustFragmentSpecifier {
	/** Matches identifiers: my_variable, SomeStruct */
	IDENTIFIER("ident"),

	/** Matches literal expressions: 42, "hello", 'c' */
	LITERAL("literal"),

	/** Matches token trees - a single token or delimited group: { ... } */
	TOKEN_TREE("tt"),

	/** Matches expressions */
	EXPRESSION("expr"),

	/** Matches types: i32, Vec<String> */
	TYPE("ty"),

	/** Matches paths: std::vec::Vec, crate::foo */
	PATH("path"),

	/** Matches patterns: Some(x), _, 1..=5 */
	PATTERN("pat"),

	/** Matches patterns as used for parameters */
	PATTERN_PARAM("pat_param"),

	/** Matches statements */
	STATEMENT("stmt"),

	/** Matches blocks: { ... } */
	BLOCK("block"),

	/** Matches items: fn foo() {}, struct Bar */
	ITEM("item"),

	/** Matches meta items (attribute content) */
	META("meta"),

	/** Matches lifetimes: 'a, 'static */
	LIFETIME("lifetime"),

	/** Matches visibilities: pub, pub(crate), or nothing */
	VISIBILITY("vis");

	private final String specifierName;
	/**
	 * The map is filled once in the static initializer and only read afterwards; specifier names
	 * must stay unique, or a later constant silently replaces an earlier one.
	 */
	private static final Map<String, ERustFragmentSpecifier> NAME_MAP = new HashMap<>();

	static {
		for (var spec : values()) {
			NAME_MAP.put(spec.specifierName, spec);
		}
	}

	ERustFragmentSpecifier(String specifierName) {
		this.specifierName = specifierName;
	}

	/**
	 * Parses a fragment specifier from its string representation.
	 *
	 * @param specifierName
	 *            the specifier string (e.g., "ident", "expr")
	 * @return the corresponding specifier, or {@code null} if not found
	 */
	public static @Nullable ERustFragmentSpecifier fromString(String specifierName) {
		// Lookup is case-sensitive and exact, so "Ident" or " ident" yields null just like an
		// unknown name.
		return NAME_MAP.get(specifierName);
	}
}
