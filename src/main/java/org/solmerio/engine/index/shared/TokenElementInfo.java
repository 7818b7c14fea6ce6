package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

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

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Data about a token based element of the index. */
@ExportToTypeScript
public class TokenElementInfo extends BasicTokenElementInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * Tokens of the filtered text. Lazily computed; for languages without preprocessor
	 * these are the preprocessed tokens.
	 */
	@XStreamOmitField
	@JsonIgnore
	private List<IToken> tokens = null;

	/** Tokens of the filtered text after local preprocessing. */
	@XStreamOmitField
	@JsonIgnore
	private final List<IToken> preprocessedTokens;

	/**
	 * The shallow entities of the element. May be null if the language is not supported
	 * by shallow parsing. If the language has a preprocessor, the entities will contain
	 * preprocessor tokens.
	 */
	@XStreamOmitField
	@JsonIgnore
	private final List<ShallowEntity> shallowEntities;

	/**
	 * Cache for {@link #getShallowEntitiesWithoutPreprocessorTokens()}. The field stores
	 * the filtered entities without preprocessor statements so that they do not need to
	 * be recalculated every time.
	 */
	@JsonIgnore
	@XStreamOmitField
	private UnmodifiableList<ShallowEntity> shallowEntitiesWithoutPreprocessorTokens = null;

	/** Creates a {@link TokenElementInfo} with the given details. */
	public TokenElementInfo(String uniformPath, ELanguage language, String rawText, List<Deletion> filterDeletions,
			Collection<TokenElementDetailBase> details, List<IToken> preprocessedTokens,
			List<ShallowEntity> shallowEntities) {
		super(uniformPath, language, rawText, filterDeletions, details);
		this.preprocessedTokens = preprocessedTokens;
		this.shallowEntities = shallowEntities;
	}

	/** Copies all fields of {@code other}. */
	protected TokenElementInfo(TokenElementInfo other) {
		super(other);
		// The copy shares the token and entity lists with the source, including any already
		// computed token cache.
		this.tokens = other.tokens;
		this.preprocessedTokens = other.preprocessedTokens;
		this.shallowEntities = other.shallowEntities;
	}

	/** Creates an instance with provided content and locally possible preprocessing. */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPath, ELanguage language,
			String rawText) {
		return createWithLocalPreprocessing(uniformPath, language, rawText, Collections.emptyList(),
				Collections.emptyList());
	}

	/**
	 * Creates an instance with provided content, filter deletions and locally possible
	 * preprocessing.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(UniformPath uniformPath, ELanguage language,
			String rawText, List<Deletion> filterDeletions) {
		return createWithLocalPreprocessing(uniformPath.toString(), language, rawText, filterDeletions,
				Collections.emptyList());
	}

	/**
	 * Creates a {@link TokenElementInfo} and runs local preprocessing if available.
	 * 
	 * @param rawText
	 *            the non-preprocessed text, i.e. the text before the filter deletions are
	 *            applied.
	 */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPath, ELanguage language, String rawText,
			List<Deletion> filterDeletions, Collection<TokenElementDetailBase> details) {
		// The deletions are copied before being handed to the transformer. The text is then
		// filtered, and offsets refer to the filtered text.
		StringOffsetTransformer transformer = new StringOffsetTransformer(new ArrayList<>(filterDeletions));
		String filteredText = transformer.filterString(rawText);
		// For languages with a preprocessor these tokens are replaced below. Only the preprocessed
		// tokens are stored, so getTokens rescans the filtered text lazily.
		List<IToken> tokens = ScannerUtils.getTokens(filteredText, language, uniformPath);

		if (PreprocessorUtils.hasPreprocessor(language)) {
			// This call relies on the hasPreprocessor check above to guarantee that a local
			// preprocessor exists.
			tokens = PreprocessorFactory.createLocalPreprocessor(language).get().preprocess(uniformPath, tokens);
		}

		List<ShallowEntity> shallowEntities;
		if (ShallowParserFactory.supportsLanguage(language)) {
			try {
				// The entities are parsed from the preprocessed tokens, so for preprocessor
				// languages they contain preprocessor tokens.
				shallowEntities = ShallowParserFactory.createParser(language).parseTopLevel(tokens);
			} catch (ShallowParserException e) {
				// shouldn't happen as we already checked for language support
				throw new AssertionError("Can not happen as we checked for the language before!");
			}

		} else {
			// For languages without shallow parsing both entity getters and getRawShallowEntities
			// return null.
			shallowEntities = null;
		}

		return new TokenElementInfo(uniformPath, language, rawText, filterDeletions, details, tokens, shallowEntities);
	}

	/**
	 * Returns the list of tokens of the filtered text. For languages with a
	 * preprocessor, these tokens are not preprocessed.
	 */
	public UnmodifiableList<IToken> getTokens() {
		// languages without preprocessor reuse the preprocessed tokens
		if (tokens == null) {
			// Without a preprocessor, the preprocessed tokens equal the plain tokens, so the same
			// list is reused if present.
			if (!PreprocessorUtils.hasPreprocessor(getLanguage())) {
				tokens = preprocessedTokens;
			}
			if (tokens == null) {
				// The filtered text is rescanned once, and the unpreprocessed result is cached for
				// later calls.
				tokens = ScannerUtils.getTokens(getFilteredText(), language, uniformPath);
			}
		}

		return CollectionUtils.asUnmodifiable(tokens);
	}

	/** Calculates the number of lines in this element's text */
	public int calculateNumberOfLines() {
		return StringUtils.countLines(text);
	}

	/** Creates the tokens for the element, preserves filtered tokens. */
	public List<IToken> getRawTokens() {
		return ScannerUtils.getTokens(getText(), language, getUniformPath());
	}

	/**
	 * Returns the preprocessed tokens of the element. Will always be the same list as
	 * {@link #getTokens()} for languages without preprocessor.
	 */
	public List<IToken> getPreprocessedTokens() {
		return CollectionUtils.asUnmodifiable(preprocessedTokens);
	}

	/**
	 * Returns the shallow entities of this element without CPreprocessorTokens. This is
	 * useful for all metrics that are sensitive to preprocessor elements. When not
	 * sensitive to preprocessor elements one can use
	 * {@link #getShallowEntitiesWithPreprocessorTokens()} to get the cached list with CPP
	 * tokens.
	 */
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithoutPreprocessorTokens() {
		// The result is null when the language has no shallow parser.
		if (shallowEntities == null) {
			return null;
		}

		// The filtered list is computed at most once per instance and reused afterwards.
		if (shallowEntitiesWithoutPreprocessorTokens != null) {
			return shallowEntitiesWithoutPreprocessorTokens;
		}

		// With a preprocessor, the entities are cloned and their preprocessor tokens removed.
		// Without one, they are only cloned. Either way the stored entities are never modified.
		if (PreprocessorUtils.hasPreprocessor(language)) {
			shallowEntitiesWithoutPreprocessorTokens = CollectionUtils
					.asUnmodifiable(filterCPreprocessorTokens(shallowEntities));
		} else {
			shallowEntitiesWithoutPreprocessorTokens = CollectionUtils
					.asUnmodifiable(cloneShallowEntities(shallowEntities));
		}

		return shallowEntitiesWithoutPreprocessorTokens;
	}

	/**
	 * Returns the shallow entities with all CPreprocessorTokens.
	 * 
	 * @see #getShallowEntitiesWithoutPreprocessorTokens()
	 */
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithPreprocessorTokens() {
		if (shallowEntities == null) {
			return null;
		}

		return CollectionUtils.asUnmodifiable(shallowEntities);
	}

	/**
	 * Removes all C preprocessor tokens from the given list of {@link ShallowEntity}s.
	 * <p>
	 * Please be aware that the returned {@link ShallowEntity}s are deep cloned and the
	 * parameter {@link ShallowEntity}s will remain untouched. An empty list is returned
	 * as is.
	 * <p>
	 * The tokens are not cloned, so the cloned entities still point back to the
	 * original tokens, which can lead to weird behavior if someone is changing the tokens
	 * after this filtering.
	 */
	private static List<ShallowEntity> filterCPreprocessorTokens(List<ShallowEntity> entities) {
		// An empty list is returned as is, without a copy.
		if (entities.isEmpty()) {
			return entities;
		}
		List<ShallowEntity> clonedEntities = cloneShallowEntities(entities);
		CPreprocessingUtils.removePreprocessorTokens(clonedEntities);
		return clonedEntities;
	}

	/**
	 * Make a deep clone of {@link ShallowEntity} instances, but do not clone the tokens
	 * themselves.
	 */
	/* package */ static List<ShallowEntity> cloneShallowEntities(List<ShallowEntity> entities) {
		// A single copy of the token list is taken from any entity and shared by all clones. When
		// no entity is found the token list is null, and mapping the input yields no clones.
		ShallowEntity anyShallowEntity = CollectionUtils.getAny(entities);
		List<IToken> clonedTokens;
		if (anyShallowEntity == null) {
			clonedTokens = null;
		} else {
			// The list is copied, but the token objects in it are shared with the original
			// entities.
			clonedTokens = new ArrayList<>(anyShallowEntity.getAllTokens());
		}
		return CollectionUtils.map(entities, entity -> {
			return entity.deepCloneWithoutCloningTokens(clonedTokens);
		});
	}

	/**
	 * Performs a shallow parsing on the _original_ text, i.e. the text without removing
	 * any filtered parts.
	 * <p>
	 * Please be aware that this operations creates the {@link ShallowEntity}s on the fly,
	 * so one should defer this call if it is not necessary.
	 */
	public List<ShallowEntity> getRawShallowEntities() {
		if (!ShallowParserFactory.supportsLanguage(language)) {
			return null;
		}

		try {
			// Parsing uses the unfiltered tokens and runs anew on every call. Offsets therefore
			// refer to the raw text.
			return ShallowParserFactory.createParser(language).parseTopLevel(getRawTokens());
		} catch (ShallowParserException e) {
			// shouldn't happen as we already checked for language support
			throw new AssertionError("Impossible, as we checked for language " + language + " before!", e);
		}
	}

	/**
	 * Checks if a single filter deletion covers the complete text. Please be aware that
	 * this returns {@code false} if the text is covered by several deletions.
	 */
	public boolean isFilteredCompletely() {
		// Only a single deletion spanning the whole text counts. For a text of length 120, one
		// deletion [0, 120) gives true, while [0, 60) plus [60, 120) gives false. A null text
		// always gives false.
		return filterDeletions.size() == 1 && text != null && filterDeletions.get(0).getStartOffset() == 0
				&& filterDeletions.get(0).getEndOffset() == text.length();
	}
}
