package eu.galriro.check.framework.preprocessor.rust.macro;

import eu.galriro.check.framework.preprocessor.rust.RustPreprocessingUtils;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.NestingAwareTokenIterator;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Matches macro invocation tokens against macro definition patterns using a
 * recursive descent algorithm.
 *
 * <p>The matcher iterates over macro arms in order and returns the first arm
 * whose pattern matches the invocation. Meta-variable fragments are captured
 * according to their fragment specifier, and repetition groups are matched
 * iteratively.
 */
public class RustMacroMatcher {

	/**
	 * Token types that can follow certain fragment specifiers; greedy capture stops at them.
	 * {@code =} stops only type, path and pattern captures and the path of a meta capture.
	 */
	private static final Set<ETokenType> FOLLOW_SET_TOKENS = Set.of(
			ETokenType.COMMA, ETokenType.SEMICOLON, ETokenType.DOUBLE_ARROW,
			ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE, ETokenType.EQ);

	private static final List<ETokenType> OPENING_DELIMITERS = List.of(
			ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE);

	private static final List<ETokenType> CLOSING_DELIMITERS = List.of(
			ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE);

	/**
	 * The result of a successful macro match.
	 */
	public record MacroMatchResult(RustMacroArm matchedArm, Map<String, BindingValue> bindings) {}

