package com.melnevo.index.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterFilteringSupport;

import eu.galriro.check.framework.core.ShallowEntityUtils;
import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * In addition to the {@link BasicTokenElementInfo}, this contains the preprocessed parse tree and preprocessed tokens.
 */
@ExportToTypeScript
@IndexValueClass
public class TokenElementInfo extends BasicTokenElementInfo {

	/**
	 * Version number for serialization.
	 */
	private static final long serialVersionUID = 1;
	/**
	 * Tokens for this element. May be the same as the preprocessed tokens in case of no preprocessing.
	 */
	@JsonIgnore
	private List<IToken> tokens = null;
	/**
	 * The preprocessed tokens. Can be null if the preprocessed tokens were not loaded.
	 */
	@JsonIgnore
	private final List<IToken> preprocessedTokens;
	/**
	 * The shallow entities, parsed based on the preprocessed tokens. Can be null if the preprocessed entities were not
	 * loaded.
	 */
	@JsonIgnore
	private final List<ShallowEntity> shallowEntities;
	/**
	 * The shallow entities without preprocessor tokens, parsed based on the preprocessed tokens without preprocessor
	 * tokens. Can be null if the preprocessed entities were not loaded.
	 */
	@JsonIgnore
	private UnmodifiableList<ShallowEntity> shallowEntitiesWithoutPreprocessorTokens = null;
	/**
	 * The shallow entities with reverted preprocessor tokens, parsed based on the preprocessed tokens with reverted
	 * preprocessor tokens. Can be null if the preprocessed entities were not loaded.
	 */
	@JsonIgnore
	private UnmodifiableList<ShallowEntity> shallowEntitiesWithRevertedPreprocessorTokens = null;
	/**
	 * Raw (without preprocessing) tokens. Lazy initialized and only set when #getRawTokens() is called.
	 */
	@JsonIgnore
	private transient UnmodifiableList<IToken> rawTokens = null;
	/**
	 * Raw (without preprocessing) shallow entities. Lazy initialized and only set when #getRawShallowEntities() is
	 * called.
	 */
	@JsonIgnore
	private transient UnmodifiableList<ShallowEntity> rawShallowEntities = null;

	/**
	 * Constructor.
	 */
	public TokenElementInfo(String uniformPath, ELanguage language, boolean isFileLanguageSetByUser, String rawText,
							List<Deletion> filterDeletions, Collection<TokenElementDetailBase> details,
							List<IToken> preprocessedTokens, List<ShallowEntity> shallowEntities) {
		super(uniformPath, language, isFileLanguageSetByUser, rawText, filterDeletions, details);
		this.preprocessedTokens = preprocessedTokens;
		this.shallowEntities = shallowEntities;
	}

	/**
	 * Clones the given instance.
	 */
	protected TokenElementInfo(TokenElementInfo other) {
		super(other);
		this.tokens = other.tokens;
		this.preprocessedTokens = other.preprocessedTokens;
		this.shallowEntities = other.shallowEntities;
		this.shallowEntitiesWithoutPreprocessorTokens = other.shallowEntitiesWithoutPreprocessorTokens;
		this.shallowEntitiesWithRevertedPreprocessorTokens = other.shallowEntitiesWithRevertedPreprocessorTokens;
		this.rawShallowEntities = other.rawShallowEntities;
	}

