package com.melnevo.service.search;

import com.melnevo.index.comment_analysis.identifier.EStopWords;
import com.melnevo.index.issues.IssueIndex;
import org.solmerio.engine.index.shared.IRepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;
import com.melnevo.service.commits.LogEntryResolver;
import com.melnevo.service.search.result.CodeSearchHit;
import com.melnevo.service.search.result.CommitSearchHit;
import com.melnevo.service.search.result.IssueSearchHit;
import com.melnevo.service.search.result.SearchHitBase;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Search query representation. */
public class SearchQuery {

	/** Maximal offset distance between tokens of consecutive search terms. */
	private static final int MAX_DISTANCE = 200;

	/** Types of query token a user searched for. */
	private final EnumSet<EQueryType> queryTypes;

	/** A simple list of terms that are part of the query. */
	private final List<String> lowerCaseRawTerms = new ArrayList<>();

	private SearchQuery(EnumSet<EQueryType> queryTypes) {
		this.queryTypes = queryTypes;
	}

	/** Parses the query into its distinct whitespace-separated terms. */
	public static SearchQuery parse(String query, Set<EQueryType> sources) {
		// EnumSet.copyOf throws on an empty non-EnumSet collection, so callers must pass at least
		// one type or an EnumSet.
		SearchQuery searchQuery = new SearchQuery(EnumSet.copyOf(sources));
		// A set removes duplicate terms, so term order is not kept. The text is not lowercased
		// here despite the field name. An all-whitespace query trims to "", which splits into one
		// empty term.
		HashSet<String> terms = CollectionUtils.asHashSet(query.trim().split("\\s+"));
		searchQuery.lowerCaseRawTerms.addAll(terms);
		return searchQuery;
	}

	/** Performs the search on the given index. */
	public Set<SearchHitBase> performSearch(InvertedCodeSearchIndex invertedSearchIndex,
			SearchHitLookupIndices searchHitLookupIndices) throws StorageException {
		// Stop words are dropped; if nothing is left, no index lookup happens and the result is
		// empty.
		List<String> searchTerms = lowerCaseRawTerms.stream().filter(term -> !EStopWords.isFilteredText(term)).toList();
		if (searchTerms.isEmpty()) {
			return Collections.emptySet();
		}
		List<List<SearchToken>> tokenLists = invertedSearchIndex.getTokensByText(searchTerms);
		List<ListMap<SearchSource, SearchToken>> groupedBySource = CollectionUtils.map(tokenLists,
				this::filterAndGroupBySource);

		// Only sources that contain a token for every search term survive; each later term narrows
		// the set by intersecting its source keys. Index 0 exists because searchTerms is non-empty
		// and getTokensByText yields one token list per term.
		Set<SearchSource> matchSources = new HashSet<>(groupedBySource.get(0).getKeys());
		for (int i = 1; i < groupedBySource.size(); ++i) {
			matchSources.retainAll(groupedBySource.get(i).getKeys());
		}

		Set<SearchHitBase> hits = new HashSet<>();
		for (SearchSource source : matchSources) {
			hits.addAll(createSearchHits(source,
					CollectionUtils.map(groupedBySource, listMap -> listMap.getCollection(source)),
					searchHitLookupIndices));
		}
		return hits;
	}

	/** Creates search hits for the given source and groups of tokens. */
	private static List<SearchHitBase> createSearchHits(SearchSource source, List<List<SearchToken>> tokensPerTerm,
			SearchHitLookupIndices searchHitLookupIndices) {
		List<List<SearchToken>> bestTokensList = determineClosestTokensList(tokensPerTerm);
		return CollectionUtils.map(bestTokensList,
				bestTokens -> createSearchHit(bestTokens, source, searchHitLookupIndices));
	}

	private static SearchHitBase createSearchHit(List<SearchToken> bestTokens, SearchSource source,
			SearchHitLookupIndices searchHitLookupIndices) {

		PublicProjectId project = searchHitLookupIndices.projectId();

		return switch (source.getSourceType()) {
		case CODE, PATH ->
			new CodeSearchHit(source, bestTokens, project, searchHitLookupIndices.tokenElementIndex());
		case ISSUE ->
			new IssueSearchHit<>(source, bestTokens, project, searchHitLookupIndices.issueIndex());
		// The connector ID parsed from the source name selects the spec item index; a connector
		// with no entry in the map yields a null index.
		case SPEC_ITEM -> new IssueSearchHit<>(source, bestTokens, project, searchHitLookupIndices.specItemIndices()
				.get(MelnevoIssueId.fromInternalId(source.getSourceName()).getConnectorId()));
		case COMMIT -> new CommitSearchHit(source, bestTokens, project, searchHitLookupIndices);
		};
	}

