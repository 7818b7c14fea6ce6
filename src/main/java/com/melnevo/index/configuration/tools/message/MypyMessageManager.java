/*
 * Maps Mypy error codes to readable check names and default enablements, held in one instance that
 * is built eagerly. The constructor fills an insertion-ordered map from a fixed table, and no
 * method changes that map afterwards. Every lookup goes by the exact, case-sensitive error code.
 * For an unknown code, getReadableNameFor returns the code itself, while getFindingsGroupNameFor
 * returns null, so callers can check hasRule first.
 */
package com.melnevo.index.configuration.tools.message;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The checks of Mypy: its error codes (as documented by Mypy). The codes Mypy enables by default are enabled, the
 * optional ones are off. Each error code forms its own findings group, named like the check.
 */
public final class MypyMessageManager implements IMessageManager {

	/** The name of the findings category. */
	private static final String CATEGORY_NAME = "Mypy";

	/**
	 * Created when the class is initialized, so getInstance needs no null check or
	 * synchronization.
	 */
	private static final MypyMessageManager INSTANCE = new MypyMessageManager();

	/** A Mypy check. */
	public static final class MypyRule {

		/** The readable name of the check. */
		public final String errorName;

		/** The error code Mypy reports (e.g. "attr-defined"). */
		public final String errorCode;

		/** The default enablement of its findings. */
		public final EFindingEnablement defaultEnablement;

		/**
		 * Private, so rule instances come only from the rule factory below; all fields are final,
		 * so a rule never changes once the table is built.
		 */
		private MypyRule(String errorName, String errorCode, EFindingEnablement defaultEnablement) {
			this.errorName = errorName;
			this.errorCode = errorCode;
			this.defaultEnablement = defaultEnablement;
		}
	}

	/** The rules by error code. */
	private final Map<String, MypyRule> rulesByErrorCode = new LinkedHashMap<>();

	/**
	 * Fills rulesByErrorCode in table order, which getMypyRules then reproduces. If an error code
	 * appeared twice, the later entry would replace the earlier one but keep the earlier one's
	 * position in the map.
	 */
	private MypyMessageManager() {
		// Each entry gives the readable name, the error code and the default enablement, in that
		// order; the readable name also serves as the findings group name.
		for (MypyRule rule : List.of(
			rule("Check that attribute exists", "attr-defined", EFindingEnablement.YELLOW),
			rule("Check that attribute exists in each union item", "union-attr", EFindingEnablement.YELLOW),
			rule("Check that name is defined", "name-defined", EFindingEnablement.YELLOW),
			rule("Check that variable is not used before it is defined", "used-before-def", EFindingEnablement.YELLOW),
			rule("Check arguments in calls", "call-arg", EFindingEnablement.YELLOW),
			rule("Check argument types", "arg-type", EFindingEnablement.YELLOW),
			rule("Check calls to overloaded functions", "call-overload", EFindingEnablement.YELLOW),
			rule("Check validity of types", "valid-type", EFindingEnablement.YELLOW),
			rule("Require annotation if variable type is unclear", "var-annotated", EFindingEnablement.YELLOW),
			rule("Check validity of overrides", "override", EFindingEnablement.YELLOW),
			rule("Check that function returns a value", "return", EFindingEnablement.YELLOW),
			rule("Check that functions do not have empty bodies outside stubs", "empty-body", EFindingEnablement.YELLOW),
			rule("Check that return value is compatible", "return-value", EFindingEnablement.YELLOW),
			rule("Check types in assignment statement", "assignment", EFindingEnablement.YELLOW),
			rule("Check that assignment target is not a method", "method-assign", EFindingEnablement.YELLOW),
			rule("Check type variable values", "type-var", EFindingEnablement.YELLOW),
			rule("Check uses of various operators", "operator", EFindingEnablement.YELLOW),
			rule("Check indexing operations", "index", EFindingEnablement.YELLOW),
			rule("Check list items", "list-item", EFindingEnablement.YELLOW),
			rule("Check dict items", "dict-item", EFindingEnablement.YELLOW),
			rule("Check TypedDict items", "typeddict-item", EFindingEnablement.YELLOW),
			rule("Check TypedDict keys", "typeddict-unknown-key", EFindingEnablement.YELLOW),
			rule("Check that type of target is known", "has-type", EFindingEnablement.YELLOW),
			rule("Check for an issue with imports", "import", EFindingEnablement.YELLOW),
			rule("Check that import target can be found", "import-not-found", EFindingEnablement.YELLOW),
			rule("Check that import target can be found with type information", "import-untyped", EFindingEnablement.YELLOW),
			rule("Check that each name is defined once", "no-redef", EFindingEnablement.YELLOW),
			rule("Check that called function returns a value", "func-returns-value", EFindingEnablement.YELLOW),
			rule("Check instantiation of abstract classes", "abstract", EFindingEnablement.YELLOW),
			rule("Safe handling of abstract type object types", "type-abstract", EFindingEnablement.YELLOW),
			rule("Check that call to an abstract method via super is valid", "safe-super", EFindingEnablement.YELLOW),
			rule("Check the target of NewType", "valid-newtype", EFindingEnablement.YELLOW),
			rule("Check the return type of __exit__", "exit-return", EFindingEnablement.YELLOW),
			rule("Check that naming is consistent", "name-match", EFindingEnablement.YELLOW),
			rule("Check that literal is used where expected", "literal-required", EFindingEnablement.YELLOW),
			rule("Check that overloaded functions have an implementation", "no-overload-impl", EFindingEnablement.YELLOW),
			rule("Check that coroutine return value is used", "unused-coroutine", EFindingEnablement.YELLOW),
			rule("Warn about top level await expressions", "top-level-await", EFindingEnablement.YELLOW),
			rule("Warn about await expressions used outside of coroutines", "await-not-async", EFindingEnablement.YELLOW),
			rule("Check types in assert_type", "assert-type", EFindingEnablement.YELLOW),
			rule("Check that function isn't used in boolean context", "truthy-function", EFindingEnablement.YELLOW),
			rule("Check that string formatting/interpolation is type-safe", "str-format", EFindingEnablement.YELLOW),
			rule("Check for implicit bytes coercions", "str-bytes-safe", EFindingEnablement.YELLOW),
			rule("Check that overloaded function signatures do not overlap unsafely", "overload-overlap", EFindingEnablement.YELLOW),
			rule("Notify about an annotation in an unchecked function", "annotation-unchecked", EFindingEnablement.YELLOW),
			rule("Decorator preceding property not supported", "prop-decorator", EFindingEnablement.YELLOW),
			rule("Report syntax errors", "syntax", EFindingEnablement.YELLOW),
			rule("Miscellaneous checks", "misc", EFindingEnablement.YELLOW),
			rule("Check that type arguments exist", "type-arg", EFindingEnablement.OFF),
			rule("Check that every function has an annotation", "no-untyped-def", EFindingEnablement.OFF),
			rule("Check that cast is not redundant", "redundant-cast", EFindingEnablement.OFF),
			rule("Check that methods do not have redundant Self annotations", "redundant-self", EFindingEnablement.OFF),
			rule("Check that comparisons are overlapping", "comparison-overlap", EFindingEnablement.OFF),
			rule("Check that no untyped functions are called", "no-untyped-call", EFindingEnablement.OFF),
			rule("Check that function does not return Any value", "no-any-return", EFindingEnablement.OFF),
			rule("Check that types have no Any components due to missing imports", "no-any-unimported", EFindingEnablement.OFF),
			rule("Check that statement or expression is unreachable", "unreachable", EFindingEnablement.OFF),
			rule("Check that imported or used feature is deprecated", "deprecated", EFindingEnablement.OFF),
			rule("Check that expression is redundant", "redundant-expr", EFindingEnablement.OFF),
			rule("Warn about variables that are defined only in some execution paths", "possibly-undefined", EFindingEnablement.OFF),
			rule("Check that expression is not implicitly true in boolean context", "truthy-bool", EFindingEnablement.OFF),
			rule("Check that iterable is not implicitly true in boolean context", "truthy-iterable", EFindingEnablement.OFF),
			rule("Check that type: ignore comment is used with an error code", "ignore-without-code", EFindingEnablement.OFF),
			rule("Check that awaitable return value is used", "unused-awaitable", EFindingEnablement.OFF),
			rule("Check that type: ignore comment is used", "unused-ignore", EFindingEnablement.OFF),
			rule("Check that @override is used when overriding a base class method", "explicit-override", EFindingEnablement.OFF),
			rule("Check that overrides of mutable attributes are safe", "mutable-override", EFindingEnablement.OFF),
			rule("Check that reveal_type is imported from typing or typing_extensions", "unimported-reveal", EFindingEnablement.OFF),
			rule("Check that match statements match exhaustively", "exhaustive-match", EFindingEnablement.OFF))) {
			// Keyed by the error code, since Mypy reports codes such as "attr-defined" and lookups
			// use that code.
			rulesByErrorCode.put(rule.errorCode, rule);
		}
	}

