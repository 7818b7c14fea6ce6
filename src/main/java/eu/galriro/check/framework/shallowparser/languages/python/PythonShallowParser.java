package eu.galriro.check.framework.shallowparser.languages.python;

import java.util.List;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

/**
 * Shallow parser for Python. Each logical line is an entity; the lines indented deeper than a block header (a line
 * ending with a colon, such as {@code class}, {@code def}, {@code if}, {@code elif}, {@code for}) are its children.
 * Classes are TYPE "class", functions METHOD "function" (METHOD "method" directly in a class), compound statements
 * STATEMENT with the keyword as subtype (also {@code match} and {@code case}), imports META, decorators META
 * "decorator", assignments (also of tuples, named after the first name) and annotated names in a class body ATTRIBUTE
 * "attribute" and all other lines STATEMENT "simple statement".
 */
public class PythonShallowParser extends ShallowParserBase<PythonShallowParser.EPythonParserStates> {

	/** The parser states. */
	public enum EPythonParserStates {

		/** At module level or in a function or compound statement. */
		IN_BLOCK,

		/** In the body of a class. */
		IN_CLASS
	}

	/** The keywords of compound statements. */
	private static final ITokenMatcher COMPOUND_KEYWORDS = ITokenMatcher.anyOfType(ETokenType.IF, ETokenType.ELIF,
			ETokenType.ELSE, ETokenType.FOR, ETokenType.WHILE, ETokenType.TRY, ETokenType.EXCEPT, ETokenType.FINALLY,
			ETokenType.WITH, ETokenType.MATCH, ETokenType.CASE);

	/** Constructor. */
	public PythonShallowParser() {
		super(EPythonParserStates.class, EPythonParserStates.IN_BLOCK);
		inState(EPythonParserStates.values()).subRecognizer(new BlankLinesRecognizer());

		RecognizerBase<EPythonParserStates> classStart = indented(EPythonParserStates.values())
				.sequence(ETokenType.CLASS, ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.TYPE, "class", INameResolver.secondMatchedTokenText());
		block(classStart, EPythonParserStates.IN_CLASS);

		for (EPythonParserStates state : EPythonParserStates.values()) {
			String subtype = state == EPythonParserStates.IN_CLASS ? "method" : "function";
			RecognizerBase<EPythonParserStates> function = indented(state).optional(ETokenType.ASYNC)
					.sequence(ETokenType.DEF).markStart().sequence(ETokenType.IDENTIFIER)
					.createNode(EShallowEntityType.METHOD, subtype, INameResolver.firstMatchedTokenText());
			block(function, EPythonParserStates.IN_BLOCK);
		}

		RecognizerBase<EPythonParserStates> compound = indented(EPythonParserStates.values()).optional(ETokenType.ASYNC)
				.sequence(COMPOUND_KEYWORDS).createNode(EShallowEntityType.STATEMENT,
						(INameResolver) (state, tokens, offset, extract) -> tokens.get(offset - 1).getText());
		block(compound, EPythonParserStates.IN_BLOCK);

		indented(EPythonParserStates.values()).sequence(ETokenType.AT_OPERATOR)
				.createNode(EShallowEntityType.META, "decorator").subRecognizer(new LineEndRecognizer()).endNode();
		indented(EPythonParserStates.values()).sequence(ITokenMatcher.anyOfType(ETokenType.IMPORT, ETokenType.FROM))
				.createNode(EShallowEntityType.META, INameResolver.firstMatchedTokenText(),
						INameResolver.secondMatchedTokenText())
				.subRecognizer(new LineEndRecognizer()).endNode();
		indented(EPythonParserStates.IN_CLASS).sequence(ETokenType.IDENTIFIER)
				.repeated(ETokenType.COMMA, ETokenType.IDENTIFIER)
				.sequence(ITokenMatcher.anyOfType(ETokenType.EQ, ETokenType.COLON))
				.createNode(EShallowEntityType.ATTRIBUTE, "attribute", INameResolver.firstMatchedTokenText())
				.subRecognizer(new LineEndRecognizer()).endNode();
		indented(EPythonParserStates.values()).sequence(ETokenType.EOL.negated())
				.createNode(EShallowEntityType.STATEMENT, "simple statement", INameResolver.firstMatchedTokenText())
				.subRecognizer(new LineEndRecognizer()).endNode();
	}

	/** Starts a rule for a line indented deeper than the enclosing block header. */
	private RecognizerBase<EPythonParserStates> indented(EPythonParserStates... states) {
		return inState(states).subRecognizer(new IndentationRecognizer());
	}

	/** Completes a block header: its line, then the indented lines as children in the given state. */
	private static void block(RecognizerBase<EPythonParserStates> header, EPythonParserStates bodyState) {
		header.subRecognizer(new LineEndRecognizer()).parseUntil(bodyState).endNode();
	}

	/** Returns the column of the token, computed from the line end tokens before it. */
	private static int getColumn(List<IToken> tokens, int index) {
		IToken token = tokens.get(index);
		for (int i = index - 1; i >= 0; i--) {
			if (tokens.get(i).getType() == ETokenType.EOL) {
				return token.getOffset() - tokens.get(i).getOffset() - 1;
			}
		}
		return token.getOffset();
	}

	/** Returns whether the token is the first of its line. */
	private static boolean startsLine(List<IToken> tokens, int index) {
		return index == 0 || tokens.get(index - 1).getType() == ETokenType.EOL;
	}

	/**
	 * Matches (without consuming) at the start of a line that is indented deeper than the header of the innermost
	 * open entity (any line at module level).
	 */
	private static class IndentationRecognizer extends RecognizerBase<EPythonParserStates> {

		@Override
		protected int matchesLocally(ParserState<EPythonParserStates> parserState, List<IToken> tokens,
				int startOffset) {
			if (startOffset >= tokens.size() || !startsLine(tokens, startOffset)) {
				return NO_MATCH;
			}
			ShallowEntity block = parserState.getCurrentNode();
			if (block != null && getColumn(tokens, startOffset) <= getColumn(tokens, block.getStartTokenIndex())) {
				return NO_MATCH;
			}
			return startOffset;
		}
	}

	/** Matches blank (or comment-only) lines, unless the innermost open block ends after them. */
	private static class BlankLinesRecognizer extends RecognizerBase<EPythonParserStates> {

		@Override
		protected int matchesLocally(ParserState<EPythonParserStates> parserState, List<IToken> tokens,
				int startOffset) {
			int end = startOffset;
			while (end < tokens.size() && tokens.get(end).getType() == ETokenType.EOL) {
				end++;
			}
			if (end == startOffset || parserState.getCurrentNode() != null
					&& new IndentationRecognizer().matchesLocally(parserState, tokens, end) == NO_MATCH) {
				return NO_MATCH;
			}
			return end;
		}
	}

	/**
	 * Skips to the end of the logical line: to the line end outside of brackets, where the line is not continued with
	 * a backslash. The line end itself is left out of the entity.
	 */
	private static class LineEndRecognizer extends RecognizerBase<EPythonParserStates> {

		@Override
		protected int matchesLocally(ParserState<EPythonParserStates> parserState, List<IToken> tokens,
				int startOffset) {
			int depth = 0;
			for (int offset = startOffset; offset < tokens.size(); offset++) {
				ETokenType type = tokens.get(offset).getType();
				if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
					depth++;
				} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
					depth = Math.max(0, depth - 1);
				} else if (type == ETokenType.EOL && depth == 0
						&& (offset == 0 || tokens.get(offset - 1).getType() != ETokenType.BACKSLASH)) {
					return offset;
				}
			}
			return tokens.size();
		}
	}
}
