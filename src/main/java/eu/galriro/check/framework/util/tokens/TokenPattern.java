package eu.galriro.check.framework.util.tokens;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

/**
 * A pattern over token sequences, similar to a regular expression. Patterns are built by appending elements
 * ({@link #sequence}, {@link #optional}, {@link #repeated}, {@link #alternative}, ...); {@link #group(int)} makes
 * the tokens of the last element retrievable from a {@link TokenPatternMatch}. Optional and repeated parts match
 * greedily and backtrack as needed.
 *
 * <p>
 * Elements may be given as {@link ETokenType}s, {@link ETokenClass}es, {@link ITokenMatcher}s, collections of
 * token types, or other patterns.
 */
public class TokenPattern extends TokenPatternBase {

	private final List<TokenPatternBase> elements = new ArrayList<>();

	/** Returns a new empty pattern. */
	public static TokenPattern of() {
		return new TokenPattern();
	}

	/** Returns a pattern matching one token with exactly the text. */
	public static TokenPattern text(String text) {
		return new TokenPattern().sequence(ITokenMatcher.hasText(text));
	}

	/** Appends the elements, to be matched one after the other. */
	public TokenPattern sequence(Object... elements) {
		for (Object element : elements) {
			this.elements.add(toPattern(element));
		}
		return this;
	}

	/** Appends a part matching the elements in sequence, or nothing. */
	public TokenPattern optional(Object... elements) {
		return repeat(elements, 0, 1);
	}

	/** Appends a part matching the elements in sequence any number of times (also none). */
	public TokenPattern repeated(Object... elements) {
		return repeat(elements, 0, Integer.MAX_VALUE);
	}

	private TokenPattern repeat(Object[] parts, int min, int max) {
		TokenPatternBase part = sequenceOf(parts);
		elements.add(new TokenPatternBase() {
			@Override
			protected int match(List<IToken> tokens, int position, MatchState state, IContinuation continuation) {
				return matchRepeated(part, tokens, position, state, continuation, 0, min, max);
			}
		});
		return this;
	}

	private static int matchRepeated(TokenPatternBase part, List<IToken> tokens, int position, MatchState state,
			IContinuation continuation, int count, int min, int max) {
		if (count < max) {
			int result = part.match(tokens, position, state, next -> next == position ? -1
					: matchRepeated(part, tokens, next, state, continuation, count + 1, min, max));
			if (result >= 0) {
				return result;
			}
		}
		return count >= min ? continuation.apply(position) : -1;
	}

	/** Appends a part matching the elements in sequence at least once. */
	public TokenPattern repeatedAtLeastOnce(Object... elements) {
		return repeat(elements, 1, Integer.MAX_VALUE);
	}

	/** Appends a token with exactly the text. */
	public TokenPattern tokenText(String text) {
		return sequence(ITokenMatcher.hasText(text));
	}

	/** Appends a part matching one of the alternatives (tried in order). */
	public TokenPattern alternative(Object... alternatives) {
		List<TokenPatternBase> options = new ArrayList<>();
		for (Object alternative : alternatives) {
			options.add(toPattern(alternative));
		}
		elements.add(new TokenPatternBase() {
			@Override
			protected int match(List<IToken> tokens, int position, MatchState state, IContinuation continuation) {
				for (TokenPatternBase option : options) {
					int result = option.match(tokens, position, state, continuation);
					if (result >= 0) {
						return result;
					}
				}
				return -1;
			}
		});
		return this;
	}

	/** Makes the tokens of the last appended element the group with the index. */
	public TokenPattern group(int groupIndex) {
		if (elements.isEmpty()) {
			return this;
		}
		TokenPatternBase grouped = elements.removeLast();
		elements.add(new TokenPatternBase() {
			@Override
			protected int match(List<IToken> tokens, int position, MatchState state, IContinuation continuation) {
				return grouped.match(tokens, position, state, end -> {
					int mark = state.record(groupIndex, position, end);
					int result = continuation.apply(end);
					if (result < 0) {
						state.undo(mark);
					}
					return result;
				});
			}
		});
		return this;
	}

	/** Appends a part skipping a nested region from open to its matching close; it must be present. */
	public TokenPattern skipNested(Object open, Object close) {
		return skipNested(open, close, false);
	}

	/** Appends a part skipping a nested region from open to its matching close; it may be missing if optional. */
	public TokenPattern skipNested(Object open, Object close, boolean optional) {
		ITokenMatcher openMatcher = toMatcher(open);
		ITokenMatcher closeMatcher = toMatcher(close);
		elements.add(new TokenPatternBase() {
			@Override
			protected int match(List<IToken> tokens, int position, MatchState state, IContinuation continuation) {
				if (position >= tokens.size() || !openMatcher.matches(tokens.get(position))) {
					return optional ? continuation.apply(position) : -1;
				}
				int depth = 0;
				for (int i = position; i < tokens.size(); i++) {
					if (openMatcher.matches(tokens.get(i))) {
						depth++;
					} else if (closeMatcher.matches(tokens.get(i)) && --depth == 0) {
						return continuation.apply(i + 1);
					}
				}
				return -1;
			}
		});
		return this;
	}

	/** Appends a part skipping all tokens up to and including the first one matching. */
	public TokenPattern skipTo(Object element) {
		ITokenMatcher matcher = toMatcher(element);
		elements.add(new TokenPatternBase() {
			@Override
			protected int match(List<IToken> tokens, int position, MatchState state, IContinuation continuation) {
				int index = TokenStreamUtils.firstTokenMatching(tokens, position, matcher);
				return index < 0 ? -1 : continuation.apply(index + 1);
			}
		});
		return this;
	}

