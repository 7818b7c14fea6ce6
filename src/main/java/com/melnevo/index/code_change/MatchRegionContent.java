package com.melnevo.index.code_change;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenUtils;

/**
 * The content of a {@link MatchRegion} as it is compared between two versions of a file: the texts of its code tokens,
 * without comments and layout (and in lower case for case-insensitive languages).
 */
public abstract class MatchRegionContent {

	/** The language of the content. */
	protected final @Nullable ELanguage language;

	/** The normalized texts of the code tokens. */
	private final List<String> normalizedTokens = new ArrayList<>();

	/** Constructor. */
	protected MatchRegionContent(@Nullable ELanguage language) {
		this.language = language;
	}

	/** Appends the code tokens (comments are skipped) to the content. */
	protected void appendTokens(List<IToken> tokens) {
		for (IToken token : tokens) {
			if (token.getType().isComment()) {
				continue;
			}
			boolean caseSensitive = token.getLanguage().isCaseSensitive()
					|| TokenUtils.ALWAYS_CASE_SENSITIVE_TOKEN_TYPES.contains(token.getType());
			normalizedTokens.add(caseSensitive ? token.getText() : token.getText().toLowerCase(Locale.ROOT));
		}
	}

	/** Returns the normalized texts of the code tokens. */
	public List<String> getNormalizedTokens() {
		return normalizedTokens;
	}

	/** Returns whether the other content has the same code (ignoring comments and layout). */
	public boolean hasSameContent(MatchRegionContent other) {
		return normalizedTokens.equals(other.normalizedTokens);
	}

	/** Returns whether the content is trivial, i.e. not relevant for test gaps (e.g. a simple getter). */
	public abstract boolean isTrivial();
}
