package eu.galriro.check.framework.preprocessor.rust.macro;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * Result of expanding a Rust macro invocation.
 *
 * <p>
 * {@code Success} carries the expanded tokens; all other variants describe why
 * no expansion was produced.
 */
public sealed interface MacroExpansionResult {

	/**
	 * Other expansion outcomes carry no tokens, so callers must pattern-match on the variant
	 * before using the result.
	 */
	record Success(List<IToken> tokens) implements MacroExpansionResult {
	}

	record NotFound() implements MacroExpansionResult {
	}

	record NoMatchingArm() implements MacroExpansionResult {
	}

	/**
	 * Returned instead of recursing further once nested expansions go too deep.
	 */
	record DepthLimitReached() implements MacroExpansionResult {
	}

	/**
	 * The expansion produced more tokens than allowed.
	 */
	record TokenLimitExceeded() implements MacroExpansionResult {
	}

	/**
	 * The expansion output contains another macro invocation that could not be
	 * expanded.
	 *
	 * @param unexpandedMacroName
	 *            the name of the macro invocation that could not be expanded
	 */
	record ArgumentContainsUnexpandableMacro(String unexpandedMacroName) implements MacroExpansionResult {
	}
}
