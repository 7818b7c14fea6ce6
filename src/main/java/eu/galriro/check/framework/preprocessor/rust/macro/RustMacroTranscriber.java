package eu.galriro.check.framework.preprocessor.rust.macro;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.Nullable;

/** A parsed macro transcriber body for a single {@code macro_rules!} arm. */
public class RustMacroTranscriber {

	/**
	 * One element of a macro transcriber body. Sealed sub-types:
	 * <ul>
	 * <li>{@link LiteralToken} – pass-through token, may be a binding site</li>
	 * <li>{@link MetaVariableRef} – {@code $name} metavariable reference</li>
	 * <li>{@link Repetition} – {@code $( ... ) separator op} repetition block</li>
	 * </ul>
	 */
	public sealed interface TranscriberElement
			permits TranscriberElement.LiteralToken, TranscriberElement.MetaVariableRef,
			TranscriberElement.Repetition {

		/** A literal token emitted verbatim (not a metavariable). */
		record LiteralToken(ETokenType type, String text) implements TranscriberElement {
		}

		/** A metavariable reference ({@code $name}). */
		record MetaVariableRef(String name) implements TranscriberElement {
		}

		/**
		 * A repetition block {@code $( body ) sep op} inside a transcriber body.
		 *
		 * @param inner         parsed transcriber body inside the parentheses
		 * @param separatorType separator token type (may be {@code null})
		 * @param separatorText separator token text (may be {@code null})
		 */
		record Repetition(
				RustMacroTranscriber inner,
				@Nullable ETokenType separatorType,
				@Nullable String separatorText) implements TranscriberElement {
		}
	}

	/** The repetition operators ({@code *}, {@code +}, {@code ?}). */
	private static final Set<ETokenType> REPETITION_OPERATORS = Set.of(
			ETokenType.MULT, ETokenType.PLUS, ETokenType.QUESTION);

	private final List<TranscriberElement> elements;
	private final Set<String> bindingSiteIdentifiers;

	private RustMacroTranscriber(List<TranscriberElement> elements,
			Set<String> bindingSiteIdentifiers) {
		// Both collections are copied, so later changes to the caller's lists do not affect this
		// instance. The set copy keeps first-seen order.
		this.elements = List.copyOf(elements);
		this.bindingSiteIdentifiers = Collections
				.unmodifiableSet(new LinkedHashSet<>(bindingSiteIdentifiers));
	}

	/** The parsed elements of the transcriber body, in order. */
	public List<TranscriberElement> getElements() {
		return elements;
	}

	/**
	 * The literal identifier names that are in a binding-site position in this
	 * transcriber body (including nested repetition blocks) but are NOT
	 * metavariable references ({@code $name}).
	 */
	public Set<String> getBindingSiteIdentifiers() {
		return bindingSiteIdentifiers;
	}

	/**
	 * Parses a token list into a {@link RustMacroTranscriber}.
	 *
	 * <p>Metavariable references ({@code $name}) and repetition blocks
	 * ({@code $( ... ) sep op}) are distinguished from literal tokens by
	 * looking for the {@link ETokenType#DOLLAR} prefix.
	 *
	 * <p>Literal identifiers in a binding-site position, as determined by
	 * {@link RustBindingSiteDetector}, are recorded in
	 * {@link #getBindingSiteIdentifiers()}.
	 *
	 * @param tokens the unwrapped macro_rules! arm body tokens
	 * @return the parsed transcriber, or {@code null} if a repetition block is malformed
	 */
	public static @Nullable RustMacroTranscriber parse(List<IToken> tokens) {
		List<TranscriberElement> elements = new ArrayList<>();
		// A linked set drops duplicate names but keeps the order in which they first appear.
		Set<String> bindingSiteIdentifiers = new LinkedHashSet<>();

		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);

