package com.melnevo.index.comment_analysis.identifier;

import java.util.Locale;
import java.util.Set;

/** Stop words (words too common to carry meaning in text search and comment analysis) per language. */
public enum EStopWords {

	/** English stop words. */
	ENGLISH(Set.of("a", "an", "and", "are", "as", "at", "be", "but", "by", "for", "from", "has", "have", "he", "her",
			"his", "i", "if", "in", "into", "is", "it", "its", "me", "my", "no", "not", "of", "on", "or", "our", "she",
			"so", "such", "that", "the", "their", "then", "there", "these", "they", "this", "those", "to", "was", "we",
			"were", "what", "when", "which", "who", "will", "with", "you", "your")),

	/** German stop words. */
	GERMAN(Set.of("aber", "als", "am", "an", "auch", "auf", "aus", "bei", "bin", "bis", "da", "das", "dass", "dem",
			"den", "der", "des", "die", "doch", "du", "ein", "eine", "einem", "einen", "einer", "eines", "er", "es",
			"für", "hat", "ich", "ihr", "im", "in", "ist", "mit", "nach", "nicht", "noch", "nur", "oder", "sich",
			"sie", "sind", "so", "um", "und", "uns", "von", "vor", "war", "wie", "wir", "zu", "zum", "zur"));

	private final Set<String> words;

	EStopWords(Set<String> words) {
		this.words = words;
	}

	/** Returns whether the given word (in any case) is a stop word of this language. */
	public boolean isStopWord(String word) {
		return words.contains(word.toLowerCase(Locale.ROOT));
	}

	/** Returns whether the given text is a stop word of any language, and is thus to be filtered. */
	public static boolean isFilteredText(String text) {
		for (EStopWords language : values()) {
			if (language.isStopWord(text)) {
				return true;
			}
		}
		return false;
	}
}
