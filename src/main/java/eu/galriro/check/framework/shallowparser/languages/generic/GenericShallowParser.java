package eu.galriro.check.framework.shallowparser.languages.generic;

import java.util.List;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

/**
 * Shallow parser for the languages without a dedicated one: it splits the code into STATEMENT "statement" entities
 * (named by their first token), which end at a semicolon or at a line break after which the statement cannot
 * continue. A statement with a braced block holds the statements of the block as children.
 */
public class GenericShallowParser extends ShallowParserBase<GenericShallowParser.EGenericStates> {

	/** The parser states. */
	public enum EGenericStates {

		/** In a file or braced block. */
		IN_BLOCK
	}

	/** Tokens that start a line continuing the statement of the previous line. */
	private static final ITokenMatcher CONTINUATION_TOKENS = ITokenMatcher.anyOfClass(ETokenClass.OPERATOR)
			.or(ITokenMatcher.anyOfType(ETokenType.DOT, ETokenType.COMMA, ETokenType.COLON))
			.and(ITokenMatcher.anyOfType(ETokenType.PLUSPLUS, ETokenType.MINUSMINUS, ETokenType.NOT).negated());

	/** Operators after which a line break ends the statement. */
	private static final ITokenMatcher NON_CONTINUATION_OPERATORS = ITokenMatcher.anyOfType(ETokenType.PLUSPLUS,
			ETokenType.MINUSMINUS);

	/** Constructor. */
	public GenericShallowParser() {
		super(EGenericStates.class, EGenericStates.IN_BLOCK);
		RecognizerBase<EGenericStates> statement = inState(EGenericStates.IN_BLOCK)
				.sequenceBefore(ETokenType.RBRACE.negated())
				.createNode(EShallowEntityType.STATEMENT, "statement", INameResolver.firstMatchedTokenText());
		statement.subRecognizer(new StatementEndRecognizer(true)).sequence(ETokenType.LBRACE)
				.parseUntil(EGenericStates.IN_BLOCK).optional(ETokenType.RBRACE).optional(ETokenType.SEMICOLON)
				.endNode();
		statement.subRecognizer(new StatementEndRecognizer(false)).endNode();
	}

	/**
	 * Skips to the end of a statement: its semicolon outside of nesting (consumed), a closing brace ending the
	 * enclosing block or a line break after which the statement cannot continue (both not consumed). If set to stop
	 * at blocks, it matches only if a braced block starts before the end of the statement, and stops before its brace.
	 */
	private static class StatementEndRecognizer extends RecognizerBase<EGenericStates> {

		private final boolean stopAtBlock;

		private StatementEndRecognizer(boolean stopAtBlock) {
			this.stopAtBlock = stopAtBlock;
		}

		@Override
		protected int matchesLocally(ParserState<EGenericStates> parserState, List<IToken> tokens, int startOffset) {
			int depth = 0;
			for (int offset = startOffset; offset < tokens.size(); offset++) {
				IToken token = tokens.get(offset);
				ETokenType type = token.getType();
				boolean lineBreak = offset > 0 && TokenStreamUtils.startsNewStatement(token, tokens.get(offset - 1),
						CONTINUATION_TOKENS, NON_CONTINUATION_OPERATORS, ETokenType.RBRACE);
				if (depth == 0 && (lineBreak && offset > startOffset || type == ETokenType.SEMICOLON)) {
					return stopAtBlock ? NO_MATCH : offset + (type == ETokenType.SEMICOLON ? 1 : 0);
				}
				if (depth == 0 && type == ETokenType.LBRACE && stopAtBlock) {
					return offset;
				}
				if (TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES.contains(type)) {
					depth++;
				} else if (TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES.contains(type) && offset > startOffset) {
					if (depth == 0) {
						return stopAtBlock ? NO_MATCH : offset;
					}
					depth--;
				}
			}
			return stopAtBlock ? NO_MATCH : tokens.size();
		}
	}
}
