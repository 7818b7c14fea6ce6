package eu.galriro.check.framework.preprocessor.rust.macro;

import eu.galriro.check.framework.preprocessor.rust.RustAttributeUtils;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * Determines whether an IDENTIFIER token in a macro body is at a binding site
 * and should be renamed for hygiene.
 *
 * <p>
 * Binding sites are positions where the macro introduces a new variable name.
 * These are identified by structural position in the token stream, not by scope
 * analysis.
 *
 * <p>
 * The detected patterns are:
 * <ul>
 * <li>{@code let IDENT} or {@code let mut IDENT}</li>
 * <li>{@code for IDENT in}</li>
 * <li>{@code |IDENT|} or {@code |IDENT, IDENT, ...|} — closure parameters</li>
 * </ul>
 *
 * <p>
 * All other IDENTs are not considered binding sites.
 */
public class RustBindingSiteDetector {

	private RustBindingSiteDetector() {
	}

	/**
	 * Returns {@code true} if {@code tokens[identifierIndex]} (an IDENTIFIER) is at
	 * a binding site position — i.e., it introduces a new variable name that should
	 * be renamed for hygiene.
	 *
	 * @param tokens
	 *            the full token list (e.g., macro body)
	 * @param identifierIndex
	 *            index of the IDENTIFIER token to check
	 * @return {@code true} if this is a binding site
	 */
	public static boolean isBindingSite(List<IToken> tokens, int identifierIndex) {
		// Index 0 has no preceding token, so it can never follow let, for or a pipe.
		if (identifierIndex <= 0) {
			return false;
		}

		IToken currentToken = tokens.get(identifierIndex);
		if (currentToken.getType() != ETokenType.IDENTIFIER) {
			return false;
		}

		// Look at the immediately preceding non-comment token
		IToken prevToken = findPrevNonComment(tokens, identifierIndex);
		if (prevToken == null) {
			return false;
		}

		ETokenType prevType = prevToken.getType();

		// Pattern 1: `let IDENT` or `let mut IDENT`
		if (prevType == ETokenType.LET) {
			return true;
		}
		// For let mut x, the token before mut must be let; mut alone, as in &mut x, is not a
		// binding.
		if (prevType == ETokenType.MUT) {
			// Look one more back for LET
			IToken beforeMut = findPrevNonComment(tokens, indexOf(tokens, prevToken, identifierIndex));
			if (beforeMut != null && beforeMut.getType() == ETokenType.LET) {
				return true;
			}
		}

		// Pattern 2: `for IDENT in` (a loop binding, not `impl Trait for Type`)
		if (prevType == ETokenType.FOR) {
			int nextIndex = RustAttributeUtils.skipComments(tokens, identifierIndex + 1);
			return nextIndex < tokens.size() && tokens.get(nextIndex).getType() == ETokenType.IN;
		}

		// Pattern 3: `|IDENT|` and `|IDENT, IDENT, ...|`
		// Previous is `|` or `,`
		if (prevType == ETokenType.OR || prevType == ETokenType.COMMA) {
			// Scan backward looking for `|` to confirm we're in a closure parameter list.
			if (isInsideClosureParams(tokens, identifierIndex)) {
				return true;
			}
		}

		return false;
	}

	private static IToken findPrevNonComment(List<IToken> tokens, int index) {
		for (int i = index - 1; i >= 0; i--) {
			IToken token = tokens.get(i);
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				return token;
			}
		}
		return null;
	}

	private static int indexOf(List<IToken> tokens, IToken target, int beforeIndex) {
		for (int i = beforeIndex - 1; i >= 0; i--) {
			if (tokens.get(i) == target) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Checks whether the token at {@code index} sits inside a closure parameter
	 * list. Scans backward for a `|` with no `{` `}` `;` or statement keyword
	 * between them.
	 *
	 * <p>
	 * Note: this heuristic does not check bracket depth between the `|` and the
	 * identifier.
	 */
	private static boolean isInsideClosureParams(List<IToken> tokens, int index) {
		for (int i = index - 1; i >= 0; i--) {
			IToken token = tokens.get(i);
			ETokenType type = token.getType();
			if (type.getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				continue;
			}
			if (type == ETokenType.OR) {
				// A `|` opening a closure parameter list follows one of these tokens;
				// anything else means this `|` is a bit-or operator inside an expression.
				IToken beforePipe = findPrevNonComment(tokens, i);
				if (beforePipe == null) {
					// A pipe at the very start of the list is treated as opening a closure
					// parameter list.
					return true; // conservative
				}
				ETokenType beforeType = beforePipe.getType();
				// These are tokens after which an expression, and so a closure, can begin; after
				// anything else the pipe is read as bit-or.
				return beforeType == ETokenType.EQ || beforeType == ETokenType.LPAREN
						|| beforeType == ETokenType.COMMA || beforeType == ETokenType.LBRACE
						|| beforeType == ETokenType.SEMICOLON || beforeType == ETokenType.DOUBLE_ARROW
						|| beforeType == ETokenType.MOVE || beforeType == ETokenType.ASYNC
						|| beforeType == ETokenType.OR;
			}
			// Hitting a brace or semicolon first means no closure parameter list encloses the
			// identifier.
			if (type == ETokenType.SEMICOLON || type == ETokenType.LBRACE || type == ETokenType.RBRACE) {
				return false; // crossed statement or block boundary
			}
			// Reaching one of these keywords before any pipe means the identifier sits in another
			// construct's header.
			if (type == ETokenType.FN || type == ETokenType.LET || type == ETokenType.IF || type == ETokenType.WHILE
					|| type == ETokenType.FOR || type == ETokenType.MATCH) {
				return false;
			}
		}
		return false;
	}
}
