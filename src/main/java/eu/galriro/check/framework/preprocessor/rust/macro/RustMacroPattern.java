package eu.galriro.check.framework.preprocessor.rust.macro;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.Nullable;

/**
 * Parsed representation of a {@code macro_rules!} matcher pattern (the
 * left-hand side of an arm). The pattern is a tree of elements:
 * literal tokens, metavariable captures with fragment specifiers, and
 * repetition groups with their inner patterns and separator/kind markers.
 */
public class RustMacroPattern {

    /**
     * These three token types are the only repetition operators recognised after a group.
     */
    private static final Map<ETokenType, ERepetitionKind> REPETITION_KINDS = Map.ofEntries(
            Map.entry(ETokenType.MULT, ERepetitionKind.ZERO_OR_MORE),
            Map.entry(ETokenType.PLUS, ERepetitionKind.ONE_OR_MORE),
            Map.entry(ETokenType.QUESTION, ERepetitionKind.ZERO_OR_ONE)
    );

    private final List<PatternElement> elements;

    private RustMacroPattern(List<PatternElement> elements) {
        this.elements = List.copyOf(elements);
    }

    public List<PatternElement> getElements() {
        return elements;
    }

    public static @Nullable RustMacroPattern parse(List<IToken> tokens) {
        List<PatternElement> elements = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i++) {
            IToken token = tokens.get(i);

            // Dollar followed by a parenthesis is always taken as a repetition, before a
            // metavariable name is considered.
            if (TokenStreamUtils.hasTokenTypeSequence(tokens, i, ETokenType.DOLLAR, ETokenType.LPAREN)) {
                Pair<PatternElement.Repetition, Integer> result = parseRepetition(tokens, i + 1);
                if (result == null) {
                    return null;
                }
                elements.add(result.getFirst());
                // The parser returns the index of the last token it consumed; the loop increment
                // then moves past it.
                i = result.getSecond();
            } else if (token.getType() == ETokenType.DOLLAR && i + 1 < tokens.size()
                    && isMetavariableNameToken(tokens.get(i + 1))) {
                Pair<PatternElement.MetaVariable, Integer> result = parseMetaVariable(
                        tokens.get(i + 1).getText(), tokens, i + 1);
                if (result == null) {
                    return null;
                }
                elements.add(result.getFirst());
                i = result.getSecond();
            } else {
                // Anything else, including a lone dollar at the end or one before a token that
                // cannot be a name, becomes a literal.
                elements.add(new PatternElement.LiteralToken(token.getType(), token.getText()));
            }
        }