	/**
	 * Tries to match the given invocation tokens against the macro definition.
	 * Returns the result of the first matching arm, or empty if no arm matches.
	 *
	 * @param definition the macro definition containing the arms
	 * @param invocationTokens the tokens from the macro invocation body (between delimiters)
	 * @return the match result, or empty if no arm matches
	 */
	public static Optional<MacroMatchResult> match(RustMacroDefinition definition, List<IToken> invocationTokens) {
		// Comments are dropped once, up front, so that literals, separators and greedy captures
		// never see them and positions refer to the filtered list.
		List<IToken> filteredTokens = filterComments(invocationTokens);

		for (RustMacroArm arm : definition.getArms()) {
			// Each arm starts with fresh bindings at position 0, so a partial match of an earlier
			// arm leaves nothing behind.
			Map<String, BindingValue> bindings = new HashMap<>();
			MatchState state = new MatchState(filteredTokens, 0, bindings);
			// A pattern that matches only a prefix of the input does not count; every token must
			// be consumed.
			if (matchPattern(arm.pattern(), state) && state.isAtEnd()) {
				return Optional.of(new MacroMatchResult(arm, bindings));
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns a filtered copy of the tokens with all comments removed.
	 */
	private static List<IToken> filterComments(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				result.add(token);
			}
		}
		return result;
	}

	/**
	 * Internal state for pattern matching, tracking the current position in the input tokens.
	 */
	private static class MatchState {
		private final List<IToken> filteredTokens;
		private int position;
		private final Map<String, BindingValue> bindings;

		MatchState(List<IToken> filteredTokens, int position, Map<String, BindingValue> bindings) {
			this.filteredTokens = filteredTokens;
			this.position = position;
			this.bindings = bindings;
		}

		boolean isAtEnd() {
			return position >= filteredTokens.size();
		}

		IToken getCurrentToken() {
			return filteredTokens.get(position);
		}

		void advance() {
			position++;
		}

		int getPosition() {
			return position;
		}

		void setPosition(int pos) {
			this.position = pos;
		}

		List<IToken> getFilteredTokens() {
			return filteredTokens;
		}

		void addBinding(String name, BindingValue value) {
			bindings.put(name, value);
		}

		/**
		 * Creates a snapshot of the current state for backtracking.
		 * The snapshot's bindings map is a copy of the current bindings.
		 */
		MatchState snapshot() {
			// Bindings are copied so that later additions to the live map do not leak into the
			// snapshot.
			Map<String, BindingValue> bindingsCopy = new HashMap<>(bindings);
			return new MatchState(filteredTokens, position, bindingsCopy);
		}

		/**
		 * Restores the state from a snapshot (resets position and bindings to snapshot values).
		 */
		void restore(MatchState snapshot) {
			this.position = snapshot.position;
			// The map is cleared and refilled in place rather than replaced, because the final
			// match result holds a reference to this map object.
			this.bindings.clear();
			this.bindings.putAll(snapshot.bindings);
		}
	}

	/**
	 * Matches a pattern against the current state. Iterates over pattern elements
	 * sequentially, advancing the state position after each successful match.
	 */
	private static boolean matchPattern(RustMacroPattern pattern, MatchState state) {
		for (var element : pattern.getElements()) {
			boolean matched = switch (element) {
				case RustMacroPattern.PatternElement.LiteralToken literal -> matchLiteral(literal, state);
				case RustMacroPattern.PatternElement.MetaVariable metaVar -> matchMetaVariable(metaVar, state);
				case RustMacroPattern.PatternElement.Repetition repetition -> matchRepetition(repetition, state);
			};
			if (!matched) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Matches a literal token: the current token must have the same type and text.
	 */
	private static boolean matchLiteral(RustMacroPattern.PatternElement.LiteralToken literal, MatchState state) {
		if (state.isAtEnd()) {
			return false;
		}
		IToken current = state.getCurrentToken();
		if (current.getType() != literal.type() || !current.getText().equals(literal.text())) {
			return false;
		}
		state.advance();
		return true;
	}

	/**
	 * Matches a meta-variable by capturing tokens according to its fragment specifier.
	 */
	private static boolean matchMetaVariable(RustMacroPattern.PatternElement.MetaVariable metaVar, MatchState state) {
		// Only vis may match at end of input, where it captures nothing.
		if (state.isAtEnd() && metaVar.specifier() != ERustFragmentSpecifier.VISIBILITY) {
			return false;
		}
		List<IToken> captured = captureFragment(metaVar.specifier(), state);
		if (captured == null) {
			return false;
		}
		state.addBinding(metaVar.name(), new BindingValue.SingleCapture(captured));
		return true;
	}

	/**
	 * Captures tokens according to the given fragment specifier.
	 * Returns the captured tokens, or null if the capture fails.
	 */
	private static @Nullable List<IToken> captureFragment(ERustFragmentSpecifier specifier, MatchState state) {
		return switch (specifier) {
			case IDENTIFIER -> captureIdentifier(state);
			case LITERAL -> captureLiteral(state);
			case TOKEN_TREE -> captureTokenTree(state);
			// Expressions and statements can start with a closure, whose pipes would otherwise be
			// read as a bitwise or, and can contain a top-level = (as in an assignment); the other
			// greedy fragments shield neither.
			case EXPRESSION, STATEMENT -> captureGreedy(state, true);
			case TYPE, PATH, PATTERN, PATTERN_PARAM -> captureGreedy(state, false);
			case BLOCK -> captureBlock(state);
			case ITEM -> captureItem(state);
			case META -> captureMeta(state);
			case LIFETIME -> captureLifetime(state);
			case VISIBILITY -> captureVisibility(state);
		};
	}

	/**
	 * {@code identifier}: matches a single identifier token.
	 */
	private static @Nullable List<IToken> captureIdentifier(MatchState state) {
		if (state.isAtEnd()) {
			return null;
		}
		IToken current = state.getCurrentToken();
		if (current.getType() != ETokenType.IDENTIFIER) {
			return null;
		}
		state.advance();
		return List.of(current);
	}

	/**
	 * {@code literal}: matches a single literal token (string, integer, float, char, boolean).
	 */
	private static @Nullable List<IToken> captureLiteral(MatchState state) {
		if (state.isAtEnd()) {
			return null;
		}
		IToken current = state.getCurrentToken();
		ETokenType type = current.getType();
		if (type != ETokenType.STRING_LITERAL
				&& type != ETokenType.INTEGER_LITERAL
				&& type != ETokenType.FLOATING_POINT_LITERAL
				&& type != ETokenType.CHARACTER_LITERAL
				&& type != ETokenType.BOOLEAN_LITERAL) {
			return null;
		}
		state.advance();
		return List.of(current);
	}

	/**
	 * {@code tt}: matches a single token; if the token is a delimiter, captures the entire balanced group.
	 */
	private static @Nullable List<IToken> captureTokenTree(MatchState state) {
		if (state.isAtEnd()) {
			return null;
		}
		IToken current = state.getCurrentToken();
		ETokenType type = current.getType();
		if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
			return captureBalancedDelimiter(state);
		}
		state.advance();
		return List.of(current);
	}

	/**
	 * Captures a balanced delimiter group (parentheses, brackets, or braces),
	 * returning all tokens including the delimiters themselves.
	 */
	private static @Nullable List<IToken> captureBalancedDelimiter(MatchState state) {
		IToken openToken = state.getCurrentToken();
		ETokenType openType = openToken.getType();
		ETokenType closeType = RustPreprocessingUtils.getClosingDelimiter(openType);

		int startPos = state.getPosition();
		int closeIndex = TokenStreamUtils.findMatchingClosingToken(
				state.getFilteredTokens(), startPos + 1, openType, closeType);
		if (closeIndex == -1) {
			return null;
		}

		List<IToken> captured = new ArrayList<>();
		// The bounds are inclusive, so both delimiters are part of the capture.
		for (int i = startPos; i <= closeIndex; i++) {
			captured.add(state.getFilteredTokens().get(i));
		}
		state.setPosition(closeIndex + 1);
		return captured;
	}

	/**
	 * Greedy fragment capture for {@code expr}, {@code stmt}, {@code ty}, {@code path},
	 * {@code pat}, and {@code pat_param}. Scans tokens at nesting level 0 and stops
	 * at tokens that form the fragment's follow set.
	 *
	 * @param expressionLike whether the fragment is expression-like: if set, a closure parameter list at a
	 *        position where an expression may start is captured as a whole, and a top-level {@code =} does not
	 *        stop the capture; if not set, generic arguments in angle brackets, e.g. {@code HashMap<K, V>}, are
	 *        nested as well
	 * @return the captured tokens, or null if no tokens could be captured
	 */
	private static @Nullable List<IToken> captureGreedy(MatchState state, boolean expressionLike) {
		if (state.isAtEnd()) {
			return null;
		}

		NestingAwareTokenIterator it = new NestingAwareTokenIterator(
				state.getFilteredTokens(), state.getPosition(),
				OPENING_DELIMITERS, CLOSING_DELIMITERS);
		List<IToken> captured = new ArrayList<>();
		IToken previousToken = null;
		int angleDepth = 0;

		while (it.hasNext()) {
			IToken token = it.next();
			// Follow-set tokens only stop the capture at nesting level 0 (and, outside expressions,
			// outside angle brackets), so commas and closing delimiters inside nested groups are kept.
			if (it.isTopLevel()) {
				if (!expressionLike && token.getType() == ETokenType.LT) {
					angleDepth++;
				} else if (!expressionLike && token.getType() == ETokenType.GT && angleDepth > 0) {
					angleDepth--;
				}
				// A pipe at the very start, or right after move, opens closure parameters; for
				// example |a, b| a + b keeps the comma between the pipes.
				if (expressionLike && token.getType() == ETokenType.OR && startsClosureParameterList(previousToken)) {
					List<IToken> parameterList = captureClosureParameterList(it, token);
					captured.addAll(parameterList);
					previousToken = parameterList.getLast();
					continue;
				} else if (FOLLOW_SET_TOKENS.contains(token.getType()) && angleDepth == 0
						&& !(expressionLike && token.getType() == ETokenType.EQ)) {
					// The stopping token is not consumed, so the next pattern element, such as a
					// literal comma, can still match it.
					state.setPosition(it.getCurrentIndex());
					return captured.isEmpty() ? null : captured;
				}
			}
			captured.add(token);
			previousToken = token;
		}

		// The input ran out without a follow-set token, so the position is moved past the last
		// token.
		state.setPosition(it.getCurrentIndex() + 1);
		return captured.isEmpty() ? null : captured;
	}

	private static boolean startsClosureParameterList(@Nullable IToken previousToken) {
		return previousToken == null || previousToken.getType() == ETokenType.MOVE;
	}

	private static List<IToken> captureClosureParameterList(NestingAwareTokenIterator iterator, IToken openingPipe) {
		List<IToken> parameterList = new ArrayList<>();
		parameterList.add(openingPipe);

		// If no closing pipe is found, everything up to the end of the input becomes part of the
		// parameter list.
		while (iterator.hasNext()) {
			IToken token = iterator.next();
			parameterList.add(token);
			if (iterator.isTopLevel() && token.getType() == ETokenType.OR) {
				break;
			}
		}
		return parameterList;
	}

	/**
	 * {@code block}: matches exactly one brace-delimited token tree.
	 */
	private static @Nullable List<IToken> captureBlock(MatchState state) {
		if (state.isAtEnd()) {
			return null;
		}
		IToken current = state.getCurrentToken();
		if (current.getType() != ETokenType.LBRACE) {
			return null;
		}
		return captureBalancedDelimiter(state);
	}

	/**
	 * {@code item}: scans tokens at depth 0 until a brace-delimited group ends
	 * or a semicolon is reached at depth 0.
	 */
	private static @Nullable List<IToken> captureItem(MatchState state) {
		if (state.isAtEnd()) {
			return null;
		}

		NestingAwareTokenIterator it = new NestingAwareTokenIterator(state.getFilteredTokens(), state.getPosition(),
				OPENING_DELIMITERS, CLOSING_DELIMITERS);
		List<IToken> captured = new ArrayList<>();

		while (it.hasNext()) {
			IToken token = it.next();
			captured.add(token);

			ETokenType type = token.getType();
			// A top-level closing brace ends an item such as fn f() {}; a top-level semicolon ends
			// one such as use a::b;.
			if (type == ETokenType.RBRACE && it.isTopLevel()) {
				break;
			} else if (type == ETokenType.SEMICOLON && it.isTopLevel()) {
				break;
			}
		}

		// The break token is already part of the capture, so the position moves past it.
		state.setPosition(it.getCurrentIndex() + 1);
		return captured.isEmpty() ? null : captured;
	}

	/**
	 * {@code meta}: greedy capture of the path, plus an {@code = value} part when present.
	 */
	private static @Nullable List<IToken> captureMeta(MatchState state) {
		List<IToken> captured = captureGreedy(state, false);
		if (captured != null && !state.isAtEnd() && state.getCurrentToken().getType() == ETokenType.EQ) {
			int eqPosition = state.getPosition();
			List<IToken> withValue = new ArrayList<>(captured);
			withValue.add(state.getCurrentToken());
			state.advance();
			List<IToken> value = captureGreedy(state, true);
			if (value == null) {
				state.setPosition(eqPosition);
				return captured;
			}
			withValue.addAll(value);
			return withValue;
		}
		return captured;
	}

	/**
	 * {@code lifetime}: matches a single lifetime token.
	 */
	private static @Nullable List<IToken> captureLifetime(MatchState state) {
		if (state.isAtEnd()) {
			return null;
		}
		IToken current = state.getCurrentToken();
		if (current.getType() != ETokenType.LIFETIME) {
			return null;
		}
		state.advance();
		return List.of(current);
	}

	/**
	 * {@code vis}: matches {@code pub} optionally followed by a parenthesized restriction.
	 * May match empty if no {@code pub} token is present.
	 */
	private static List<IToken> captureVisibility(MatchState state) {
		if (state.isAtEnd()) {
			// An empty list is a successful empty capture, not a failure, so the binding for vis
			// can be empty.
			return List.of();
		}
		IToken current = state.getCurrentToken();
		if (current.getType() != ETokenType.PUB) {
			return List.of();
		}

		List<IToken> captured = new ArrayList<>();
		captured.add(current);
		state.advance();

		// Check for parenthesized restriction: pub(crate), pub(super), pub(in path), etc.
		if (!state.isAtEnd() && state.getCurrentToken().getType() == ETokenType.LPAREN) {
			List<IToken> restriction = captureBalancedDelimiter(state);
			// An unbalanced parenthesis is left unconsumed, and pub alone is still captured.
			if (restriction != null) {
				captured.addAll(restriction);
			}
		}

		return captured;
	}

	/**
	 * Matches a repetition group ({@code $(...)*}, {@code $(...)+}, or {@code $(...)?}).
	 */
	private static boolean matchRepetition(RustMacroPattern.PatternElement.Repetition repetition, MatchState state) {
		List<Map<String, BindingValue>> iterationBindings = collectRepetitionMatches(repetition, state);
		// With + there must be at least one iteration; * and ? succeed even when nothing matched.
		if (repetition.kind() == RustMacroPattern.ERepetitionKind.ONE_OR_MORE && iterationBindings.isEmpty()) {
			return false;
		}
		mergeRepetitionBindings(state, iterationBindings);
		return true;
	}

	/**
	 * Repeatedly matches the inner pattern against the remaining input, collecting one bindings map per iteration.
	 * Stops at the first failed match (without consuming partial tokens), at the first iteration that consumes no input
	 * (to avoid infinite loops), or after the first iteration for {@code ?}.
	 */
	private static List<Map<String, BindingValue>> collectRepetitionMatches(RustMacroPattern.PatternElement.Repetition repetition, MatchState state) {
		List<Map<String, BindingValue>> iterationBindings = new ArrayList<>();

		while (!state.isAtEnd()) {
			MatchState snapshot = state.snapshot();
			int positionBefore = state.getPosition();

			Map<String, BindingValue> iterBindings = new HashMap<>();
			// A separate state gives this iteration its own bindings map, so each iteration's
			// captures stay apart before they are merged.
			MatchState iterState = new MatchState(state.getFilteredTokens(), state.getPosition(), iterBindings);
			// After the first iteration, the separator checked below is consumed as part of this
			// iteration, so a failed iteration leaves it unconsumed.
			if (!iterationBindings.isEmpty() && repetition.separatorType() != null) {
				iterState.advance();
			}

			if (!matchPattern(repetition.inner(), iterState)) {
				// Restoring undoes any tokens a failed inner match consumed, so only whole
				// iterations count.
				state.restore(snapshot);
				break;
			}

			iterationBindings.add(iterBindings);
			state.setPosition(iterState.getPosition());

			// If the iteration consumed no tokens, stop to avoid an infinite loop
			if (state.getPosition() == positionBefore) {
				break;
			}

			if (repetition.kind() == RustMacroPattern.ERepetitionKind.ZERO_OR_ONE) {
				break;
			}

			// A separator must be present for another iteration; if it is missing, the repetition
			// ends.
			if (repetition.separatorType() != null && !state.isAtEnd()
					&& state.getCurrentToken().getType() != repetition.separatorType()) {
				break;
			}
		}

		return iterationBindings;
	}

	/**
	 * Combines per-iteration bindings into a single {@link BindingValue.RepetitionCaptures} per meta-variable,
	 * preserving iteration order. Iterations that didn't bind a variable contribute an empty
	 * {@link BindingValue.RepetitionCaptures} (rather than no entry at all) so that index N of every variable in the group
	 * still corresponds to iteration N.
	 */
	private static void mergeRepetitionBindings(MatchState state, List<Map<String, BindingValue>> iterationBindings) {
		// LinkedHashSet keeps the names in the order they were first seen, so bindings are added
		// in a stable order.
		Set<String> allVarNames = new LinkedHashSet<>();
		for (Map<String, BindingValue> iterBindings : iterationBindings) {
			allVarNames.addAll(iterBindings.keySet());
		}

		for (String varName : allVarNames) {
			List<BindingValue> capturesForVar = new ArrayList<>();
			for (Map<String, BindingValue> iterBindings : iterationBindings) {
				BindingValue value = iterBindings.get(varName);
				if (value != null) {
					capturesForVar.add(value);
				} else {
					// Iteration matched but didn't capture this variable:
					// record an empty repetition so the index still aligns with the iteration order.
					capturesForVar.add(new BindingValue.RepetitionCaptures(List.of()));
				}
			}
			// With zero iterations no names are collected, so variables in a repetition that
			// matched nothing get no binding at all.
			state.addBinding(varName, new BindingValue.RepetitionCaptures(capturesForVar));
		}
	}
}
