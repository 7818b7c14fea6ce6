package com.melnevo.index.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterFilteringSupport;

import eu.galriro.check.framework.core.ShallowEntityUtils;
import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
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
 * Containing information about a non structured file to be analyzed.
 */
@IndexValueClass
@ExportToTypeScript
public class TokenElementInfo extends BasicTokenElementInfo {

	/** Version tag for Serialization. */
	private static final long serialVersionUID = 1;

	/** Cache for the tokens returned by {@link #getTokens()}. */
	@JsonIgnore
	private List<IToken> tokens = null;

	/**
	 * Preprocessed tokens. These tokens may be a subset of the filtered tokens of the file. Tokens are only produced in
	 * local preprocessing. May be null.
	 */
	@JsonIgnore
	private final List<IToken> preprocessedTokens;

	/**
	 * Cache for the shallow entities of the file. This includes results of macro expansion. The shallow entities may
	 * not be defined if the language is not supported. May be null as this information may not be available during the
	 * updater's preprocessing phase.
	 */
	@JsonIgnore
	private final List<ShallowEntity> shallowEntities;

	/** Cache for shallow entities without preprocessor tokens. */
	@JsonIgnore
	private UnmodifiableList<ShallowEntity> shallowEntitiesWithoutPreprocessorTokens = null;

	/** Cache for tokens. */
	@JsonIgnore
	private transient UnmodifiableList<IToken> rawTokens = null;

	/** Cache for shallow entities. */
	@JsonIgnore
	private transient UnmodifiableList<ShallowEntity> rawShallowEntities = null;

	/**
	 * Creates a new element with the given preprocessed tokens and shallow entities.
	 */
	public TokenElementInfo(String uniformPath, ELanguage language, boolean isLanguageSetByUser, String content,
			List<Deletion> deletions, Collection<TokenElementDetailBase> details, List<IToken> preprocessedTokens,
			List<ShallowEntity> shallowEntities) {
		// The token and entity lists are stored as given, without copying, and either may be null.
		super(uniformPath, language, isLanguageSetByUser, content, deletions, details);
		this.preprocessedTokens = preprocessedTokens;
		this.shallowEntities = shallowEntities;
	}

	/**
	 * Copy constructor.
	 */
	protected TokenElementInfo(TokenElementInfo element) {
		super(element);
		// The caches are shared with the source object, but rawTokens is not copied and is rebuilt
		// on demand.
		tokens = element.tokens;
		preprocessedTokens = element.preprocessedTokens;
		shallowEntities = element.shallowEntities;
		shallowEntitiesWithoutPreprocessorTokens = element.shallowEntitiesWithoutPreprocessorTokens;
		rawShallowEntities = element.rawShallowEntities;
	}

	public boolean hasContent() {
		return !StringUtils.isEmpty(getText());
	}

	/**
	 * Creates and returns a new {@link TokenElementInfo} object with already filtered list of tokens using a selected
	 * local preprocessor for the target language. A local preprocessor uses only the preprocessor that is directly
	 * implemented for the target language. Distributed preprocessors only involve the preprocessor of the scheduled
	 * build engines.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPath, ELanguage language, String content) {
		List<Deletion> deletions = new ArrayList<>();
		// This fills deletions with the ranges cut out by language-specific filtering, and they
		// are applied before scanning.
		RepositoryContentUpdaterFilteringSupport.filterLanguageSpecificMethods(
				uniformPath, content, deletions, language);

		return createWithLocalPreprocessing(
				uniformPath, language, false, content, deletions, Collections.emptyList(), null);
	}

	/**
	 * Creates and returns a new {@link TokenElementInfo} object with already filtered list of tokens using a selected
	 * local preprocessor for the target language. A local preprocessor uses only the preprocessor that is directly
	 * implemented for the target language. Distributed preprocessors only involve the preprocessor of the scheduled
	 * build engines.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(UniformPath uniformPath, ELanguage language,
			String content) {
		return createWithLocalPreprocessing(uniformPath.toString(), language, content);
	}

	/**
	 * Creates and returns a new {@link TokenElementInfo} object with already filtered list of tokens using a selected
	 * local preprocessor for the target language. A local preprocessor uses only the preprocessor that is directly
	 * implemented for the target language. Distributed preprocessors only involve the preprocessor of the scheduled
	 * build engines.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(UniformPath uniformPath, ELanguage language,
			String content, List<Deletion> deletions) {
		return createWithLocalPreprocessing(
				uniformPath.toString(), language, false, content, deletions, Collections.emptyList(), null);
	}

	/**
	 * Creates a new {@link TokenElementInfo} with the given details, using the local preprocessor of the language if
	 * there is one.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPath, ELanguage language,
			boolean isLanguageSetByUser, String content, List<Deletion> deletions,
			Collection<TokenElementDetailBase> details) {
		return createWithLocalPreprocessing(uniformPath, language, isLanguageSetByUser, content, deletions, details,
				null);
	}

	/**
	 * Creates a new {@link TokenElementInfo} while using the given local preprocessor for the given language and file
	 * content.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPath, ELanguage language,
			boolean isLanguageSetByUser, String content, List<Deletion> deletions,
			Collection<TokenElementDetailBase> details, @Nullable IPreprocessor preprocessor) {

		IPreprocessor selectedPreprocessor = preprocessor;
		if (selectedPreprocessor == null) {
			// With no preprocessor given, the local one for the language is used if there is one,
			// otherwise none.
			selectedPreprocessor = PreprocessorFactory.createLocalPreprocessor(language).orElse(null);
		}

		return createWithPreprocessing(uniformPath, language, isLanguageSetByUser, content, deletions, details,
				selectedPreprocessor);
	}

	/**
	 * Creates a new {@link TokenElementInfo} and sets the given content and preprocessor and additionally yields
	 * already preprocessed tokens based upon this for later use.
	 */
	private static TokenElementInfo createWithPreprocessing(String uniformPath, ELanguage language,
			boolean isLanguageSetByUser, String content, List<Deletion> deletions,
			Collection<TokenElementDetailBase> details, IPreprocessor preprocessor) {

		// The deletions are copied so that the transformer cannot change the list that gets stored
		// in the element.
		StringOffsetTransformer transformer = new StringOffsetTransformer(new ArrayList<>(deletions));
		String filteredContent = transformer.filterString(content);

		List<IToken> tokens = ScannerUtils.getTokens(filteredContent, language, uniformPath);

		if (preprocessor != null) {
			tokens = preprocessor.preprocess(uniformPath, tokens);
			// This may empty the token list when the file exceeds the token limit, which then
			// leaves no shallow entities.
			PreprocessorUtils.clearIfTokenNumberLimitExceeded(tokens, uniformPath);
		}

		List<ShallowEntity> shallowEntities = null;
		// Shallow entities stay null for unsupported languages; callers treat null as "not
		// available".
		if (ShallowParserFactory.supportsLanguage(language)) {
			try {
				shallowEntities = ShallowParserFactory.createParser(language).parseTopLevel(tokens);
			} catch (ShallowParserException e) {
				throw new AssertionError("Can not happen as we checked for the language before!");
			}
		}

		return new TokenElementInfo(uniformPath, language, isLanguageSetByUser, content, deletions, details, tokens,
				shallowEntities);
	}

