package com.melnevo.index.tests.information_retrieval;

import com.google.common.collect.Lists;
import com.melnevo.index.comment_analysis.identifier.EStemmer;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.tests.information_retrieval.data.StopWordSet;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Provides utilities for extracting terms from tokens often in the form of a bag-of-words.
 */
public class TokenTermExtractor {

	private static final Set<Character> CHARS_TO_SPLIT_ON = Set.of('/', '*', '.', ',', ';', ':', '!', '?', '=', '(',
			')', '{', '}', '[', ']', '"', '-', '+', '~', '^', '&', '|', '\'', '\n', '%', '@', '>', '<', '`');

	private static final Set<ETokenType> RELEVANT_LITERAL_TYPES = Set.of(ETokenType.STRING_LITERAL,
			ETokenType.BACKTICK_STRING_LITERAL, ETokenType.REGEX_LITERAL, ETokenType.TEMPLATE_LITERAL,
			ETokenType.CLASS_LITERAL, ETokenType.LINE);

	private static final Set<String> RELEVANT_CONTEXT_SUBTYPES = Set.of("package", "import", "static import",
			"include", "require");

	/**
	 * Preprocesses and extracts the content of the givens {@link IToken}s into a CounterSet of tokens. The words are
	 * stemmed.
	 */
	public static CounterSet<String> extractContentAsBagOfWords(List<IToken> tokens) {
		// reduce the number of (expensive) calls to the preprocessor by first collecting distinct tokens
		CounterSet<TokenContent> distinctContents = new CounterSet<>();
		for (IToken token : tokens) {
			// Macro-generated tokens do not appear in the written source and are therefore not
			// counted.
			if (TokenUtils.isMacroGenerated(token)) {
				continue;
			}

			distinctContents.inc(new TokenContent(token.getType(), token.getText(), token.getLanguage()));
		}

		CounterSet<String> bagOfWords = CounterSet.withExpectedSize(distinctContents.getKeys().size());
		for (Pair<TokenContent, Integer> distinctContent : distinctContents) {
			List<String> terms = new ArrayList<>();
			extractContentToList(distinctContent.getFirst(), terms);

			int occurrences = distinctContent.getSecond();
			for (String term : terms) {
				bagOfWords.inc(term, occurrences);
			}
		}

		return bagOfWords;
	}

	/**
	 * Preprocesses and extracts terms from raw text.
	 */
	public static CounterSet<String> extractTextAsBagOfWords(String text, String origin) {
		List<IToken> tokens = ScannerUtils.getTokens(text, ELanguage.TEXT, origin);
		// Only tokens classed as keywords by the text scanner contribute terms here.
		return new CounterSet<>(extractFromKeywords(tokens));
	}

	private static List<String> extractFromKeywords(List<IToken> tokens) {
		List<String> result = new ArrayList<>();

		tokens.stream().filter(ETokenType.ETokenClass.KEYWORD::matches)
				.forEach(token -> result.addAll(preprocessAndFilter(token.getText(), ELanguage.TEXT)));

		return result;
	}

	private static void extractContentToList(TokenContent content, List<String> targetList) {
		switch (content.type().getTokenClass()) {
		case COMMENT -> {
			// Comment and literal text is first cut at punctuation and whitespace into pieces, and
			// each piece is then split and stemmed like an identifier.
			List<String> commentTokens = removeBadAndSplit(content.text());
			for (String commentToken : commentTokens) {
				// A word is dropped when it is a stop word either in the source language or in
				// plain text.
				targetList.addAll(preprocessAndFilter(commentToken, content.language(), ELanguage.TEXT));
			}
		}
		case LITERAL -> {
			// Numeric and other literal types carry no descriptive words and are skipped.
			if (!RELEVANT_LITERAL_TYPES.contains(content.type())) {
				return;
			}

			List<String> tokenCleaned = removeBadAndSplit(content.text());
			for (String cleanedToken : tokenCleaned) {
				// Quotes are removed per piece after the split.
				targetList.addAll(preprocessAndFilter(StringUtils.removeDoubleQuotes(cleanedToken), content.language(),
						ELanguage.TEXT));
			}
		}
		case IDENTIFIER -> targetList.addAll(preprocessAndFilter(content.text(), content.language()));
		default -> {
			// ignore other cases
		}
		}
	}