			// This check comes before the plain metavariable check, because a dollar followed by a
			// paren is never a name reference.
			if (TokenStreamUtils.hasTokenTypeSequence(tokens, i, ETokenType.DOLLAR, ETokenType.LPAREN)) {
				// Try to parse a repetition block $( ... ) sep op.
				Pair<TranscriberElement.Repetition, Integer> result = parseRepetition(tokens, i + 1);
				if (result == null) {
					// One malformed block anywhere, even deeply nested, discards the whole
					// transcriber rather than yielding a partial result.
					return null; // malformed repetition block
				}
				TranscriberElement.Repetition repetition = result.getFirst();
				elements.add(repetition);
				// Collect binding-site identifiers from the inner body.
				bindingSiteIdentifiers.addAll(repetition.inner().getBindingSiteIdentifiers());
				// The loop increment then moves one past this index, so the next iteration starts
				// at the first token after the operator or separator.
				i = result.getSecond(); // jump past the last token of the repetition block
			} else if (token.getType() == ETokenType.DOLLAR && i + 1 < tokens.size()
					&& isMetavariableNameToken(tokens.get(i + 1))) {
				// $name – metavariable reference
				elements.add(new TranscriberElement.MetaVariableRef(tokens.get(i + 1).getText()));
				// Together with the loop increment, this skips both the dollar and the name, so
				// the name is never seen again as a literal.
				i++; // skip the name token
			} else {
				// Literal token: DOLLAR not followed by an identifier/keyword is treated as
				// a regular token.
				elements.add(new TranscriberElement.LiteralToken(token.getType(), token.getText()));
				// Only plain identifiers are checked; keywords and metavariable names never enter
				// the binding-site set.
				if (token.getType() == ETokenType.IDENTIFIER
						&& RustBindingSiteDetector.isBindingSite(tokens, i)) {
					bindingSiteIdentifiers.add(token.getText());
				}
			}
		}

		return new RustMacroTranscriber(elements, bindingSiteIdentifiers);
	}

	/**
	 * Parses a repetition block starting immediately after the {@code $}.
	 *
	 * <p>Format: {@code ( body ) separator op}        (with separator)
	 * or {@code ( body ) op}                           (without separator)
	 * where op is one of {@code * + ?}.
	 *
	 * @param tokens      the full token list
	 * @param parenIndex  the index of the opening {@code (} (i.e. $'s index + 1)
	 * @return a pair of (Repetition element, index of the last token belonging to the block)
	 *         or {@code null} if parsing fails
	 */
	private static @Nullable Pair<TranscriberElement.Repetition, Integer> parseRepetition(
			List<IToken> tokens, int parenIndex) {
		// parenIndex points at the opening paren
		int closeIndex = TokenStreamUtils.findMatchingClosingToken(tokens, parenIndex + 1,
				ETokenType.LPAREN, ETokenType.RPAREN);
		if (closeIndex == -1) {
			return null;
		}

		// Parse the body
		RustMacroTranscriber inner = parse(tokens.subList(parenIndex + 1, closeIndex));
		if (inner == null) {
			return null;
		}

		// tokens[closeIndex] is the matching ')', so after that is the optional
		// separator then the op
		int afterClose = closeIndex + 1;
		// A block ending at the closing paren with nothing after it is still accepted, with no
		// separator and the paren as its last token.
		if (afterClose >= tokens.size()) {
			// No op after closing paren – treat Repetition with no op (just inner body)
			return Pair.createPair(
					new TranscriberElement.Repetition(inner, null, null), closeIndex);
		}

		IToken afterToken = tokens.get(afterClose);
		// An operator right after the paren means there is no separator. Any other token is taken
		// as the separator, whatever its type.
		if (REPETITION_OPERATORS.contains(afterToken.getType())) {
			// No separator – the token right after ')' is the op
			return Pair.createPair(
					new TranscriberElement.Repetition(inner, null, null), afterClose);
		}
		// afterClose is a separator token; op is expected as the next token
		ETokenType sepType = afterToken.getType();
		String sepText = afterToken.getText();
		int opIndex = afterClose;
		// Only when an operator follows the separator does the block extend to it; otherwise the
		// block ends at the separator token itself, and the separator is still recorded on the
		// repetition.
		if (afterClose + 1 < tokens.size()
				&& REPETITION_OPERATORS.contains(tokens.get(afterClose + 1).getType())) {
			opIndex = afterClose + 1;
		}

		return Pair.createPair(
				new TranscriberElement.Repetition(inner, sepType, sepText), opIndex);
	}

	/** A metavariable name token: plain IDENTIFIER or any keyword. */
	private static boolean isMetavariableNameToken(IToken token) {
		// Keywords may also be used as metavariable names.
		ETokenType type = token.getType();
		// Accepting any keyword lets a reference like a dollar followed by a keyword name parse as
		// a metavariable rather than as two literals.
		return type == ETokenType.IDENTIFIER || type.getTokenClass() == ETokenType.ETokenClass.KEYWORD;
	}

}
