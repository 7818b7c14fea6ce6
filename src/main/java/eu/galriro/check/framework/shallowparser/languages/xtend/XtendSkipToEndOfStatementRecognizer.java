/*
 * Finds where an Xtend statement ends. The statement ends at a top-level semicolon (consumed), or
 * at a closing brace or the start of a new statement (neither consumed). matchesLocally walks the
 * tokens with a stack of the closers it still expects, so separators inside parentheses, brackets
 * and braces do not end the statement. A bracket is first tried as a lambda by re-entering the
 * parser state in IN_LAMBDA. Only if that consumes nothing is the bracket treated as plain
 * nesting.
 */
package eu.galriro.check.framework.shallowparser.languages.xtend;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.xtend.XtendShallowParser.EXtendShallowParserState;

/**
 * Skips to the end of an Xtend statement: a semicolon (consumed), a closing brace of the enclosing block or a new
 * line that starts a new statement (both not consumed). Lambdas on the way are parsed.
 */
public class XtendSkipToEndOfStatementRecognizer extends RecognizerBase<EXtendShallowParserState> {

	/** Tokens that continue a statement on the next line. */
	private static final ITokenMatcher CONTINUE_TOKENS = ITokenMatcher.anyOfType(ETokenType.DOT,
			ETokenType.QUESTIONDOT, ETokenType.DOUBLE_COLON, ETokenType.SCOPE, ETokenType.COMMA, ETokenType.ARROW,
			ETokenType.EQ, ETokenType.ELSE, ETokenType.AS, ETokenType.INSTANCEOF);

	@Override
	protected int matchesLocally(ParserState<EXtendShallowParserState> parserState, List<IToken> tokens,
			int startOffset) {
		// The token before the current one, used by startsNewStatement to judge line breaks and
		// continuation tokens. It is null at the start of the stream.
		IToken lastToken = startOffset > 0 ? tokens.get(startOffset - 1) : null;
		Deque<ETokenType> expectedClosing = new ArrayDeque<>();
		int offset = startOffset;
		while (offset < tokens.size()) {
			IToken token = tokens.get(offset);
			ETokenType type = token.getType();
			// A token pops the stack only when it is the closer on top. A non-matching closer
			// inside nesting falls through and is skipped like any other token.
			if (!expectedClosing.isEmpty() && type == expectedClosing.peek()) {
				expectedClosing.pop();
			} else if (expectedClosing.isEmpty() && type == ETokenType.SEMICOLON) {
				return offset + 1;
			} else if (expectedClosing.isEmpty() && offset > startOffset && (type == ETokenType.RBRACE
					|| TokenStreamUtils.startsNewStatement(token, lastToken, CONTINUE_TOKENS,
							ITokenMatcher.anyOfType(ETokenType.PLUSPLUS, ETokenType.MINUSMINUS), ETokenType.RBRACE))) {
				return offset;
			} else if (type == ETokenType.LBRACK) {
				ParserState.Snapshot snapshot = parserState.save();
				// On success, parse returns the offset after the lambda. Scanning resumes there,
				// with lastToken set to the lambda's last token.
				int next = parserState.parse(EXtendShallowParserState.IN_LAMBDA, tokens, offset);
				if (next > offset) {
					lastToken = tokens.get(next - 1);
					offset = next;
					continue;
				}
				// The snapshot undoes whatever state the unproductive parse left behind. The
				// bracket is then handled as ordinary nesting that must close with `]`.
				parserState.restore(snapshot);
				expectedClosing.push(ETokenType.RBRACK);
			} else if (type == ETokenType.LPAREN) {
				expectedClosing.push(ETokenType.RPAREN);
			} else if (type == ETokenType.LBRACE) {
				expectedClosing.push(ETokenType.RBRACE);
			}
			lastToken = token;
			offset++;
		}
		// Reached only at the end of the stream, so an unterminated statement runs to the last
		// token.
		return offset;
	}
}