	/**
	 * Returns the list of tokens in the file. Uses the preprocessed tokens if the language has no preprocessor,
	 * otherwise scans the filtered text again. The result is cached.
	 */
	public @NonNull UnmodifiableList<IToken> getTokens() {
		if (tokens == null) {
			// Without a preprocessor, the stored preprocessed tokens are reused if present. With one,
			// or if they are null, the filtered text is rescanned so that no preprocessor output is
			// included.
			if (!PreprocessorUtils.hasPreprocessor(getLanguage())) {
				tokens = preprocessedTokens;
			}
			if (tokens == null) {
				tokens = ScannerUtils.getTokens(getFilteredText(), language, uniformPath);
			}
		}
		return CollectionUtils.asUnmodifiable(tokens);
	}

	/**
	 * Returns the number of lines of the underlying text.
	 */
	public int calculateNumberOfLines() {
		return StringUtils.countLines(text);
	}

	/**
	 * Returns the raw list of tokens (before preprocessing).
	 */
	public UnmodifiableList<IToken> getRawTokens() {
		// This is cached lazily; the field is transient, so it is recomputed after
		// deserialization.
		if (rawTokens != null) {
			return rawTokens;
		}

		// This scans the unfiltered text, so the offsets match the original content rather than
		// the filtered one.
		rawTokens = CollectionUtils.asUnmodifiable(ScannerUtils.getTokens(getText(), language, getUniformPath()));

		return rawTokens;
	}

	/**
	 * Returns the preprocessed list of tokens.
	 */
	public List<IToken> getPreprocessedTokens() {
		return CollectionUtils.asUnmodifiable(preprocessedTokens);
	}

	/**
	 * Returns the shallowEntities without preprocessor tokens if the C preprocessor is used, the given shallowEntities
	 * otherwise.
	 */
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithoutPreprocessorTokens() {
		if (shallowEntities == null) {
			return null;
		}

		if (shallowEntitiesWithoutPreprocessorTokens != null) {
			return shallowEntitiesWithoutPreprocessorTokens;
		}

		// For preprocessed languages, preprocessor tokens are stripped out; otherwise the list is
		// cloned so that callers cannot alter the cached entities.
		if (PreprocessorUtils.hasPreprocessor(language)) {
			shallowEntitiesWithoutPreprocessorTokens = CollectionUtils.asUnmodifiable(
					ShallowEntityUtils.filterCPreprocessorTokens(shallowEntities));
		} else {
			shallowEntitiesWithoutPreprocessorTokens = CollectionUtils.asUnmodifiable(
					ShallowEntityUtils.cloneShallowEntities(shallowEntities));
		}

		return shallowEntitiesWithoutPreprocessorTokens;
	}

	/**
	 * Returns the shallowEntities with preprocessor tokens if the C preprocessor is used, the given shallowEntities
	 * otherwise.
	 */
	public @Nullable UnmodifiableList<ShallowEntity> getShallowEntitiesWithPreprocessorTokens() {
		if (shallowEntities == null) {
			return null;
		}

		return CollectionUtils.asUnmodifiable(shallowEntities);
	}

	/**
	 * Returns the shallow entities parsed from the raw tokens, or null if the language is not supported. The result is
	 * cached.
	 */
	public List<ShallowEntity> getRawShallowEntities() {
		// This returns null for unsupported languages; the parse exception below cannot happen
		// after this check.
		if (!ShallowParserFactory.supportsLanguage(language)) {
			return null;
		}

		try {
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
	 * States whether the filter deletions (e.g. language-specific code filters) leave no content and, thereby,
	 * subsequently no tokens, shallow entities or the like.
	 */
	public boolean isFilteredCompletely() {
		// The text counts as fully filtered only when there is a single deletion covering offsets
		// 0 through the text length; for example, text of length 10 needs exactly one deletion
		// [0,10]. Several deletions that together cover the whole text are not recognized.
		return filterDeletions.size() == 1 && text != null && filterDeletions.get(0).getStartOffset() == 0
				&& filterDeletions.get(0).getEndOffset() == text.length();
	}
}