	private static List<List<SearchToken>> determineClosestTokensList(List<List<SearchToken>> searchTokensPerTerm) {
		for (List<SearchToken> tokens : searchTokensPerTerm) {
			// Sorts the caller's lists in place, as findBestMatch relies on offset order.
			tokens.sort(Comparator.comparingInt(SearchToken::getOffset));
		}
		List<List<SearchToken>> results = new ArrayList<>();
		// Every token of the first term starts its own candidate, so one source can produce
		// several hits.
		for (SearchToken firstSearchToken : searchTokensPerTerm.get(0)) {
			expandTermTokens(firstSearchToken, searchTokensPerTerm).ifPresent(results::add);
		}
		return results;
	}

	private static Optional<List<SearchToken>> expandTermTokens(SearchToken firstSearchToken,
			List<List<SearchToken>> tokensPerTerm) {
		List<SearchToken> result = new ArrayList<>();
		result.add(firstSearchToken);
		for (int i = 1; i < tokensPerTerm.size(); i++) {
			// Each term is matched against the token chosen for the previous term, not the first
			// token, so a chain of terms may span more than MAX_DISTANCE in total.
			Optional<SearchToken> next = findBestMatch(CollectionUtils.getLast(result), tokensPerTerm.get(i));
			// A term with no token in range discards the chain, so every hit holds one token per
			// term.
			if (!next.isPresent()) {
				return Optional.empty();
			}
			result.add(next.get());
		}
		return Optional.of(result);
	}

	private static Optional<SearchToken> findBestMatch(SearchToken previous, List<SearchToken> tokens) {
		if (tokens.isEmpty()) {
			return Optional.empty();
		}

		// The token lists are sorted by offset in determineClosestTokensList, which binarySearch
		// requires. A negative result -(ins)-1 becomes ins-1, the last token before previous; with
		// ins 0 this gives -1, meaning no earlier token.
		int index = Collections.binarySearch(tokens, previous, Comparator.comparingInt(SearchToken::getOffset));
		if (index < 0) {
			// index of the last token before the insertion point
			index = -index - 2;
		}
		// The following token is preferred over the preceding one. With previous at offset 100, a
		// token at 290 (distance 190) wins over one at 95; a token at 301 is ignored since its
		// distance 201 exceeds MAX_DISTANCE.
		if (index + 1 < tokens.size() && tokens.get(index + 1).getOffset() - previous.getOffset() <= MAX_DISTANCE) {
			return Optional.of(tokens.get(index + 1));
		} else if (index >= 0 && previous.getOffset() - tokens.get(index).getOffset() <= MAX_DISTANCE) {
			return Optional.of(tokens.get(index));
		}

		return Optional.empty();
	}

	/** Returns the distance between the first and the last of the given search tokens. */
	public static int tokenDistance(List<SearchToken> tokens) {
		// getAsInt throws on an empty list, so at least one token is required.
		int minOffset = tokens.stream().mapToInt(SearchToken::getOffset).min().getAsInt();
		int maxOffset = tokens.stream().mapToInt(SearchToken::getOffset).max().getAsInt();
		return maxOffset - minOffset;
	}

	/**
	 * PATH tokens follow the CODE query type and SPEC_ITEM tokens follow ISSUES. No source type
	 * maps to FILES.
	 */
	private boolean isContainedType(ESearchTokenSourceType sourceType) {
		return switch (sourceType) {
		case CODE, PATH -> queryTypes.contains(EQueryType.CODE);
		case ISSUE, SPEC_ITEM -> queryTypes.contains(EQueryType.ISSUES);
		case COMMIT -> queryTypes.contains(EQueryType.COMMITS);
		};
	}

	private ListMap<SearchSource, SearchToken> filterAndGroupBySource(List<SearchToken> tokens) {
		ListMap<SearchSource, SearchToken> grouped = new ListMap<>();
		for (SearchToken token : tokens) {
			if (isContainedType(token.getSourceType())) {
				grouped.add(token.getSearchSource(), token);
			}
		}
		return grouped;
	}

	/** Type of token that a user can search for */
	@ExportToTypeScript
	public enum EQueryType {
		/**
		 * FILES reuses the id "commits", the same as COMMITS.
		 */
		CODE("code"), ISSUES("issues"), COMMITS("commits"), FILES("commits");

		private final String id;

		EQueryType(String id) {
			this.id = id;
		}
	}

	/**
	 * A collection of all indices that are necessary to create search hits.
	 *
	 * @param projectId
	 *            the ID of the project the search hit belongs to
	 * @param tokenElementIndex
	 *            code index
	 * @param issueIndex
	 *            issue index
	 * @param specItemIndices
	 *            specification item index
	 * @param logIndex
	 *            commit index
	 * @param logEntryResolver
	 *            log entry resolver
	 * @param privacyFilter
	 *            filter to remove private entries from the
	 *            {@link SearchHitLookupIndices#logIndex}
	 */
	public record SearchHitLookupIndices(PublicProjectId projectId, TokenElementIndex tokenElementIndex,
			IssueIndex issueIndex, Map<String, SpecItemIndex> specItemIndices, RepositoryLogIndex logIndex,
			LogEntryResolver logEntryResolver, BiPredicate<IProjectId, IRepositoryLogEntry> privacyFilter) {
	}

}
