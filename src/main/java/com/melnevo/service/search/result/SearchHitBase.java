package com.melnevo.service.search.result;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;
import com.melnevo.service.search.SearchQuery;

/**
 * A hit of a search: the tokens of one source (file, path, issue or commit) that match the search terms and are
 * close to each other.
 */
public abstract class SearchHitBase {

	/** Orders hits by descending score, then by source. */
	public static final Comparator<SearchHitBase> BY_SCORE = Comparator.comparingInt(SearchHitBase::getScore)
			.reversed().thenComparing(hit -> hit.getSource().getSourceType())
			.thenComparing(hit -> hit.getSource().getSourceName())
			.thenComparingInt(hit -> hit.getTokens().getFirst().getOffset());

	/** The source the tokens come from. */
	protected final SearchSource source;

	/** The matching tokens (one per search term, at least one). */
	protected final List<SearchToken> tokens;

	/** The project of the source. */
	protected final PublicProjectId project;

	/** Constructor. */
	protected SearchHitBase(SearchSource source, List<SearchToken> tokens, PublicProjectId project) {
		this.source = source;
		this.tokens = CollectionUtils.sort(tokens, Comparator.comparingInt(SearchToken::getOffset));
		this.project = project;
	}

	/** Returns the source the tokens come from. */
	public SearchSource getSource() {
		return source;
	}

	/** Returns the matching tokens, ordered by offset. */
	public List<SearchToken> getTokens() {
		return tokens;
	}

	/** Returns the project of the source. */
	public PublicProjectId getProject() {
		return project;
	}

	/**
	 * Returns the score of the hit for ranking: the sum of the significances of the tokens (weighted by 1000), minus
	 * the distance between the first and last token.
	 */
	public int getScore() {
		int significance = 0;
		for (SearchToken token : tokens) {
			significance += token.getSignificance();
		}
		return significance * 1000 - SearchQuery.tokenDistance(tokens);
	}

	/** Returns the locations of the tokens in the text of the source. */
	protected List<SearchHitLocation> getHitLocations() {
		return CollectionUtils.map(tokens, token -> new SearchHitLocation(token.getOffset(), token.getText().length()));
	}

	/**
	 * Creates the search result shown to the user, or returns {@code null} if the source no longer exists or may not
	 * be shown.
	 */
	public abstract @Nullable SearchResult createSearchResult() throws StorageException;

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		SearchHitBase that = (SearchHitBase) other;
		return source.equals(that.source) && project.equals(that.project)
				&& getHitLocations().equals(that.getHitLocations());
	}

	@Override
	public int hashCode() {
		return Objects.hash(source, project, getHitLocations());
	}
}
