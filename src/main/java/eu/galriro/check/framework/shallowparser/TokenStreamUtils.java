package eu.galriro.check.framework.shallowparser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.IntPredicate;

import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Utility methods for searching and splitting token streams. Methods returning an index return
 * {@link #NOT_FOUND} if nothing is found. Ranges given as start and end include the start and exclude the end.
 * Where a parameter describes tokens as {@code Object}, it may be an {@link ITokenMatcher} (or
 * {@link ETokenType}) or a collection of token types.
 */
public final class TokenStreamUtils {

	/** Index returned if nothing is found. */
	public static final int NOT_FOUND = -1;

	/** The token types that open a nesting. */
	public static final EnumSet<ETokenType> STANDARD_OPENING_TOKEN_TYPES = EnumSet.of(ETokenType.LPAREN,
			ETokenType.LBRACE, ETokenType.LBRACK);

	/** The token types that close a nesting. */
	public static final EnumSet<ETokenType> STANDARD_CLOSING_TOKEN_TYPES = EnumSet.of(ETokenType.RPAREN,
			ETokenType.RBRACE, ETokenType.RBRACK);

	private TokenStreamUtils() {
		// utility class
	}

	/** Turns a token description into a matcher. */
	private static ITokenMatcher matcher(Object description) {
		if (description instanceof ITokenMatcher tokenMatcher) {
			return tokenMatcher;
		}
		if (description instanceof Collection<?> types) {
			return token -> types.contains(token.getType());
		}
		throw new IllegalArgumentException("Unsupported token description: " + description);
	}

	/** Returns whether the tokens start with the given types. */
	public static boolean startsWith(List<IToken> tokens, ETokenType... types) {
		return hasTokenTypeSequence(tokens, 0, types);
	}

	/** Returns whether the tokens end with the given types. */
	public static boolean endsWith(List<IToken> tokens, ETokenType... types) {
		return hasTokenTypeSequence(tokens, tokens.size() - types.length, types);
	}

	/** Returns whether the types follow each other starting at the index. */
	public static boolean hasTokenTypeSequence(List<IToken> tokens, int start, ETokenType... types) {
		if (start < 0 || start + types.length > tokens.size()) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (tokens.get(start + i).getType() != types[i]) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether any token is of one of the types. */
	public static boolean contains(List<IToken> tokens, ETokenType... types) {
		return containsAny(tokens, 0, tokens.size(), types);
	}

	/** Returns whether any token in the range is of one of the types. */
	public static boolean contains(List<IToken> tokens, int start, int end, ETokenType... types) {
		return containsAny(tokens, start, end, types);
	}

	/** Returns whether any token is of one of the types. */
	public static boolean containsAny(List<IToken> tokens, ETokenType... types) {
		return containsAny(tokens, 0, tokens.size(), types);
	}

	/** Returns whether any token in the range is of one of the types. */
	public static boolean containsAny(List<IToken> tokens, int start, int end, ETokenType... types) {
		List<ETokenType> typeList = Arrays.asList(types);
		return range(tokens, start, end).stream().anyMatch(token -> typeList.contains(token.getType()));
	}

	/** Returns whether the tokens contain each of the types. */
	public static boolean containsAll(List<IToken> tokens, ETokenType... types) {
		return containsAll(tokens, 0, tokens.size(), types);
	}

	/** Returns whether the tokens in the range contain each of the types. */
	public static boolean containsAll(List<IToken> tokens, int start, int end, ETokenType... types) {
		List<IToken> rangeTokens = range(tokens, start, end);
		return Arrays.stream(types)
				.allMatch(type -> rangeTokens.stream().anyMatch(token -> token.getType() == type));
	}

	/** Returns whether the type sequence occurs in the range. */
	public static boolean containsSequence(List<IToken> tokens, int start, int end, ETokenType... types) {
		List<IToken> rangeTokens = range(tokens, start, end);
		return firstTokenOfTypeSequence(rangeTokens, 0, types) != NOT_FOUND;
	}

	private static List<IToken> range(List<IToken> tokens, int start, int end) {
		int from = Math.max(0, start);
		return tokens.subList(Math.min(from, tokens.size()), Math.max(Math.min(from, tokens.size()),
				Math.min(end, tokens.size())));
	}

	/** Returns the number of tokens of the type. */
	public static int count(List<IToken> tokens, ETokenType type) {
		return (int) tokens.stream().filter(token -> token.getType() == type).count();
	}

	/** Returns the index of the first token matching. */
	public static int firstTokenMatching(List<IToken> tokens, Object matcher) {
		return firstTokenMatching(tokens, 0, tokens.size(), matcher);
	}

	/** Returns the index of the first token at or after the start matching. */
	public static int firstTokenMatching(List<IToken> tokens, int start, Object matcher) {
		return firstTokenMatching(tokens, start, tokens.size(), matcher);
	}

	/** Returns the index of the first token in the range matching. */
	public static int firstTokenMatching(List<IToken> tokens, int start, int end, Object matcher) {
		ITokenMatcher tokenMatcher = matcher(matcher);
		for (int i = Math.max(0, start); i < Math.min(end, tokens.size()); i++) {
			if (tokenMatcher.matches(tokens.get(i))) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/** Returns the first index at or after the start for which the predicate holds. */
	public static int firstTokenMatchingIndexPredicate(List<IToken> tokens, int start,
			BiPredicate<Integer, List<IToken>> predicate) {
		for (int i = Math.max(0, start); i < tokens.size(); i++) {
			if (predicate.test(i, tokens)) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/** Returns the index of the first token of one of the types. */
	public static int firstTokenOfType(List<IToken> tokens, ETokenType... types) {
		return firstTokenOfType(tokens, 0, types);
	}

	/** Returns the index of the first token at or after the start of one of the types. */
	public static int firstTokenOfType(List<IToken> tokens, int start, ETokenType... types) {
		return firstTokenMatching(tokens, start, ITokenMatcher.anyOfType(types));
	}

	/** Returns the index of the last token of one of the types. */
	public static int lastTokenOfType(List<IToken> tokens, ETokenType... types) {
		List<ETokenType> typeList = Arrays.asList(types);
		for (int i = tokens.size() - 1; i >= 0; i--) {
			if (typeList.contains(tokens.get(i).getType())) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/** Returns the start index of the first occurrence of the type sequence at or after the start. */
	public static int firstTokenOfTypeSequence(List<IToken> tokens, int start, ETokenType... types) {
		for (int i = Math.max(0, start); i + types.length <= tokens.size(); i++) {
			if (hasTokenTypeSequence(tokens, i, types)) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/**
	 * Returns the start index of the first occurrence of the type sequence that lies completely in the range from
	 * start (inclusive) to end (exclusive).
	 */
	public static int firstTokenOfTypeSequence(List<IToken> tokens, int start, int end, ETokenType... types) {
		int limit = Math.min(end, tokens.size());
		for (int i = Math.max(0, start); i + types.length <= limit; i++) {
			if (hasTokenTypeSequence(tokens, i, types)) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/** Returns whether the types follow each other starting at the index. */
	public static boolean hasTokenTypeSequence(List<IToken> tokens, int start, List<ETokenType> types) {
		return hasTokenTypeSequence(tokens, start, types.toArray(new ETokenType[0]));
	}

	/** Returns the start indexes of all (non-overlapping) occurrences of the type sequence after the start. */
	public static List<Integer> firstTokenOfTypeSequences(List<IToken> tokens, int start, ETokenType... types) {
		List<Integer> result = new ArrayList<>();
		int index = firstTokenOfTypeSequence(tokens, start, types);
		while (index != NOT_FOUND) {
			result.add(index);
			index = firstTokenOfTypeSequence(tokens, index + Math.max(1, types.length), types);
		}
		return result;
	}

	/**
	 * Walks backwards from the start over tokens alternating between the two types (the start token being of the
	 * first) and returns the index of the first token of that chain.
	 */
	public static int firstTokenOfAlternatingTypes(List<IToken> tokens, int start, ETokenType first,
			ETokenType second) {
		if (start < 0 || start >= tokens.size() || tokens.get(start).getType() != first) {
			return NOT_FOUND;
		}
		int index = start;
		while (index >= 2 && tokens.get(index - 1).getType() == second && tokens.get(index - 2).getType() == first) {
			index -= 2;
		}
		return index;
	}

	/** Returns the indexes of all tokens matching. */
	public static List<Integer> findAll(List<IToken> tokens, Object matcher) {
		ITokenMatcher tokenMatcher = matcher(matcher);
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokenMatcher.matches(tokens.get(i))) {
				result.add(i);
			}
		}
		return result;
	}

	/** Returns all tokens matching. */
	public static List<IToken> findAllTokens(List<IToken> tokens, ITokenMatcher matcher) {
		return tokens.stream().filter(matcher::matches).toList();
	}

	/** Returns the texts of all tokens of the type. */
	public static List<String> getTokenTextsByType(List<IToken> tokens, ETokenType type) {
		return tokens.stream().filter(token -> token.getType() == type).map(IToken::getText).toList();
	}

	/**
	 * Returns the index of the closing token that matches an opening token before the start, i.e. the start is
	 * the index after the opening token.
	 */
	public static int findMatchingClosingToken(List<IToken> tokens, int start, ETokenType open, ETokenType close) {
		int depth = 1;
		for (int i = Math.max(0, start); i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == close && --depth == 0) {
				return i;
			} else if (type == open) {
				depth++;
			}
		}
		return NOT_FOUND;
	}

	/**
	 * As {@link #findMatchingClosingToken(List, int, ETokenType, ETokenType)}, but any of the opening types opens
	 * and any of the closing types closes a nesting level.
	 */
	public static int findMatchingClosingToken(List<IToken> tokens, int start, Set<ETokenType> openTypes,
			Set<ETokenType> closeTypes) {
		int depth = 1;
		for (int i = Math.max(0, start); i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (closeTypes.contains(type) && --depth == 0) {
				return i;
			} else if (openTypes.contains(type)) {
				depth++;
			}
		}
		return NOT_FOUND;
	}

	/**
	 * Returns the index of the opening token that matches a closing token after the start, i.e. the start is the
	 * index before the closing token; the search goes backwards.
	 */
	public static int findMatchingOpeningToken(List<IToken> tokens, int start, ETokenType open, ETokenType close) {
		int depth = 1;
		for (int i = Math.min(start, tokens.size() - 1); i >= 0; i--) {
			ETokenType type = tokens.get(i).getType();
			if (type == open && --depth == 0) {
				return i;
			} else if (type == close) {
				depth++;
			}
		}
		return NOT_FOUND;
	}

	/** Returns the index, or the number of tokens if the index is {@link #NOT_FOUND}. */
	public static int endIndexIfNotFound(int index, List<IToken> tokens) {
		return index == NOT_FOUND ? tokens.size() : index;
	}

	/**
	 * Returns the index of the first token at or after the start that matches the target outside of any nesting
	 * of the opening and closing types.
	 */
	public static int findFirstTopLevel(List<IToken> tokens, int start, Object target,
			Collection<ETokenType> openingTypes, Collection<ETokenType> closingTypes) {
		ITokenMatcher targetMatcher = matcher(target);
		return findFirstTopLevelWithIndexPredicate(tokens, start, index -> targetMatcher.matches(tokens.get(index)),
				openingTypes, closingTypes);
	}

	/** As {@link #findFirstTopLevel}, with the target given as a predicate on the token index. */
	public static int findFirstTopLevelWithIndexPredicate(List<IToken> tokens, int start, IntPredicate target,
			Collection<ETokenType> openingTypes, Collection<ETokenType> closingTypes) {
		int depth = 0;
		for (int i = Math.max(0, start); i < tokens.size(); i++) {
			if (depth == 0 && target.test(i)) {
				return i;
			}
			ETokenType type = tokens.get(i).getType();
			if (openingTypes.contains(type)) {
				depth++;
			} else if (closingTypes.contains(type)) {
				depth--;
				if (depth < 0) {
					return NOT_FOUND;
				}
			}
		}
		return NOT_FOUND;
	}

	/** Returns the indexes of the tokens of the types outside of any nesting. */
	public static List<Integer> getTopLevelTokenTypeIndices(List<IToken> tokens, Collection<ETokenType> types,
			Collection<ETokenType> openingTypes, Collection<ETokenType> closingTypes) {
		List<Integer> result = new ArrayList<>();
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (depth == 0 && types.contains(type)) {
				result.add(i);
			}
			if (openingTypes.contains(type)) {
				depth++;
			} else if (closingTypes.contains(type)) {
				depth = Math.max(0, depth - 1);
			}
		}
		return result;
	}

	/** Returns the index of the token starting at the offset. */
	public static int indexOfByOffset(List<IToken> tokens, int offset) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getOffset() == offset) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/** Returns the tokens that lie completely between the offsets (both inclusive). */
	public static List<IToken> getTokensBetween(List<IToken> tokens, int startOffset, int endOffset) {
		return tokens.stream().filter(token -> token.getOffset() >= startOffset && token.getEndOffset() <= endOffset)
				.toList();
	}

	/** Returns the tokens between the first open token and the first close token after it (both excluded). */
	public static List<IToken> tokensBetween(List<IToken> tokens, ETokenType open, ETokenType close) {
		int start = firstTokenOfType(tokens, open);
		if (start == NOT_FOUND) {
			return new ArrayList<>();
		}
		int end = firstTokenOfType(tokens, start + 1, close);
		return new ArrayList<>(tokens.subList(start + 1, end == NOT_FOUND ? tokens.size() : end));
	}

	/** Returns the tokens between the first open token and its matching close token (both excluded). */
	public static List<IToken> tokensBetweenWithNesting(List<IToken> tokens, ETokenType open, ETokenType close) {
		return tokensBetweenWithNesting(tokens, 0, open, close);
	}

	/**
	 * Returns the tokens between the first open token at or after the start and its matching close token (both
	 * excluded).
	 */
	public static List<IToken> tokensBetweenWithNesting(List<IToken> tokens, int start, ETokenType open,
			ETokenType close) {
		int openIndex = firstTokenOfType(tokens, start, open);
		if (openIndex == NOT_FOUND) {
			return new ArrayList<>();
		}
		int closeIndex = endIndexIfNotFound(findMatchingClosingToken(tokens, openIndex + 1, open, close), tokens);
		return new ArrayList<>(tokens.subList(openIndex + 1, closeIndex));
	}

	/**
	 * Splits the tokens before the first end token outside of any nesting at the separators outside of nesting
	 * (which are dropped).
	 */
	public static List<List<IToken>> splitUntilToken(ETokenType end, List<IToken> tokens, ETokenType separator) {
		int endIndex = endIndexIfNotFound(findFirstTopLevel(tokens, 0, end, STANDARD_OPENING_TOKEN_TYPES,
				STANDARD_CLOSING_TOKEN_TYPES), tokens);
		return splitWithNesting(tokens.subList(0, endIndex), separator, List.copyOf(STANDARD_OPENING_TOKEN_TYPES),
				List.copyOf(STANDARD_CLOSING_TOKEN_TYPES));
	}

	/** Splits the tokens at the separators (which are dropped). */
	public static List<List<IToken>> split(List<IToken> tokens, ETokenType separator) {
		return splitWithNesting(tokens, separator, List.of(), List.of());
	}

	/** Splits the tokens at the separators outside of the nesting of open and close. */
	public static List<List<IToken>> splitWithNesting(List<IToken> tokens, ETokenType separator, ETokenType open,
			ETokenType close) {
		return splitWithNesting(tokens, separator, List.of(open), List.of(close));
	}

	/** Splits the tokens at the separators outside of any nesting of the opening and closing types. */
	public static List<List<IToken>> splitWithNesting(List<IToken> tokens, ETokenType separator,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes) {
		List<List<IToken>> result = new ArrayList<>();
		List<IToken> current = new ArrayList<>();
		int depth = 0;
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			if (depth == 0 && type == separator) {
				result.add(current);
				current = new ArrayList<>();
				continue;
			}
			if (openingTypes.contains(type)) {
				depth++;
			} else if (closingTypes.contains(type)) {
				depth = Math.max(0, depth - 1);
			}
			current.add(token);
		}
		result.add(current);
		return result;
	}

	/** Removes all occurrences of the type sequence from the (modifiable) list. */
	public static void removeAllOfSequence(List<IToken> tokens, ETokenType[] sequence) {
		int index = firstTokenOfTypeSequence(tokens, 0, sequence);
		while (index != NOT_FOUND) {
			tokens.subList(index, index + sequence.length).clear();
			index = firstTokenOfTypeSequence(tokens, index, sequence);
		}
	}

	/** Returns a copy of the tokens without the leading tokens of the type. */
	public static List<IToken> removeAtFront(List<IToken> tokens, ETokenType type) {
		int start = 0;
		while (start < tokens.size() && tokens.get(start).getType() == type) {
			start++;
		}
		return new ArrayList<>(tokens.subList(start, tokens.size()));
	}

	/** Returns a copy of the tokens without the trailing tokens of the type. */
	public static List<IToken> removeAtEnd(List<IToken> tokens, ETokenType type) {
		int end = tokens.size();
		while (end > 0 && tokens.get(end - 1).getType() == type) {
			end--;
		}
		return new ArrayList<>(tokens.subList(0, end));
	}

	/** Removes the tokens from start to end (both inclusive) from the (modifiable) list. */
	public static void removeTokensInRange(List<IToken> tokens, int start, int endInclusive) {
		tokens.subList(Math.max(0, start), Math.min(tokens.size(), endInclusive + 1)).clear();
	}

	/** Creates a token of the type with the text at the position of the reference token. */
	public static IToken createToken(IToken reference, String text, ETokenType type) {
		return reference.newToken(type, reference.getOffset(), reference.getLineNumber(), text,
				reference.getOriginId());
	}

	/**
	 * Returns the origin of the tokens: the most frequent origin id, which is the file's own if macros from
	 * other origins were expanded into it. Returns null for no tokens.
	 */
	public static @Nullable String determineMostSpecificOrigin(List<IToken> tokens) {
		return tokens.stream().map(IToken::getOriginId)
				.collect(java.util.stream.Collectors.groupingBy(origin -> origin, java.util.LinkedHashMap::new,
						java.util.stream.Collectors.counting()))
				.entrySet().stream().max(java.util.Map.Entry.comparingByValue()).map(java.util.Map.Entry::getKey)
				.orElse(null);
	}

	/** Returns the language of the tokens, or null if there are none. */
	public static @Nullable ELanguage getLanguage(List<IToken> tokens) {
		return tokens.isEmpty() ? null : tokens.getFirst().getLanguage();
	}

	/**
	 * Returns whether the token starts a new statement in a language where line ends may end statements. It does
	 * if it stands on a later line than the last token, unless either token continues the statement: the last
	 * token is an operator (other than the non-continuation ones) or either is one of the continuation tokens.
	 * Tokens matching the statement end matcher always start a new statement. Without a last token, none does.
	 */
	public static boolean startsNewStatement(IToken token, @Nullable IToken lastToken, ITokenMatcher continueTokens,
			ITokenMatcher nonContinuationOperators, ITokenMatcher statementEnd) {
		if (lastToken == null) {
			return false;
		}
		if (statementEnd.matches(token)) {
			return true;
		}
		int lastTokenEndLine = lastToken.getLineNumber()
				+ (int) lastToken.getText().chars().filter(c -> c == '\n').count();
		if (token.getLineNumber() <= lastTokenEndLine) {
			return false;
		}
		if (continueTokens.matches(token) || continueTokens.matches(lastToken)) {
			return false;
		}
		return !(lastToken.getType().isOperator() && !nonContinuationOperators.matches(lastToken));
	}
}
