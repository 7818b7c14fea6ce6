package eu.galriro.check.framework.shallowparser.languages.go;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

import java.util.EnumSet;
import java.util.List;

/**
 * This Class distinguish the OPENING_BRACE of a { for } loop from a OPENING_BRACE
 * belonging to a composite-literal.
 *
 * The rule of the recognizers is to skip ahead to next opening_brace,
 * but only if the name before the opening_brace do not match basicTypes (interface, int)
 * of a composite-literal.
 *
 */
public class GoForStatementRecognizer extends RecognizerBase<EGenericParserStates> {

    /**
     * Type tokens that mark a following brace as a composite literal rather than the loop body,
     * e.g. the brace in `[]int{1, 2}` follows INT.
     */
    private final EnumSet<ETokenType> basicTypes = EnumSet.of(ETokenType.INTERFACE, ETokenType.INT, ETokenType.BOOL, ETokenType.BYTE,
            ETokenType.COMPLEX, ETokenType.ERROR, ETokenType.FLOAT, ETokenType.RUNE, ETokenType.STRING, ETokenType.UINT,
            ETokenType.UINTPTR);

    /**
     * Returns the offset of the loop-body brace itself, not the one after it, so the caller can
     * still consume it with sequence(LBRACE); returns -1 if no such brace exists.
     */
    @Override
    protected int matchesLocally(ParserState<EGenericParserStates> parserState, List<IToken> tokens,
                                 int startOffset) {
        if (startOffset < 0) {
            return NO_MATCH;
        }

        while (startOffset < tokens.size()) {
            IToken currentToken = tokens.get(startOffset);
            /*
            iterating through the tokens until you find an LBRACE
             */
            if (currentToken.getType() != ETokenType.LBRACE) {
                startOffset++;
            } else {
                // A brace at offset 0 has no preceding token to check, so it is never accepted.
                if (startOffset > 0) {
                    IToken previousToken = tokens.get(startOffset - 1);
                    /*
                    If a { is prepended by any of the basicTypes, it shouldn't be matched
                    = composite-Literal found
                     */
                    if (!basicTypes.contains(previousToken.getType())) {
                        return startOffset;
                    } else {
                        // The literal's braces are skipped as a whole, so no brace inside the
                        // literal is taken for the loop body.
                        startOffset = skipBraces(tokens, startOffset);
                        if (previousToken.getType() == ETokenType.INTERFACE && startOffset < tokens.size()
                                && tokens.get(startOffset).getType() == ETokenType.LBRACE) {
                            startOffset = skipBraces(tokens, startOffset);
                        }
                    }
                } else {
                    return NO_MATCH;
                }
            }
        }
        // Reached the end of the list without finding a body brace.
        return NO_MATCH;
    }

    /** Returns the offset after the brace matching the LBRACE at the given offset, or the list size. */
    private static int skipBraces(List<IToken> tokens, int offset) {
        int closingIndex = TokenStreamUtils.findMatchingClosingToken(tokens, offset + 1, ETokenType.LBRACE,
                ETokenType.RBRACE);
        return closingIndex == TokenStreamUtils.NOT_FOUND ? tokens.size() : closingIndex + 1;
    }
}