        return new RustMacroPattern(elements);
    }

    /** Rust macro metavariable names are either identifiers or keywords (e.g. {@code $crate}, {@code $self}). */
    private static boolean isMetavariableNameToken(IToken token) {
        ETokenType type = token.getType();
        // Keyword tokens are accepted so names like crate and self, which the scanner marks as
        // keywords, can follow the dollar.
        return type == ETokenType.IDENTIFIER || type.getTokenClass() == ETokenType.ETokenClass.KEYWORD;
    }

    /**
     * Parses a metavariable after the {@code DOLLAR NAME} tokens. The {@code nameIndex}
     * points at the variable name token. If followed by {@code COLON IDENTIFIER} the
     * fragment specifier is parsed, otherwise defaults to
     * {@link ERustFragmentSpecifier#TOKEN_TREE}. Returns the element together with the
     * index of the last consumed token so that {@link #parse} can resume after it.
     */
    private static @Nullable Pair<PatternElement.MetaVariable, Integer> parseMetaVariable(String name,
            List<IToken> tokens, int nameIndex) {
        int nextIndex = nameIndex + 1;

        if (nextIndex < tokens.size() && tokens.get(nextIndex).getType() == ETokenType.COLON) {
            int specifierIndex = nextIndex + 1;
            if (specifierIndex < tokens.size() && tokens.get(specifierIndex).getType() == ETokenType.IDENTIFIER) {
                ERustFragmentSpecifier specifier = ERustFragmentSpecifier.fromString(
                        tokens.get(specifierIndex).getText());
                // An unknown specifier name makes the whole pattern unparsable instead of falling
                // back to a token tree.
                if (specifier == null) {
                    return null;
                }
                return Pair.createPair(new PatternElement.MetaVariable(name, specifier), specifierIndex);
            }
            // A colon not followed by an identifier is likewise a parse failure.
            return null;
        }

        return Pair.createPair(new PatternElement.MetaVariable(name, ERustFragmentSpecifier.TOKEN_TREE), nameIndex);
    }

    /**
     * Parses a repetition starting at the LPAREN that follows {@code $}.
     * Scans for the matching RPAREN, recursively parses the inner tokens, and detects
     * an optional separator token followed by a repetition operator (* + ?).
     * <p>
     * Note: repetition-of-repetition nesting does not require additional
     * handling because {@link #parse(List)} already parses the inner token
     * range recursively, so nested repetitions are naturally handled via the
     * same DOLLAR+LPAREN check.
     */
    private static @Nullable Pair<PatternElement.Repetition, Integer> parseRepetition(List<IToken> tokens,
            int parenIndex) {
        int closeIndex = TokenStreamUtils.findMatchingClosingToken(
                tokens, parenIndex + 1, ETokenType.LPAREN, ETokenType.RPAREN);
        if (closeIndex == -1) {
            return null;
        }

        // The inner range goes through the same parse, so nested repetitions are handled with no
        // extra code.
        RustMacroPattern innerPattern = parse(tokens.subList(parenIndex + 1, closeIndex));
        if (innerPattern == null) {
            return null;
        }

        int afterClose = closeIndex + 1;
        if (afterClose >= tokens.size()) {
            // A group that ends the pattern has no operator; it becomes zero-or-more and resumes
            // at the closing parenthesis.
            return Pair.createPair(
                    new PatternElement.Repetition(innerPattern, null, ERepetitionKind.ZERO_OR_MORE),
                    closeIndex);
        }

        IToken afterToken = tokens.get(afterClose);
        ERepetitionKind kind = REPETITION_KINDS.get(afterToken.getType());
        ETokenType separatorType = null;
        int endIndex = afterClose;

        // A non-operator token is taken as a separator only when an operator follows it, e.g. the
        // comma and star in a group followed by ", *".
        if (kind == null && afterClose + 1 < tokens.size()) {
            // separatorType is set before the operator is known, so without an operator it stays
            // set alongside the zero-or-more fallback.
            separatorType = afterToken.getType();
            kind = REPETITION_KINDS.get(tokens.get(afterClose + 1).getType());
            if (kind != null) {
                // Without an operator, endIndex stays on the token after the group, so that token
                // is consumed and never becomes a literal.
                endIndex = afterClose + 1;
            }
        }

        // fallback: no repetition operator found, default to zero-or-more
        if (kind == null) {
            kind = ERepetitionKind.ZERO_OR_MORE;
        }

        return Pair.createPair(
                new PatternElement.Repetition(innerPattern, separatorType, kind),
                endIndex);
    }

    public sealed interface PatternElement {

        /** A literal (non-variable) token in the matcher. */
        record LiteralToken(ETokenType type, String text) implements PatternElement {
        }

        /** A metavariable capture with fragment specifier. */
        record MetaVariable(String name, ERustFragmentSpecifier specifier) implements PatternElement {
        }

        /** A repetition group with its separator token and kind. */
        record Repetition(RustMacroPattern inner, @Nullable ETokenType separatorType,
                          ERepetitionKind kind) implements PatternElement {
        }
    }

    /** Kind of repetition operator found in a matcher pattern. */
    public enum ERepetitionKind {
        /** Repetition operator {@code *}. */
        ZERO_OR_MORE,
        /** Repetition operator {@code +}. */
        ONE_OR_MORE,
        /** Repetition operator {@code ?}. */
        ZERO_OR_ONE
    }
}
