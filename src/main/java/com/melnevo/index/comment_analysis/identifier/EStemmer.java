package com.melnevo.index.comment_analysis.identifier;

import java.util.function.Supplier;

import org.tartarus.snowball.SnowballStemmer;
import org.tartarus.snowball.ext.DanishStemmer;
import org.tartarus.snowball.ext.DutchStemmer;
import org.tartarus.snowball.ext.EnglishStemmer;
import org.tartarus.snowball.ext.FinnishStemmer;
import org.tartarus.snowball.ext.FrenchStemmer;
import org.tartarus.snowball.ext.GermanStemmer;
import org.tartarus.snowball.ext.HungarianStemmer;
import org.tartarus.snowball.ext.ItalianStemmer;
import org.tartarus.snowball.ext.NorwegianStemmer;
import org.tartarus.snowball.ext.PortugueseStemmer;
import org.tartarus.snowball.ext.RomanianStemmer;
import org.tartarus.snowball.ext.RussianStemmer;
import org.tartarus.snowball.ext.SpanishStemmer;
import org.tartarus.snowball.ext.SwedishStemmer;
import org.tartarus.snowball.ext.TurkishStemmer;

/**
 * Enumeration of known stemmers, one per supported language.
 */
public enum EStemmer {
	/** Stemmer for danish texts */
	DANISH(DanishStemmer::new),
	/** Stemmer for dutch texts */
	DUTCH(DutchStemmer::new),
	/** Stemmer for english texts */
	ENGLISH(EnglishStemmer::new),
	/** Stemmer for finnish texts */
	FINNISH(FinnishStemmer::new),
	/** Stemmer for french texts */
	FRENCH(FrenchStemmer::new),
	/** Stemmer for german texts */
	GERMAN(GermanStemmer::new),
	/** Stemmer for hungarian texts */
	HUNGARIAN(HungarianStemmer::new),
	/** Stemmer for italian texts */
	ITALIAN(ItalianStemmer::new),
	/** Stemmer for norwegian texts */
	NORWEGIAN(NorwegianStemmer::new),
	/** Stemmer for portuguese texts */
	PORTUGUESE(PortugueseStemmer::new),
	/** Stemmer for romanian texts */
	ROMANIAN(RomanianStemmer::new),
	/** Stemmer for russian texts */
	RUSSIAN(RussianStemmer::new),
	/** Stemmer for spanish texts */
	SPANISH(SpanishStemmer::new),
	/** Stemmer for swedish texts */
	SWEDISH(SwedishStemmer::new),
	/** Stemmer for turkish texts */
	TURKISH(TurkishStemmer::new);

	/** A stemmer instance per thread for this language. */
	private final ThreadLocal<SnowballStemmer> stemmer;

	/** Creates a new entry. */
	EStemmer(Supplier<SnowballStemmer> stemmerFactory) {
		// Snowball programs keep the word being stemmed as mutable state, so one enum-wide
		// instance would race across threads; each thread lazily gets its own instance from the
		// factory on first use.
		stemmer = ThreadLocal.withInitial(stemmerFactory);
	}

	/** Carries out stemming for the given word. */
	public String stem(String word) {
		// The three steps must run in this order on the same thread-local instance: set the input,
		// stem in place, then read the result back.
		SnowballStemmer threadStemmer = stemmer.get();
		threadStemmer.setCurrent(word);
		// The boolean result of stem() is ignored; if no rule applies, getCurrent returns the word
		// unchanged.
		threadStemmer.stem();
		return threadStemmer.getCurrent();
	}
}
