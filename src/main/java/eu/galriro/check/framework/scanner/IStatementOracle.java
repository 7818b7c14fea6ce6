package eu.galriro.check.framework.scanner;

import org.jspecify.annotations.Nullable;

/**
 * Decides which tokens end a statement in a language.
 */
@FunctionalInterface
public interface IStatementOracle {

	/**
	 * Returns whether a token of the given type ends a statement. The lookahead gives the types of the tokens that
	 * follow it.
	 */
	boolean isEndOfStatementToken(ETokenType tokenType, ILookahead lookahead);

	/** Gives the types of the tokens after the current one. */
	@FunctionalInterface
	interface ILookahead {

		/** Returns the type of the token the given number of steps after the current one, or null past the end. */
		@Nullable
		ETokenType lookahead(int steps);
	}
}