	/**
	 * Keeps the long table readable; it only forwards to the private MypyRule constructor.
	 */
	private static MypyRule rule(String errorName, String errorCode, EFindingEnablement defaultEnablement) {
		return new MypyRule(errorName, errorCode, defaultEnablement);
	}

	/** Returns the singleton instance. */
	public static MypyMessageManager getInstance() {
		return INSTANCE;
	}

	/** Returns all checks. */
	public List<MypyRule> getMypyRules() {
		// Returns a snapshot in the map's insertion order that cannot be modified, so callers
		// can't change the rules held here.
		return List.copyOf(rulesByErrorCode.values());
	}

	/**
	 * A fixed category name, independent of the rules table.
	 */
	@Override
	public String getFindingCategoryName() {
		return CATEGORY_NAME;
	}

	/** Returns the findings group of the check with the given error code, or null if the code is unknown. */
	@Override
	public @Nullable String getFindingsGroupNameFor(String errorCode) {
		// Lookup is exact: "Attr-Defined" or " attr-defined" finds nothing and leads to null.
		MypyRule rule = rulesByErrorCode.get(errorCode);
		if (rule == null) {
			// Unknown codes give null rather than a fallback group; callers that may pass unknown
			// codes must handle it or call hasRule first.
			return null;
		}
		// The group is named by the readable name, not the code: "attr-defined" gives the group
		// "Check that attribute exists", the same string getReadableNameFor returns.
		return rule.errorName;
	}

	/**
	 * Unlike getFindingsGroupNameFor, this never returns null.
	 */
	@Override
	public String getReadableNameFor(String errorCode) {
		MypyRule rule = rulesByErrorCode.get(errorCode);
		if (rule == null) {
			// For an unknown code such as "foo", the code itself becomes the readable name, so
			// findings with codes missing from the table still get a displayable name.
			return errorCode;
		}
		return rule.errorName;
	}

	/**
	 * True only for codes in the table; this is the check that tells apart an unknown code from a
	 * known one before getFindingsGroupNameFor would return null.
	 */
	@Override
	public boolean hasRule(String errorCode) {
		return rulesByErrorCode.containsKey(errorCode);
	}
}
