package eu.galriro.check.framework.shallowparser.languages.go;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * This recognizer looks a implicit notation of semicolons. If a Token is not allowed to stand alone
 * it's allowed to continue with (CONTINUE_TOKENS). If the Token could be a lonely end of a sequence,
 * but it is followed by a (CONTINUE_TOKEN) it will be
 * matched by (CONTINUE_TOKENS). Moreover we have to deal with nested Tokens e.g. {:}, (,), [., .].
 */
public class GoSkipToEndOfStatementRecognizer extends RecognizerBase<EGenericParserStates> {
    private static final ITokenMatcher CONTINUE_TOKENS = ITokenMatcher.anyOfType(
            ETokenType.BACKSLASH, ETokenType.DOT, ETokenType.QUESTION, ETokenType.COLON
            , ETokenType.NOT, ETokenType.ADD);

    /**
     * In Go a line ending in `++` or `--` ends the statement, although these are operators.
     */
    private static final ITokenMatcher NON_CONTINUATION_OPERATORS =
            ITokenMatcher.anyOfType(ETokenType.MINUSMINUS, ETokenType.PLUSPLUS);

    /**
     * Maps each opening bracket to the closing type pushed on the nesting stack.
     */
    private static final Map<ETokenType, ETokenType> NESTING_MATCH = new EnumMap<ETokenType,
            ETokenType>(ETokenType.class);

    static {
        NESTING_MATCH.put(ETokenType.LPAREN, ETokenType.RPAREN);
        NESTING_MATCH.put(ETokenType.LBRACK, ETokenType.RBRACK);
        NESTING_MATCH.put(ETokenType.LBRACE, ETokenType.RBRACE);
    }

    private boolean forceMatch = false;

    /**
     * If set, the token before the start offset is not taken into account when deciding
     * whether a new statement starts.
     */
    public void setForceMatch(boolean forceMatch) {
        this.forceMatch = forceMatch;
    }

    @Override
    protected int matchesLocally(ParserState<EGenericParserStates> parserState, List<IToken> tokens, int startOffset) {
        if (startOffset < 0) {
            return NO_MATCH;
        }

        IToken lastToken = null;
        // With forceMatch set, lastToken stays null for the first token.
        if (!forceMatch && startOffset > 0) {
            lastToken = tokens.get(startOffset - 1);
        }

        // stores the expected closing token types of the currently open nestings
        Stack<ETokenType> expectedClosing = new Stack<>();

        while (startOffset < tokens.size()) {
            IToken token = tokens.get(startOffset);
            ETokenType tokenType = token.getType();
            // Only the closer of the innermost open nesting pops it; other closers fall through to
            // the later checks.
            if (!expectedClosing.isEmpty() && tokenType == expectedClosing.peek()) {
                expectedClosing.pop();
            } else if (expectedClosing.isEmpty() && tokenType == ETokenType.SEMICOLON
                    && !ETokenType.FOR.matches(tokens.getFirst())) {
                return startOffset + 1;
            } else if (expectedClosing.isEmpty() &&
                    TokenStreamUtils.startsNewStatement(token, lastToken, CONTINUE_TOKENS,
                            NON_CONTINUATION_OPERATORS, ETokenType.RBRACE)) {
                // The token that starts a new statement is not consumed, so it begins the next
                // entity.
                return startOffset;
            } else if (NESTING_MATCH.containsKey(tokenType)) {
                // The opener is consumed and lastToken is updated below.
                expectedClosing.push(NESTING_MATCH.get(tokenType));
            } else {
                startOffset++;
                lastToken = tokens.get(startOffset - 1);
                continue;
            }

            lastToken = token;
            startOffset++;
        }

        // End of input: everything scanned is consumed, even if nestings are still open.
        return startOffset;
    }
}