	/** Appends a token of the type with exactly the text. */
	public TokenPattern tokenTypeAndText(ETokenType type, String text) {
		return sequence(type.and(ITokenMatcher.hasText(text)));
	}

	/** Appends a condition (consuming nothing) that the token before is none of the elements. */
	public TokenPattern notPrecededBy(Object... elements) {
		ITokenMatcher matcher = anyOf(elements);
		return condition((tokens, position) -> position == 0 || !matcher.matches(tokens.get(position - 1)));
	}

	/** Appends a condition (consuming nothing) that the next token is none of the elements. */
	public TokenPattern notFollowedBy(Object... elements) {
		ITokenMatcher matcher = anyOf(elements);
		return condition((tokens, position) -> position >= tokens.size() || !matcher.matches(tokens.get(position)));
	}

	/** Appends a condition that the position is the start of the tokens. */
	public TokenPattern beginningOfStream() {
		return condition((tokens, position) -> position == 0);
	}

	/** Appends a condition that the position is the end of the tokens. */
	public TokenPattern endOfStream() {
		return condition((tokens, position) -> position == tokens.size());
	}

	private TokenPattern condition(java.util.function.BiPredicate<List<IToken>, Integer> condition) {
		elements.add(new TokenPatternBase() {
			@Override
			protected int match(List<IToken> tokens, int position, MatchState state, IContinuation continuation) {
				return condition.test(tokens, position) ? continuation.apply(position) : -1;
			}
		});
		return this;
	}

	@Override
	protected int match(List<IToken> tokens, int position, MatchState state, IContinuation continuation) {
		return matchElements(0, tokens, position, state, continuation);
	}

	private int matchElements(int index, List<IToken> tokens, int position, MatchState state,
			IContinuation continuation) {
		if (index >= elements.size()) {
			return continuation.apply(position);
		}
		return elements.get(index).match(tokens, position, state,
				next -> matchElements(index + 1, tokens, next, state, continuation));
	}

	/** Returns the match at the start index, or null; with requireEnd, the match must reach the end. */
	private @Nullable TokenPatternMatch matchAt(List<IToken> tokens, int start, boolean requireEnd) {
		MatchState state = new MatchState();
		int end = match(tokens, start, state, position -> requireEnd && position != tokens.size() ? -1 : position);
		return end < 0 ? null : new TokenPatternMatch(tokens, start, end, state.getGroups());
	}

	/** Returns the match covering all tokens, or null. */
	public @Nullable TokenPatternMatch matchFully(List<IToken> tokens) {
		return matchAt(tokens, 0, true);
	}

	/** Returns the match starting at the first token, or null. */
	public @Nullable TokenPatternMatch matchAtStartOf(List<IToken> tokens) {
		return matchAt(tokens, 0, false);
	}

	/** Returns the first match (by start position), or null. */
	public @Nullable TokenPatternMatch findFirstMatch(List<IToken> tokens) {
		for (int start = 0; start <= tokens.size(); start++) {
			TokenPatternMatch match = matchAt(tokens, start, false);
			if (match != null) {
				return match;
			}
		}
		return null;
	}

	/** Returns whether the pattern matches somewhere in the tokens. */
	public boolean matchesAnywhere(List<IToken> tokens) {
		return findFirstMatch(tokens) != null;
	}

	/** Returns the matches starting at each position (they may overlap). */
	public List<TokenPatternMatch> findAll(List<IToken> tokens) {
		List<TokenPatternMatch> result = new ArrayList<>();
		for (int start = 0; start < tokens.size(); start++) {
			TokenPatternMatch match = matchAt(tokens, start, false);
			if (match != null) {
				result.add(match);
			}
		}
		return result;
	}

	/** Returns the matches from left to right, each search continuing after the previous match. */
	public List<TokenPatternMatch> findNonOverlappingMatches(List<IToken> tokens) {
		List<TokenPatternMatch> result = new ArrayList<>();
		int start = 0;
		while (start < tokens.size()) {
			TokenPatternMatch match = matchAt(tokens, start, false);
			if (match == null) {
				start++;
			} else {
				result.add(match);
				start = Math.max(start + 1, match.getEndIndex());
			}
		}
		return result;
	}

	private static TokenPatternBase sequenceOf(Object[] parts) {
		if (parts.length == 1 && parts[0] instanceof TokenPatternBase pattern) {
			return pattern;
		}
		return new TokenPattern().sequence(parts);
	}

	/** Turns an element description into a pattern. */
	private static TokenPatternBase toPattern(Object element) {
		if (element instanceof TokenPatternBase pattern) {
			return pattern;
		}
		ITokenMatcher matcher = toMatcher(element);
		return new TokenPatternBase() {
			@Override
			protected int match(List<IToken> tokens, int position, MatchState state, IContinuation continuation) {
				return position < tokens.size() && matcher.matches(tokens.get(position))
						? continuation.apply(position + 1)
						: -1;
			}
		};
	}

	private static ITokenMatcher anyOf(Object... elements) {
		List<ITokenMatcher> matchers = new ArrayList<>();
		for (Object element : elements) {
			matchers.add(toMatcher(element));
		}
		return token -> matchers.stream().anyMatch(matcher -> matcher.matches(token));
	}

	private static ITokenMatcher toMatcher(Object element) {
		if (element instanceof ITokenMatcher matcher) {
			return matcher;
		}
		if (element instanceof ETokenClass tokenClass) {
			return ITokenMatcher.anyOfClass(tokenClass);
		}
		if (element instanceof Collection<?> collection) {
			return token -> collection.contains(token.getType());
		}
		if (element instanceof String text) {
			return ITokenMatcher.hasText(text);
		}
		throw new IllegalArgumentException("Unsupported token pattern element: " + element);
	}
}