	/**
	 * Factory method creating an instance with local preprocessing and language specific filtering.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPath, ELanguage language,
																String content) {
		List<Deletion> filterDeletions = new ArrayList<>();
		RepositoryContentUpdaterFilteringSupport.filterLanguageSpecificMethods(uniformPath, content, filterDeletions,
				language);
		return createWithLocalPreprocessing(uniformPath, language, /* isFileLanguageSetByUser= */ false, content,
				filterDeletions, Collections.emptyList());
	}

	/**
	 * Factory method creating an instance with local preprocessing and language specific filtering.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(UniformPath uniformPath, ELanguage language,
																String content) {
		return createWithLocalPreprocessing(uniformPath.toString(), language, content);
	}

	/**
	 * Factory method creating an instance with local preprocessing and the given filter deletions.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(UniformPath uniformPath, ELanguage language,
																String content, List<Deletion> filterDeletions) {
		return createWithLocalPreprocessing(uniformPath.toString(), language, /* isFileLanguageSetByUser= */
				false, content, filterDeletions, Collections.emptyList());
	}

	/**
	 * Creates a new TokenElementInfo instance for the given text, and returns it. This will create a local preprocessor
	 * (if one exists for the language) and run it on the tokens.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPathAsString, ELanguage language,
																boolean isFileLanguageSetByUser, String text,
																List<Deletion> filterDeletions,
																Collection<TokenElementDetailBase> tokenElementDetails) {
		return createWithPreprocessing(uniformPathAsString, language, isFileLanguageSetByUser, text, filterDeletions,
				tokenElementDetails, PreprocessorFactory.createLocalPreprocessor(language).orElse(null));
	}

	/**
	 * Creates a new TokenElementInfo instance for the given text with preprocessing based on the given preprocessor,
	 * which may be null.
	 */
	private static TokenElementInfo createWithPreprocessing(String uniformPathAsString, ELanguage language, boolean isFileLanguageSetByUser,
															String text, List<Deletion> filterDeletions,
															Collection<TokenElementDetailBase> tokenElementDetails,
															IPreprocessor preprocessor) {
		// The deletions are copied into a new list, so the caller's list is not shared with the
		// transformer.
		StringOffsetTransformer transformer = new StringOffsetTransformer(new ArrayList<>(filterDeletions));
		String filteredText = transformer.filterString(text);
		// Tokens are scanned from the filtered text, so filtered regions never reach the
		// preprocessor or the parser.
		List<IToken> tokens = ScannerUtils.getTokens(filteredText, language, uniformPathAsString);

		if (preprocessor != null) {
			tokens = preprocessor.preprocess(uniformPathAsString, tokens);
			// After preprocessing, the token list may be cleared once a token-count limit is
			// exceeded. The parser then receives that possibly emptied list.
			PreprocessorUtils.clearIfTokenNumberLimitExceeded(tokens, uniformPathAsString);
		}

		List<ShallowEntity> shallowEntities;
		if (ShallowParserFactory.supportsLanguage(language)) {
			try {
				// Parsing runs on the preprocessed tokens, so entities may contain
				// preprocessor-typed tokens. The getters below strip them or revert them.
				shallowEntities = ShallowParserFactory.createParser(language).parseTopLevel(tokens);
			} catch (ShallowParserException e) {
				// ShallowParserException is treated as unreachable because supportsLanguage was
				// checked first.
				throw new AssertionError("Can not happen as we checked for the language before!");
			}
		} else {
			// A null value marks a language without a shallow parser; the entity getters then
			// return null.
			shallowEntities = null;
		}

		return new TokenElementInfo(uniformPathAsString, language, isFileLanguageSetByUser, text, filterDeletions, tokenElementDetails, tokens,
				shallowEntities);
	}

	/**
	 * Returns the tokens associated with this element. For languages without a preprocessor, these are the
	 * preprocessed tokens; otherwise the filtered text is scanned lazily.
	 */
	@NonNull
	public UnmodifiableList<IToken> getTokens() {
		// The tokens are cached after the first call. For languages with a preprocessor, the
		// filtered text is rescanned to get unpreprocessed tokens. In that case tokens never
		// equals preprocessedTokens.
		if (this.tokens == null) {
			if (!PreprocessorUtils.hasPreprocessor(getLanguage())) {
				this.tokens = preprocessedTokens;
			} else if (tokens == null) {
				this.tokens = ScannerUtils.getTokens(getFilteredText(), language, uniformPath);
			}
		}

		return CollectionUtils.asUnmodifiable(tokens);
	}

	/**
	 * Returns the number of lines of the text.
	 */
	public int calculateNumberOfLines() {
		return StringUtils.countLines(text);
	}

	/**
	 * Returns the raw tokens (without preprocessing) for the given text.
	 */
	public UnmodifiableList<IToken> getRawTokens() {
		if (rawTokens != null) {
			return rawTokens;
		}
		// The raw tokens come from the unfiltered text, so filtered regions are included here,
		// unlike in getTokens.
		rawTokens = CollectionUtils.asUnmodifiable(ScannerUtils.getTokens(getText(), language, getUniformPath()));
		return rawTokens;
	}

	/**
	 * Returns the preprocessed tokens.
	 */
	public List<IToken> getPreprocessedTokens() {
		return CollectionUtils.asUnmodifiable(preprocessedTokens);
	}

	/**
	 * Returns the shallow entities contained in this element. If the preprocessor was used for parsing, these are based
	 * on preprocessed tokens that have the CPreprocessor type; here we strip them.
	 */
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithoutPreprocessorTokens() {
		if (shallowEntities == null) {
			return null;
		}
		if (shallowEntitiesWithoutPreprocessorTokens != null) {
			return shallowEntitiesWithoutPreprocessorTokens;
		}

		// With a preprocessor, preprocessor tokens are stripped. Otherwise the entities are
		// cloned, so callers never share mutable entities with shallowEntities.
		if (PreprocessorUtils.hasPreprocessor(language)) {
			shallowEntitiesWithoutPreprocessorTokens = CollectionUtils
					.asUnmodifiable(ShallowEntityUtils.filterCPreprocessorTokens(shallowEntities));
		} else {
			shallowEntitiesWithoutPreprocessorTokens = CollectionUtils
					.asUnmodifiable(ShallowEntityUtils.cloneShallowEntities(this.shallowEntities));
		}

		return shallowEntitiesWithoutPreprocessorTokens;
	}

	/**
	 * Returns the shallow entities contained in this element. If the preprocessor was used for parsing, these are based
	 * on preprocessed tokens that have the CPreprocessor type; here we revert them back to the original tokens.
	 */
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithRevertedPreprocessorTokens() {
		if (shallowEntities == null) {
			return null;
		}
		if (shallowEntitiesWithRevertedPreprocessorTokens != null) {
			return shallowEntitiesWithRevertedPreprocessorTokens;
		}

		if (PreprocessorUtils.hasPreprocessor(language)) {
			shallowEntitiesWithRevertedPreprocessorTokens = CollectionUtils
					.asUnmodifiable(CPreprocessingUtils.revertCPreprocessorTokensToUnpreprocessed(this.shallowEntities,
							getTokens()));
		} else {
			shallowEntitiesWithRevertedPreprocessorTokens = CollectionUtils
					.asUnmodifiable(ShallowEntityUtils.cloneShallowEntities(this.shallowEntities));
		}

		return shallowEntitiesWithRevertedPreprocessorTokens;
	}

	/**
	 * Returns the shallow entities contained in this element. Might be null if the shallow entities were not loaded.
	 * Also returns preprocessed tokens with CPreprocessor type, if the given element was preprocessed.
	 */
	@Nullable
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithPreprocessorTokens() {
		if (this.shallowEntities == null) {
			return null;
		}

		return CollectionUtils.asUnmodifiable(shallowEntities);
	}

	/**
	 * Parses the raw shallow entities without filtering or preprocessing.
	 */
	public List<ShallowEntity> getRawShallowEntities() {
		if (!ShallowParserFactory.supportsLanguage(language)) {
			return null;
		}

		try {
			// The parse result is cached in a transient field, so after deserialization it is
			// parsed again on the next call.
			if (rawShallowEntities == null) {
				rawShallowEntities = CollectionUtils
						.asUnmodifiable(ShallowParserFactory.createParser(language).parseTopLevel(getRawTokens()));
			}
			return rawShallowEntities;
		} catch (ShallowParserException e) {
			throw new AssertionError("Impossible, as we checked for language " + language + " before!", e);
		}
	}

	/**
	 * Returns true iff the file was filtered completely.
	 */
	public boolean isFilteredCompletely() {
		// True only for exactly one deletion covering offsets 0 to text.length(). For example,
		// with a text of length 120, the single deletion must span 0 to 120. Several adjacent
		// deletions covering the same span do not count.
		return filterDeletions.size() == 1 && text != null
				&& filterDeletions.get(0).getStartOffset() == 0
				&& filterDeletions.get(0).getEndOffset() == text.length();
	}

}
