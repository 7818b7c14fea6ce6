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
 * Matches token sequences against {@code macro_rules!} patterns and produces
 * {@link BindingValue}s.
 *
 * <p>Given a {@link RustMacroDefinition} and a list of invocation tokens, it
 * finds the first matching arm and returns the captured bindings. The recursive
 * match state is encapsulated in {@link MatchState}.
 *
 * @see RustMacroPattern
 */
public class RustMacroMatcher {

	/**
	 * A greedy fragment stops before any of these at top nesting level, so the token stays for the
	 * next pattern element; nothing here decides which delimiter was opened. {@code =} stops only
	 * type, path and pattern captures and the path of a meta capture.
	 */
	private static final Set<ETokenType> FOLLOW_SET_TOKENS = Set.of(ETokenType.COMMA, ETokenType.SEMICOLON,
			ETokenType.DOUBLE_ARROW, ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE, ETokenType.EQ);

	private static final List<ETokenType> OPENING_DELIMITERS = List.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE);

	private static final List<ETokenType> CLOSING_DELIMITERS = List.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE);

	/**
	 * Tries to match the given invocation tokens against all arms of the macro
	 * definition, returning the first successful match or empty if no arm
	 * matches.
	 */
	public static Optional<MacroMatchResult> match(RustMacroDefinition definition, List<IToken> invocationTokens) {
		// Comments are stripped once up front, so every position held in MatchState indexes this
		// filtered list and not the caller's list.
		List<IToken> filteredTokens = filterComments(invocationTokens);

		for (RustMacroArm arm : definition.getArms()) {
			// Each arm starts from an empty map, so captures left by a failed arm never reach the
			// result.
			Map<String, BindingValue> bindings = new HashMap<>();
			MatchState state = new MatchState(filteredTokens, 0, bindings);

			// An arm counts only if it consumes every token; a pattern that matches a prefix and
			// leaves tokens over is rejected and the next arm is tried.
			if (matchPattern(arm.pattern(), state) && state.isAtEnd()) {
				return Optional.of(new MacroMatchResult(arm, bindings));
			}
		}

		return Optional.empty();
	}

	/**
	 * Returns a copy of the given tokens with all comments removed. This ensures
	 * that comments inside macro invocations don't interfere with pattern
	 * matching, which operates structurally on non-comment tokens.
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
	 * Elements are matched left to right without backtracking: once a greedy element has consumed
	 * tokens, a later failure fails the whole arm and nothing is re-split.
	 */
	private static boolean matchPattern(RustMacroPattern pattern, MatchState state) {
		for (RustMacroPattern.PatternElement element : pattern.getElements()) {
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

	private static boolean matchLiteral(RustMacroPattern.PatternElement.LiteralToken literal, MatchState state) {
		if (state.isAtEnd()) {
			return false;
		}
		IToken current = state.getCurrentToken();
		// Both type and text must agree, so keywords or operators that share a token type still
		// differ by spelling.
		if (current.getType() == literal.type() && current.getText().equals(literal.text())) {
			state.advance();
			return true;
		}
		return false;
	}

	private static boolean matchMetaVariable(RustMacroPattern.PatternElement.MetaVariable metaVar, MatchState state) {
		if (state.isAtEnd() && metaVar.specifier() != ERustFragmentSpecifier.VISIBILITY) {
			return false;
		}

		// A null capture means no match; an empty list, which only visibility returns, is a match
		// that consumed nothing.
		List<IToken> captured = captureFragment(metaVar.specifier(), state);
		if (captured == null) {
			return false;
		}

		state.addBinding(metaVar.name(), new BindingValue.SingleCapture(captured));
		return true;
	}

	private static @Nullable List<IToken> captureFragment(ERustFragmentSpecifier specifier, MatchState state) {
		return switch (specifier) {
		case IDENTIFIER -> captureIdentifier(state);
		case LITERAL -> captureLiteral(state);
		case TOKEN_TREE -> captureTokenTree(state);
		case EXPRESSION, STATEMENT -> captureGreedy(state, false);
		case TYPE, PATH, PATTERN, PATTERN_PARAM -> captureGreedy(state, true);
		case BLOCK -> captureBlock(state);
		case ITEM -> captureItem(state);
		case META -> captureMeta(state);
		case LIFETIME -> captureLifetime(state);
		case VISIBILITY -> captureVisibility(state);
		};
	}

	private static @Nullable List<IToken> captureIdentifier(MatchState state) {
		if (state.isAtEnd()) {
			return null;
		}
		IToken current = state.getCurrentToken();
		if (current.getType() == ETokenType.IDENTIFIER) {
			state.advance();
			return List.of(current);
		}
		return null;
	}

	private static @Nullable List<IToken> captureLiteral(MatchState state) {
		if (state.isAtEnd()) {
			return null;
		}
		IToken current = state.getCurrentToken();
		ETokenType type = current.getType();
		if (type == ETokenType.STRING_LITERAL || type == ETokenType.INTEGER_LITERAL
				|| type == ETokenType.FLOATING_POINT_LITERAL || type == ETokenType.CHARACTER_LITERAL
				|| type == ETokenType.BOOLEAN_LITERAL) {
			state.advance();
			return List.of(current);
		}
		return null;
	}

	private static @Nullable List<IToken> captureTokenTree(MatchState state) {
		if (state.isAtEnd()) {
			return null;
		}
		IToken current = state.getCurrentToken();
		ETokenType type = current.getType();
		if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
			return captureBalancedDelimiter(state);
		}
		// Any single token that is not an opening delimiter is a whole tree, including a stray
		// closing delimiter.
		state.advance();
		return List.of(current);
	}

	/**
	 * Captures a balanced delimiter group ({@code (...)}, {@code [...]},
	 * {@code {...}}) starting at the current position.
	 *
	 * @return the captured token list including delimiters, or null if unbalanced
	 */
	private static @Nullable List<IToken> captureBalancedDelimiter(MatchState state) {
		IToken openToken = state.getCurrentToken();
		ETokenType openType = openToken.getType();
		ETokenType closeType = RustPreprocessingUtils.getClosingDelimiter(openType);

		int startPos = state.getPosition();
		// The search starts one past the opener, so findMatchingClosingToken is given the inner
		// position, as in RustMacroPattern.parseRepetition.
		int closeIndex = TokenStreamUtils.findMatchingClosingToken(state.getFilteredTokens(), startPos + 1, openType,
				closeType);

		if (closeIndex == -1) {
			return null;
		}

		List<IToken> captured = new ArrayList<>();
		// Both delimiters are included, e.g. opener at 3 and closer at 7 captures five tokens and
		// leaves the position at 8.
		for (int i = startPos; i <= closeIndex; i++) {
			captured.add(state.getFilteredTokens().get(i));
		}
		state.setPosition(closeIndex + 1);
		return captured;
	}

	/**
	 * Greedy capture for expression, type, path, pattern, and statement
	 * fragments. Captures tokens until a follow-set token ({@code , ; => ) ] } =})
	 * is encountered at the top nesting level; {@code =} stops it only if {@code stopAtEquals} is set, and then
	 * generic arguments in angle brackets, e.g. {@code HashMap<K, V>}, are nested as well.
	 */
	private static @Nullable List<IToken> captureGreedy(MatchState state, boolean stopAtEquals) {
		if (state.isAtEnd()) {
			return null;
		}

		NestingAwareTokenIterator iterator = new NestingAwareTokenIterator(state.getFilteredTokens(),
				state.getPosition(), OPENING_DELIMITERS, CLOSING_DELIMITERS);

		List<IToken> captured = new ArrayList<>();
		int angleDepth = 0;
		while (iterator.hasNext()) {
			IToken token = iterator.next();
			if (stopAtEquals && iterator.isTopLevel() && token.getType() == ETokenType.LT) {
				angleDepth++;
			} else if (stopAtEquals && iterator.isTopLevel() && token.getType() == ETokenType.GT && angleDepth > 0) {
				angleDepth--;
			}
			// A follow-set token stops the capture before being added, and the position is set to
			// it so the caller can match it as a literal or separator.
			if (iterator.isTopLevel() && angleDepth == 0 && FOLLOW_SET_TOKENS.contains(token.getType())
					&& (stopAtEquals || token.getType() != ETokenType.EQ)) {
				state.setPosition(iterator.getCurrentIndex());
				// A follow-set token right at the start gives an empty capture, which counts as no
				// match.
				return captured.isEmpty() ? null : captured;
			}
			captured.add(token);
		}

		// With no follow-set token the fragment runs to the end of the list, and the position is
		// set one past the last index read so isAtEnd holds afterwards.
		state.setPosition(iterator.getCurrentIndex() + 1);
		return captured.isEmpty() ? null : captured;
	}

	/**
	 * Block fragment matching requires a brace-enclosed block ({@code LBRACE}).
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
	 * Captures an item: tokens up to and including a top-level {@code RBRACE}
	 * (brace-terminated item like fn/struct/impl) or up to and including a top-level
	 * {@code SEMICOLON} (use/type alias/extern crate).
	 */
	private static @Nullable List<IToken> captureItem(MatchState state) {
		if (state.isAtEnd()) {
			return null;
		}

		NestingAwareTokenIterator iterator = new NestingAwareTokenIterator(state.getFilteredTokens(),
				state.getPosition(), OPENING_DELIMITERS, CLOSING_DELIMITERS);

		List<IToken> captured = new ArrayList<>();
		while (iterator.hasNext()) {
			IToken token = iterator.next();
			// Unlike captureGreedy, the terminating brace or semicolon is added to the item before
			// the loop stops.
			captured.add(token);

			ETokenType type = token.getType();
			// Check for brace-terminated items: the RBRACE itself is captured, then we're done
			if (type == ETokenType.RBRACE && iterator.isTopLevel()) {
				break;
			}

			// Check for semicolon-terminated items: the SEMICOLON itself is captured, then we're done
			if (type == ETokenType.SEMICOLON && iterator.isTopLevel()) {
				break;
			}
		}

		// Both a break and running out of tokens leave the iterator on the last token read, so one
		// past it is the next unconsumed position.
		state.setPosition(iterator.getCurrentIndex() + 1);
		return captured.isEmpty() ? null : captured;
	}

	private static @Nullable List<IToken> captureMeta(MatchState state) {
		List<IToken> captured = captureGreedy(state, true);
		if (captured != null && !state.isAtEnd() && state.getCurrentToken().getType() == ETokenType.EQ) {
			int eqPosition = state.getPosition();
			List<IToken> withValue = new ArrayList<>(captured);
			withValue.add(state.getCurrentToken());
			state.advance();
			List<IToken> value = captureGreedy(state, false);
			if (value == null) {
				state.setPosition(eqPosition);
				return captured;
			}
			withValue.addAll(value);
			return withValue;
		}
		return captured;
	}

	private static @Nullable List<IToken> captureLifetime(MatchState state) {
		if (state.isAtEnd()) {
			return null;
		}

		IToken current = state.getCurrentToken();
		if (current.getType() == ETokenType.LIFETIME) {
			state.advance();
			return List.of(current);
		}

		return null;
	}

	/**
	 * Visibility may be empty: it never returns null, so a missing pub matches without consuming
	 * anything.
	 */
	private static List<IToken> captureVisibility(MatchState state) {
		if (state.isAtEnd()) {
			return List.of();
		}

		IToken current = state.getCurrentToken();
		if (current.getType() != ETokenType.PUB) {
			return List.of();
		}

		List<IToken> captured = new ArrayList<>();
		captured.add(current);
		state.advance();

		// Check for pub(crate) etc.
		if (!state.isAtEnd() && state.getCurrentToken().getType() == ETokenType.LPAREN) {
			// An unbalanced parenthesis after pub is not captured and not consumed; the match
			// still succeeds with just the pub token.
			List<IToken> restriction = captureBalancedDelimiter(state);
			if (restriction != null) {
				captured.addAll(restriction);
			}
		}

		return captured;
	}

	private static boolean matchRepetition(RustMacroPattern.PatternElement.Repetition repetition, MatchState state) {
		List<Map<String, BindingValue>> iterationBindings = collectRepetitionMatches(repetition, state);

		// Zero-or-more and zero-or-one accept no iterations; only one-or-more fails on an empty
		// result.
		if (repetition.kind() == RustMacroPattern.ERepetitionKind.ONE_OR_MORE && iterationBindings.isEmpty()) {
			return false;
		}

		mergeRepetitionBindings(state, iterationBindings);
		return true;
	}

	/**
	 * Greedily collects repeated matches of the inner pattern, optionally separated by a separator token.
	 *
	 * @return list of bindings, one per successful match of the inner pattern
	 */
	private static List<Map<String, BindingValue>> collectRepetitionMatches(
			RustMacroPattern.PatternElement.Repetition repetition, MatchState state) {
		List<Map<String, BindingValue>> iterationBindings = new ArrayList<>();

		while (!state.isAtEnd()) {
			MatchState snapshot = state.snapshot();
			int positionBefore = state.getPosition();

			Map<String, BindingValue> iterBindings = new HashMap<>();
			// Each iteration matches with a fresh binding map, so one iteration's captures stay
			// apart and can be merged per variable afterwards.
			MatchState iterState = new MatchState(state.getFilteredTokens(), state.getPosition(), iterBindings);
			// After the first iteration, the separator checked below is consumed as part of this
			// iteration, so a failed iteration leaves it unconsumed.
			if (!iterationBindings.isEmpty() && repetition.separatorType() != null) {
				iterState.advance();
			}

			if (!matchPattern(repetition.inner(), iterState)) {
				// A failed iteration is rolled back to the position before it, which is then the
				// end of the repetition; earlier iterations are kept.
				state.restore(snapshot);
				break;
			}

			iterationBindings.add(iterBindings);
			state.setPosition(iterState.getPosition());

			// Prevent infinite loop from zero-width match or single-match kinds
			if (state.getPosition() == positionBefore
					|| repetition.kind() == RustMacroPattern.ERepetitionKind.ZERO_OR_ONE) {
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
	 * Merges per-iteration bindings into aggregated {@link BindingValue.RepetitionCaptures} bindings in the given
	 * state. Each metavariable collects one capture per iteration; iterations that did not contain a given metavariable
	 * contribute an empty {@link BindingValue.RepetitionCaptures}.
	 */
	private static void mergeRepetitionBindings(MatchState state,
			List<Map<String, BindingValue>> iterationBindings) {
		// Insertion order keeps variables in the order they first appear across iterations.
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
					// An empty RepetitionCaptures stands in for a missing capture, so every
					// variable's list has exactly one entry per iteration and indices line up.
					capturesForVar.add(new BindingValue.RepetitionCaptures(List.of()));
				}
			}
			state.addBinding(varName, new BindingValue.RepetitionCaptures(capturesForVar));
		}
	}

	/**
	 * Result of matching tokens against a macro definition: the matched arm and the
	 * captured bindings.
	 */
	public record MacroMatchResult(RustMacroArm matchedArm, Map<String, BindingValue> bindings) {
	}

	/**
	 * Compound match state that tracks
	 * the current position and captured bindings across the pattern matching process.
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
			position = pos;
		}

		List<IToken> getFilteredTokens() {
			return filteredTokens;
		}

		void addBinding(String name, BindingValue value) {
			bindings.put(name, value);
		}

		/**
		 * Only the map is copied; the token list is shared because matching never changes it.
		 */
		MatchState snapshot() {
			Map<String, BindingValue> bindingsCopy = new HashMap<>(bindings);
			return new MatchState(filteredTokens, position, bindingsCopy);
		}

		void restore(MatchState snapshot) {
			this.position = snapshot.position;
			// The map is cleared and refilled in place, since other code may still hold this same
			// instance.
			this.bindings.clear();
			this.bindings.putAll(snapshot.bindings);
		}
	}

}