	private static List<String> preprocessAndFilter(@Nullable String token, ELanguage... languages) {
		List<String> result = preprocessToken(token);
		result.removeIf(word -> isStopWord(word, languages));
		return result;
	}

	private static boolean isStopWord(String word, ELanguage... languages) {
		for (ELanguage language : languages) {
			if (StopWordSet.shouldIgnore(word, language)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Preprocesses and splits the given token text into its individual words as follows:
	 * <ul>
	 * <li>Replaces underscores and dots by spaces (i.e. identifiers are split into words)</li>
	 * <li>Splits CamelCase terms (i.e. {@code fooBar -> foo bar})</li>
	 * <li>Only returns words that are at least 3 characters long</li>
	 * <li>Adds the English stems of the separated words</li>
	 * <li>Converts the text to lowercase to make comparisons case-insensitive</li>
	 * </ul>
	 */
	@VisibleForTesting
	public static List<String> preprocessToken(@Nullable String inputTokenNormalized) {
		if (inputTokenNormalized == null) {
			return new ArrayList<>();
		}
		// Four extra characters of capacity leave room for inserted spaces without growing the
		// builder on short inputs.
		StringBuilder normalizedBuilder = new StringBuilder(inputTokenNormalized.length() + 4);
		boolean wasSplit = appendNormalized(inputTokenNormalized, normalizedBuilder);
		// Lowercasing happens after splitting, because the CamelCase boundaries rely on the
		// original case.
		String normalizedToken = normalizedBuilder.toString().toLowerCase(Locale.ROOT);

		List<String> terms = new ArrayList<>();
		addWhitespaceSeparatedWords(normalizedToken, terms);

		// stems
		int wordCount = terms.size();
		for (int i = 0; i < wordCount; i++) {
			String word = terms.get(i);
			String stemmed = EStemmer.ENGLISH.stem(word);
			if (!stemmed.equals(word)) {
				terms.add(stemmed);
			}
		}

		// When the token was split, the whole normalized string is added as a term, keeping its
		// spaces, e.g. fooBar gives foo, bar and foo bar.
		if (wasSplit) {
			terms.add(normalizedToken);
		}

		// The length filter is applied last, so it also removes short stems and words, e.g. id,
		// ab.
		terms.removeIf(term -> term.length() <= 2);
		return terms;
	}

	/**
	 * Appends a whitespace-normalized and split version of input into target. Returns whether a word was split
	 */
	private static boolean appendNormalized(String input, StringBuilder target) {
		boolean wasSplit = false;
		int length = input.length();
		for (int i = 0; i < length; i++) {
			char current = input.charAt(i);
			// Underscores and dots are replaced by a space instead of being kept, so they never
			// appear in terms.
			if (current == '_' || current == '.') {
				target.append(' ');
				wasSplit = true;
				continue;
			}
			if (isWordBoundaryBefore(input, i)) {
				target.append(' ');
				wasSplit = true;
			}
			target.append(current);
		}
		return wasSplit;
	}

	/**
	 * Returns whether CamelCase words should be split before the {@code i}-th character.
	 */
	@VisibleForTesting
	static boolean isWordBoundaryBefore(String input, int i) {
		if (i == 0) {
			return false;
		}
		char previous = input.charAt(i - 1);
		char current = input.charAt(i);
		if (Character.isLowerCase(previous) && Character.isUpperCase(current)) {
			return true;
		}
		// An uppercase run ending before a lowercase letter splits before its last capital, e.g.
		// HTTPServer becomes HTTP Server.
		return Character.isUpperCase(previous) && Character.isUpperCase(current) && i + 1 < input.length()
				&& Character.isLowerCase(input.charAt(i + 1));
	}

	/**
	 * Adds the whitespace-separated words in {@code text} to {@code target}.
	 */
	@VisibleForTesting
	static void addWhitespaceSeparatedWords(String text, List<String> target) {
		// A negative start means no word is currently open; the last word is flushed after the
		// loop because the text need not end in whitespace.
		int start = -1;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			if (Character.isWhitespace(text.charAt(i))) {
				if (start >= 0) {
					target.add(text.substring(start, i));
					start = -1;
				}
			} else if (start < 0) {
				start = i;
			}
		}
		if (start >= 0) {
			target.add(text.substring(start, length));
		}
	}

	private static List<String> removeBadAndSplit(String input) {
		return StringUtils.splitToList(removeBadChars(input), "\\s+");
	}

	private static String removeBadChars(String input) {
		StringBuilder result = new StringBuilder(input.length());

		for (char c : input.toCharArray()) {
			if (CHARS_TO_SPLIT_ON.contains(c)) {
				result.append(' ');
			} else {
				result.append(c);
			}
		}

		return result.toString();
	}

	/**
	 * Collects the basic file scoped context token infos as bag-of-words. The context tokens consist of all entities in
	 * the test's file with one of the {@link #RELEVANT_CONTEXT_SUBTYPES} (e.g. package and import declarations).
	 */
	public static CounterSet<String> fileScopeContextBagOfWords(TokenElementInfo fileTokenElementInfo) {
		CounterSet<String> fileScopeContext = new CounterSet<>();
		// A missing list of shallow entities is treated as empty, giving an empty context.
		for (ShallowEntity shallowEntity : CollectionUtils.emptyIfNull(fileTokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens())) {
			if (!RELEVANT_CONTEXT_SUBTYPES.contains(shallowEntity.getSubtype())) {
				continue;
			}
			// Only the tokens owned by the matching entity itself are used for the context.
			for (List<IToken> tokens : shallowEntity.ownTokens()) {
				fileScopeContext.add(extractContentAsBagOfWords(tokens));
			}
		}
		return fileScopeContext;
	}

	/**
	 * Collects the enclosing entity names as bag-of-words. Recursively adds all entity names that contain
	 * {@code locationWithComment} in their location. Also ignores file scope context (subtypes listed in
	 * {@link #RELEVANT_CONTEXT_SUBTYPES}).
	 */
	public static CounterSet<String> enclosingEntityNamesBagOfWords(TokenElementInfo fileTokenElementInfo,
			OffsetBasedRegion locationWithComment) {
		CounterSet<String> enclosingEntityNames = new CounterSet<>();
		Deque<ShallowEntity> worklist = Lists.newLinkedList();
		for (ShallowEntity shallowEntity : CollectionUtils.emptyIfNull(fileTokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens())) {
			// Package and import like entities never enclose a test and are left out of the
			// enclosing names.
			if (!RELEVANT_CONTEXT_SUBTYPES.contains(shallowEntity.getSubtype())) {
				worklist.add(shallowEntity);
			}
		}
		while (!worklist.isEmpty()) {
			ShallowEntity work = worklist.pop();
			// TODO Do we need to worry about multi-file-entities here?
			if (work.getStartOffset() <= locationWithComment.getStart()
					&& work.getEndOffset() >= locationWithComment.getEnd()) {
				enclosingEntityNames.incAll(preprocessAndFilter(work.getName(), fileTokenElementInfo.getLanguage()));
				worklist.addAll(work.getChildren());
			}
		}

		return enclosingEntityNames;
	}

	/**
	 * Packs the type, text and language of a token, so that the extraction only happens once per distinct token
	 * content.
	 */
	private record TokenContent(ETokenType type, String text, ELanguage language) {
	}
}
