package com.melnevo.index.tests.information_retrieval.data;

import com.melnevo.commons.TextResourceLoader;
import com.melnevo.index.tests.information_retrieval.TokenTermExtractor;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/** Provides access to the Stop-Words of this application */
public class StopWordSet {

	/** Pattern by which the stop word list is split */
	private static final Pattern STOP_WORD_LIST_SPLIT_PATTERN = Pattern.compile("[,\\r?\\n]+");

	/** The stop words per-language */
	private static final Map<ELanguage, Set<String>> LANGUAGE_STOP_WORDS = new ConcurrentHashMap<>();

	/** Checks whether the given term should be ignored */
	public static boolean shouldIgnore(String term, ELanguage language) {
		// Lookup is case-insensitive because the term is lowercased here and every stored entry is
		// lowercased or produced by the token preprocessor.
		return getWordSetForLanguage(language).contains(term.toLowerCase());
	}

	/** Returns the word set for this language */
	private static Set<String> getWordSetForLanguage(ELanguage language) {
		// Two threads may both miss and load the same list; both results are equal, so the second
		// put only replaces an equivalent set.
		Set<String> result = LANGUAGE_STOP_WORDS.get(language);
		if (result != null) {
			return result;
		}

		result = getProcessedStopWords(language);
		LANGUAGE_STOP_WORDS.put(language, result);
		return result;
	}

	/** Loads the stop words */
	private static Set<String> getProcessedStopWords(ELanguage language) {
		Optional<String> stopWordList = getStopWordList(language);
		if (stopWordList.isEmpty()) {
			// A language without a stop word resource gets an empty set, which is then cached, so
			// no term is ever ignored for it.
			return new HashSet<>();
		}

		// Splits on any run of commas, carriage returns, question marks and newlines, so "a,\r\nb"
		// yields "a" and "b"; entries are trimmed afterwards.
		List<String> rawEntries = Arrays.stream(STOP_WORD_LIST_SPLIT_PATTERN.split(stopWordList.get())).map(String::trim)
				.toList();

		// Text does not use the tokenizer. 
		if (language == ELanguage.TEXT) {
			// Preprocessed well enough by splitting. Just lowercase.
			return new HashSet<>(rawEntries.stream().map(String::toLowerCase).toList());
		}

		Set<String> result = new HashSet<>();
		for (String stopWord : rawEntries) {
			// Stop words go through the same preprocessing as indexed tokens so that they match
			// the terms produced during extraction.
			List<String> terms = TokenTermExtractor.preprocessToken(stopWord);
			var compounds = terms.stream().filter(term -> term.contains(" ")).toList();

			// If the token resulted in compounds, only add the compound instead of the tokens, as single tokens will break the filtering
			if (compounds.isEmpty()) {
				// Without compounds, every resulting term becomes a stop word.
				result.addAll(terms);
			} else {
				result.addAll(compounds);
			}
		}
		return result;
	}

	/** Loads the right stop word list for this language */
	private static Optional<String> getStopWordList(ELanguage language) {
		String languageName = language.name().toLowerCase();
		if (language == ELanguage.TEXT || language == ELanguage.NL_REQUIREMENTS || language == ELanguage.NL_TESTS
				|| language == ELanguage.NL_ISSUES) {
			// All natural-language kinds share the English stop word list.
			languageName = "english";
		}
		// The resource is looked up as "<lowercased language name>.txt" under "stop-words",
		// relative to this class.
		return getStopWordListLoader().getTextResource(StopWordSet.class, languageName + ".txt");
	}

	/** Never cache for unit test convenience. Loading is fast enough. */
	private static TextResourceLoader getStopWordListLoader() {
		// A new loader per call is fine because each language's set is loaded only once and then
		// cached.
		return new TextResourceLoader("stop-words");
	}
}
