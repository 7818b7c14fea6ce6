package eu.galriro.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * One step of a parser rule. Rules are built by chaining steps (e.g. {@code sequence(IF).createNode(...)});
 * each builder method appends a new step and returns it. A step may have several successors, which are tried in
 * the order they were added. Subclasses implement their own matching in {@link #matchesLocally}.
 *
 * <p>
 * The token descriptions that the builder methods take may be {@link ITokenMatcher}s (including
 * {@link ETokenType}s), collections of token types, or strings (matching the token text).
 *
 * @param <STATE>
 *            the parser states of the language.
 */
public class RecognizerBase<STATE extends Enum<STATE>> {

	/** Returned by the matching methods if the tokens don't match. */
	public static final int NO_MATCH = -1;

	private final List<RecognizerBase<STATE>> successors = new ArrayList<>();

	/**
	 * Matches this step alone at the start offset and returns the offset after what it consumed, or
	 * {@link #NO_MATCH}. The default matches without consuming anything.
	 */
	protected int matchesLocally(ParserState<STATE> parserState, List<IToken> tokens, int startOffset) {
		return startOffset;
	}

	/** Returns a description of this step for debugging. */
	protected String getRecognizerStringRepresentation() {
		return getClass().getSimpleName();
	}

	/**
	 * Matches this step and then the first successor that matches. Returns the offset after the whole match, or
	 * {@link #NO_MATCH}. At the end of the tokens, nodes the rule opened are ended as incomplete.
	 */
	public int matches(ParserState<STATE> parserState, List<IToken> tokens, int startOffset) {
		int next = matchesLocally(parserState, tokens, startOffset);
		if (next == NO_MATCH) {
			return parserState.closeIncompleteNodesAtEnd(startOffset);
		}
		if (successors.isEmpty()) {
			return next;
		}
		for (RecognizerBase<STATE> successor : successors) {
			ParserState.Snapshot snapshot = parserState.save();
			int result = successor.matches(parserState, tokens, next);
			if (result != NO_MATCH) {
				return result;
			}
			parserState.restore(snapshot);
		}
		return NO_MATCH;
	}

	/** Appends the step as a successor of this one and returns it. */
	protected <R extends RecognizerBase<STATE>> R appendRecognizer(R recognizer) {
		successors.add(recognizer);
		return recognizer;
	}

	/** Matches the tokens described by the matchers in sequence. */
	public RecognizerBase<STATE> sequence(Object... matchers) {
		return appendRecognizer(new SequenceRecognizer<>(toMatchers(matchers), false));
	}

	/** Checks that the described tokens follow, without consuming them. */
	public RecognizerBase<STATE> sequenceBefore(Object... matchers) {
		return appendRecognizer(new SequenceRecognizer<>(toMatchers(matchers), true));
	}

	/** Matches the described token sequence if it follows; matches without it otherwise. */
	public RecognizerBase<STATE> optional(Object... matchers) {
		return appendRecognizer(new RepeatedSequenceRecognizer<>(toMatchers(matchers), 1));
	}

	/** Matches the described token sequence as often as it follows (also never). */
	public RecognizerBase<STATE> repeated(Object... matchers) {
		return appendRecognizer(new RepeatedSequenceRecognizer<>(toMatchers(matchers), Integer.MAX_VALUE));
	}

	/** Skips forward to the first occurrence of the described sequence and consumes it. */
	public RecognizerBase<STATE> skipAfter(Object... matchers) {
		return appendRecognizer(new SkipRecognizer<>(toMatchers(matchers), null, null, true, null));
	}

	/** Skips forward to the first occurrence of the described sequence, without consuming it. */
	public RecognizerBase<STATE> skipBefore(Object... matchers) {
		return appendRecognizer(new SkipRecognizer<>(toMatchers(matchers), null, null, false, null));
	}

	/**
	 * Skips forward to the first token matching end outside of any nesting of open and close tokens, and consumes
	 * it.
	 */
	public RecognizerBase<STATE> skipAfterWithNesting(Object end, Object open, Object close) {
		return skipAfterWithNesting(end, open, close, null);
	}

	/**
	 * As {@link #skipAfterWithNesting(Object, Object, Object)}, but whatever the sub-recognizer matches while
	 * skipping is skipped as a whole (and may create entities).
	 */
	public RecognizerBase<STATE> skipAfterWithNesting(Object end, Object open, Object close,
			RecognizerBase<STATE> subRecognizer) {
		return appendRecognizer(new SkipRecognizer<>(List.of(toMatcher(end)), toMatcher(open), toMatcher(close),
				true, subRecognizer));
	}

	/** As {@link #skipAfterWithNesting(Object, Object, Object)}, but does not consume the end token. */
	public RecognizerBase<STATE> skipBeforeWithNesting(Object end, Object open, Object close) {
		return skipBeforeWithNesting(end, open, close, null);
	}

	/** As {@link #skipAfterWithNesting(Object, Object, Object, RecognizerBase)}, but does not consume the end. */
	public RecognizerBase<STATE> skipBeforeWithNesting(Object end, Object open, Object close,
			RecognizerBase<STATE> subRecognizer) {
		return appendRecognizer(new SkipRecognizer<>(List.of(toMatcher(end)), toMatcher(open), toMatcher(close),
				false, subRecognizer));
	}

	/**
	 * If the next token matches open, skips to after the matching close token (respecting nesting); matches
	 * without consuming otherwise. Fails if the nesting is not closed.
	 */
	public RecognizerBase<STATE> skipNested(Object open, Object close) {
		return appendRecognizer(new NestedRecognizer<>(toMatcher(open), toMatcher(close), null));
	}

	/**
	 * As {@link #skipNested(Object, Object)}, but tokens inside the nesting that start the sub-recognizer are
	 * matched by it, so it may create entities there.
	 */
	public RecognizerBase<STATE> skipNested(Object open, Object close, RecognizerBase<STATE> subRecognizer) {
		return appendRecognizer(new NestedRecognizer<>(toMatcher(open), toMatcher(close), subRecognizer));
	}

	/** Skips all following tokens that match. */
	public RecognizerBase<STATE> skipWhile(Object matcher) {
		return appendRecognizer(new RepeatedSequenceRecognizer<>(List.of(toMatcher(matcher)), Integer.MAX_VALUE));
	}

	/** Skips the given number of tokens. */
	public RecognizerBase<STATE> skipForward(int count) {
		return appendRecognizer(new LocalRecognizer<>("skip " + count,
				(state, tokens, offset) -> offset + count <= tokens.size() ? offset + count : NO_MATCH));
	}

	/** Marks the current position as start of the match; name indexes count from here. */
	public RecognizerBase<STATE> markStart() {
		return appendRecognizer(new LocalRecognizer<>("markStart", (state, tokens, offset) -> {
			state.setCurrentMatchStart(offset);
			return offset;
		}));
	}

	/**
	 * Creates a new node, starting at the start of the rule. The subtype and name may be strings, token indexes
	 * (see {@link INameResolver}) or {@link INameResolver}s; a null name gives an unnamed node.
	 */
	public RecognizerBase<STATE> createNode(EShallowEntityType type, Object subtype, Object name) {
		INameResolver subtypeResolver = toNameResolver(subtype);
		INameResolver nameResolver = toNameResolver(name);
		return appendRecognizer(new LocalRecognizer<>("createNode " + type, (state, tokens, offset) -> {
			String resolvedSubtype = Objects.requireNonNullElse(
					RecognizerUtils.resolveShallowEntityName(tokens, state, offset, subtypeResolver, false), "");
			String resolvedName = RecognizerUtils.resolveShallowEntityName(tokens, state, offset, nameResolver, false);
			state.openNode(type, resolvedSubtype, resolvedName);
			return offset;
		}));
	}

	/** Creates a new unnamed node, see {@link #createNode(EShallowEntityType, Object, Object)}. */
	public RecognizerBase<STATE> createNode(EShallowEntityType type, Object subtype) {
		return createNode(type, subtype, null);
	}

	/** Ends the innermost open node at the current position. */
	public RecognizerBase<STATE> endNode() {
		return appendRecognizer(new LocalRecognizer<>("endNode", (state, tokens, offset) -> {
			state.endNode(offset, false);
			return offset;
		}));
	}

	/**
	 * Ends the innermost open node and asks the parser to parse the next entity as part of the same construct
	 * (e.g. an else after an if).
	 */
	public RecognizerBase<STATE> endNodeWithContinuation() {
		return appendRecognizer(new LocalRecognizer<>("endNodeWithContinuation", (state, tokens, offset) -> {
			state.endNode(offset, true);
			return offset;
		}));
	}

	/** Parses child entities in the given state as long as rules match. */
	public RecognizerBase<STATE> parseUntil(STATE state) {
		return appendRecognizer(new LocalRecognizer<>("parseUntil " + state,
				(parserState, tokens, offset) -> parserState.parseUntil(state, offset)));
	}

	/** Parses child entities in the given state as long as rules match (at least none). */
	public RecognizerBase<STATE> parseMultiple(STATE state) {
		return parseUntil(state);
	}

	/** Parses exactly one child entity in the given state; fails if no rule matches. */
	public RecognizerBase<STATE> parseOnce(STATE state) {
		return appendRecognizer(new LocalRecognizer<>("parseOnce " + state,
				(parserState, tokens, offset) -> parserState.parse(state, tokens, offset)));
	}

	/** Matches the given recognizer (with its successors) exactly once. */
	public RecognizerBase<STATE> subRecognizer(RecognizerBase<STATE> subRecognizer) {
		return subRecognizer(subRecognizer, 1, 1);
	}

	/** Matches the given recognizer between min and max times in a row. */
	public RecognizerBase<STATE> subRecognizer(RecognizerBase<STATE> subRecognizer, int minCount, int maxCount) {
		return appendRecognizer(new LocalRecognizer<>("subRecognizer", (state, tokens, offset) -> {
			int position = offset;
			for (int count = 0; count < maxCount; count++) {
				ParserState.Snapshot snapshot = state.save();
				int next = subRecognizer.matches(state, tokens, position);
				if (next == NO_MATCH || next == position && count >= minCount) {
					state.restore(snapshot);
					return count >= minCount ? position : NO_MATCH;
				}
				position = next;
			}
			return position;
		}));
	}

	/** Matches the given recognizer if possible. */
	public RecognizerBase<STATE> optionalSubRecognizer(RecognizerBase<STATE> subRecognizer) {
		return subRecognizer(subRecognizer, 0, 1);
	}

	/** Matches the given recognizer as often as possible. */
	public RecognizerBase<STATE> repeatedSubRecognizer(RecognizerBase<STATE> subRecognizer) {
		return subRecognizer(subRecognizer, 0, Integer.MAX_VALUE);
	}

	/** Requires that the given recognizer matches here, without consuming tokens or keeping its effects. */
	public RecognizerBase<STATE> preCondition(RecognizerBase<STATE> condition) {
		return appendRecognizer(new LocalRecognizer<>("preCondition", (state, tokens, offset) -> {
			ParserState.Snapshot snapshot = state.save();
			int result = condition.matches(state, tokens, offset);
			state.restore(snapshot);
			return result == NO_MATCH ? NO_MATCH : offset;
		}));
	}

	/** Requires that the given recognizer does not match here. */
	public RecognizerBase<STATE> notPreCondition(RecognizerBase<STATE> condition) {
		return appendRecognizer(new LocalRecognizer<>("notPreCondition", (state, tokens, offset) -> {
			ParserState.Snapshot snapshot = state.save();
			int result = condition.matches(state, tokens, offset);
			state.restore(snapshot);
			return result == NO_MATCH ? offset : NO_MATCH;
		}));
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(getRecognizerStringRepresentation());
		if (successors.size() == 1) {
			builder.append(" -> ").append(successors.getFirst());
		} else if (!successors.isEmpty()) {
			builder.append(" -> ").append(successors);
		}
		return builder.toString();
	}

	/** Turns a token description into a matcher. */
	protected static ITokenMatcher toMatcher(Object description) {
		if (description instanceof ITokenMatcher matcher) {
			return matcher;
		}
		if (description instanceof Collection<?> collection) {
			List<ITokenMatcher> matchers = collection.stream().map(RecognizerBase::toMatcher).toList();
			return token -> matchers.stream().anyMatch(matcher -> matcher.matches(token));
		}
		if (description instanceof String text) {
			return token -> token.getLanguage().isCaseSensitive() ? token.getText().equals(text)
					: token.getText().equalsIgnoreCase(text);
		}
		throw new IllegalArgumentException("Unsupported token description: " + description);
	}

	private static List<ITokenMatcher> toMatchers(Object... descriptions) {
		return java.util.Arrays.stream(descriptions).map(RecognizerBase::toMatcher).toList();
	}

	private static INameResolver toNameResolver(Object description) {
		if (description == null) {
			return INameResolver.noName();
		}
		if (description instanceof INameResolver resolver) {
			return resolver;
		}
		if (description instanceof Integer index) {
			return INameResolver.ofIndex(index);
		}
		return INameResolver.ofString(description.toString());
	}

	/** Returns whether the matchers match the tokens starting at the offset. */
	private static boolean matchesSequence(List<ITokenMatcher> matchers, List<IToken> tokens, int offset) {
		if (offset < 0 || offset + matchers.size() > tokens.size()) {
			return false;
		}
		for (int i = 0; i < matchers.size(); i++) {
			if (!matchers.get(i).matches(tokens.get(offset + i))) {
				return false;
			}
		}
		return true;
	}

	/** The local matching of a step as a function. */
	@FunctionalInterface
	private interface ILocalMatcher<STATE extends Enum<STATE>> {
		int match(ParserState<STATE> state, List<IToken> tokens, int offset);
	}

	/** A step whose matching is given as a function. */
	private static final class LocalRecognizer<STATE extends Enum<STATE>> extends RecognizerBase<STATE> {

		private final String description;

		private final ILocalMatcher<STATE> matcher;

		private LocalRecognizer(String description, ILocalMatcher<STATE> matcher) {
			this.description = description;
			this.matcher = matcher;
		}

		@Override
		protected int matchesLocally(ParserState<STATE> parserState, List<IToken> tokens, int startOffset) {
			return matcher.match(parserState, tokens, startOffset);
		}

		@Override
		protected String getRecognizerStringRepresentation() {
			return description;
		}
	}

	/** Matches a sequence of tokens, optionally without consuming it. */
	private static final class SequenceRecognizer<STATE extends Enum<STATE>> extends RecognizerBase<STATE> {

		private final List<ITokenMatcher> matchers;

		private final boolean lookaheadOnly;

		private SequenceRecognizer(List<ITokenMatcher> matchers, boolean lookaheadOnly) {
			this.matchers = matchers;
			this.lookaheadOnly = lookaheadOnly;
		}

		@Override
		protected int matchesLocally(ParserState<STATE> parserState, List<IToken> tokens, int startOffset) {
			if (!matchesSequence(matchers, tokens, startOffset)) {
				return NO_MATCH;
			}
			return lookaheadOnly ? startOffset : startOffset + matchers.size();
		}

		@Override
		protected String getRecognizerStringRepresentation() {
			return (lookaheadOnly ? "sequenceBefore" : "sequence") + matchers.size();
		}
	}

	/** Matches a sequence of tokens up to a number of times. */
	private static final class RepeatedSequenceRecognizer<STATE extends Enum<STATE>> extends RecognizerBase<STATE> {

		private final List<ITokenMatcher> matchers;

		private final int maxCount;

		private RepeatedSequenceRecognizer(List<ITokenMatcher> matchers, int maxCount) {
			this.matchers = matchers;
			this.maxCount = maxCount;
		}

		@Override
		protected int matchesLocally(ParserState<STATE> parserState, List<IToken> tokens, int startOffset) {
			int offset = startOffset;
			for (int count = 0; count < maxCount && !matchers.isEmpty()
					&& matchesSequence(matchers, tokens, offset); count++) {
				offset += matchers.size();
			}
			return offset;
		}

		@Override
		protected String getRecognizerStringRepresentation() {
			return maxCount == 1 ? "optional" : "repeated";
		}
	}

	/** Skips forward to a token sequence, optionally respecting a nesting. */
	private static final class SkipRecognizer<STATE extends Enum<STATE>> extends RecognizerBase<STATE> {

		private final List<ITokenMatcher> end;

		private final ITokenMatcher open;

		private final ITokenMatcher close;

		private final boolean consumeEnd;

		private final RecognizerBase<STATE> subRecognizer;

		private SkipRecognizer(List<ITokenMatcher> end, ITokenMatcher open, ITokenMatcher close, boolean consumeEnd,
				RecognizerBase<STATE> subRecognizer) {
			this.end = end;
			this.open = open;
			this.close = close;
			this.consumeEnd = consumeEnd;
			this.subRecognizer = subRecognizer;
		}

		@Override
		protected int matchesLocally(ParserState<STATE> parserState, List<IToken> tokens, int startOffset) {
			int depth = 0;
			int offset = Math.max(0, startOffset);
			while (offset < tokens.size()) {
				if (depth == 0 && matchesSequence(end, tokens, offset)) {
					return consumeEnd ? offset + end.size() : offset;
				}
				if (subRecognizer != null) {
					ParserState.Snapshot snapshot = parserState.save();
					int next = subRecognizer.matches(parserState, tokens, offset);
					if (next != NO_MATCH && next > offset) {
						offset = next;
						continue;
					}
					parserState.restore(snapshot);
				}
				IToken token = tokens.get(offset++);
				if (open != null && open.matches(token)) {
					depth++;
				} else if (close != null && close.matches(token) && depth > 0) {
					depth--;
				}
			}
			return NO_MATCH;
		}

		@Override
		protected String getRecognizerStringRepresentation() {
			return consumeEnd ? "skipAfter" : "skipBefore";
		}
	}

	/** Skips a nested region such as a parenthesized expression. */
	private static final class NestedRecognizer<STATE extends Enum<STATE>> extends RecognizerBase<STATE> {

		private final ITokenMatcher open;

		private final ITokenMatcher close;

		private final RecognizerBase<STATE> subRecognizer;

		private NestedRecognizer(ITokenMatcher open, ITokenMatcher close, RecognizerBase<STATE> subRecognizer) {
			this.open = open;
			this.close = close;
			this.subRecognizer = subRecognizer;
		}

		@Override
		protected int matchesLocally(ParserState<STATE> parserState, List<IToken> tokens, int startOffset) {
			if (startOffset >= tokens.size() || !open.matches(tokens.get(startOffset))) {
				return startOffset;
			}
			int depth = 1;
			int offset = startOffset + 1;
			while (offset < tokens.size()) {
				if (subRecognizer != null) {
					ParserState.Snapshot snapshot = parserState.save();
					int next = subRecognizer.matches(parserState, tokens, offset);
					if (next != NO_MATCH && next > offset) {
						offset = next;
						continue;
					}
					parserState.restore(snapshot);
				}
				IToken token = tokens.get(offset++);
				if (close.matches(token)) {
					depth--;
					if (depth == 0) {
						return offset;
					}
				} else if (open.matches(token)) {
					depth++;
				}
			}
			return NO_MATCH;
		}

		@Override
		protected String getRecognizerStringRepresentation() {
			return "skipNested";
		}
	}
}
