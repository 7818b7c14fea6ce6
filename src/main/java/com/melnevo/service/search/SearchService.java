/*
 * Runs a full-text search over the projects visible to the user, or over one given project, and
 * returns one page of results. It checks the paging input, lowercases and parses the query, and
 * searches the inverted index of each project. It then merges and sorts all hits by score and
 * turns them into results while paging. A hit becomes a result only when it is about to be
 * counted, and a hit that yields null is neither counted nor shown. The request's project is
 * stored in the inherited project field before determineSearchedProjects reads it. For a
 * single-project search that includes code, the code hits of that project also feed a treemap.
 */
package com.melnevo.service.search;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.IRepositoryLogEntry;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.audit.RegularCodeSearchTreeMapBuilder;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.commits.LogEntryResolver;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;
import com.melnevo.service.search.SearchQuery.EQueryType;
import com.melnevo.service.search.SearchQuery.SearchHitLookupIndices;
import com.melnevo.service.search.result.CodeSearchHit;
import com.melnevo.service.search.result.CommitSearchFilter;
import com.melnevo.service.search.result.SearchHitBase;
import com.melnevo.service.search.result.SearchResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

/**
 * Full-text search in the code, file paths, issues, specification items and commit messages of the projects visible
 * to the user (or of one project), based on the search index of each project. Hits are ranked by the significance of
 * the matching tokens and their closeness and returned page by page; for a single project, a treemap of the code hits
 * is returned as well.
 */
@Path("api/search")
public class SearchService extends SearchServiceBase {

	/** Searches the query and returns one page of results. */
	@GET
	@RequiresNoPermission(description = "Only projects visible to the current user are searched.")
	@Operation(summary = "Search", description = "Searches code, issues and commits of the visible projects.",
			tags = "Project")
	public SearchResultContainer search(
			@Parameter(description = "The search terms (separated by whitespace)", required = true)
			@QueryParam("query") String query,
			@Parameter(description = "The project to search in (all visible projects if omitted)")
			@QueryParam("project") @Nullable PublicProjectId project,
			@Parameter(description = "The kinds of elements searched (all if omitted)")
			@QueryParam("type") Set<EQueryType> types,
			@Parameter(description = "The requested page (0-based)") @QueryParam("page") @DefaultValue("0") int page,
			@Parameter(description = "The number of results per page")
			@QueryParam("results-per-page") @DefaultValue("20") int resultsPerPage,
			@Parameter(description = "Whether the treemap colors files by their number of hits")
			@QueryParam("is-color-gradation-active") boolean isColorGradationActive,
			@BeanParam TreemapQueryOptions treemapOptions) throws StorageException, TreeMapBuilderException {
		// A missing or blank query is rejected before any storage or index is opened.
		if (query == null || query.isBlank()) {
			throw new BadRequestException("The query must not be empty.");
		}
		// A page size of zero would divide by zero in the maxPage computation below, and a
		// negative page would give a negative start offset.
		if (resultsPerPage <= 0 || page < 0) {
			throw new BadRequestException("Invalid page or page size.");
		}
		// This must come before determineSearchedProjects, which reads the field to choose between
		// this one project and all visible projects.
		this.project = project;
		// An absent or empty type set means all kinds. The guard is needed because EnumSet.copyOf
		// throws on an empty collection that is not an EnumSet.
		Set<EQueryType> queryTypes = EnumSet.allOf(EQueryType.class);
		if (types != null && !types.isEmpty()) {
			queryTypes = EnumSet.copyOf(types);
		}
		// Only the parsed query is lowercased; the treemap builder below still gets the query as
		// typed.
		SearchQuery searchQuery = SearchQuery.parse(query.toLowerCase(), queryTypes);

		// The alias lookup and the privacy filter are created once and shared by the searches of
		// all projects.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		CommitSearchFilter privacyFilter = new CommitSearchFilter(getGlobalStorageSystem(), getUser().getUsername(),
				getPermissions());
		List<SearchHitBase> hits = new ArrayList<>();
		// determineSearchedProjects throws NotFoundException when the given project is missing or
		// not readable, so the request fails before anything is searched.
		for (ProjectInfo searchedProject : determineSearchedProjects(openGlobalIndex(ProjectIndex.class))) {
			hits.addAll(searchInProject(searchedProject.getPrimaryPublicId(), searchedProject.getInternalId(),
					searchQuery, getIndexLayer(), privacyFilter, userAliasLookup));
		}
		// The sort runs over hits of all projects, so a page can mix projects. BY_SCORE breaks
		// ties by source type, source name and first offset, so equal scores keep the same order
		// across page requests.
		hits.sort(SearchHitBase.BY_SCORE);

		List<SearchResult> results = new ArrayList<>();
		// For example, page 2 with 20 results per page skips the first 40 displayable results.
		int start = page * resultsPerPage;
		int skipped = 0;
		int numberOfHits = 0;
		// Every hit is converted, even after the page is full, so that numberOfHits counts all
		// displayable results. Hits whose source is gone or hidden return null and take up no
		// slot.
		for (SearchHitBase hit : hits) {
			SearchResult result = hit.createSearchResult();
			if (result == null) {
				continue;
			}
			numberOfHits++;
			if (skipped < start) {
				skipped++;
			} else if (results.size() < resultsPerPage) {
				results.add(result);
			}
		}
		// This is the last 0-based page. For example, 41 hits at 20 per page give (41-1)/20 = 2;
		// zero hits give (0-1)/20, which truncates to 0.
		int maxPage = Math.max(0, (numberOfHits - 1) / resultsPerPage);

		FilteredTreeMapWrapper treemap = null;
		// Without a project, or without code among the searched kinds, the treemap stays null in
		// the returned container.
		if (project != null && queryTypes.contains(EQueryType.CODE)) {
			// All sorted hits are passed on; buildCodeTreemap itself keeps only the code hits of
			// this project.
			treemap = buildCodeTreemap(project, query, isColorGradationActive, treemapOptions, hits);
		}
		return new SearchResultContainer(results, treemap, numberOfHits, page, maxPage);
	}

	/** Builds the treemap of the project with files colored by their number of code hits. */
	private FilteredTreeMapWrapper buildCodeTreemap(PublicProjectId projectId, String query,
			boolean isColorGradationActive, TreemapQueryOptions treemapOptions, List<SearchHitBase> hits)
			throws StorageException, TreeMapBuilderException {
		// The treemap starts at the code root, and files are read at the head of the project's
		// default branch.
		UniformPath root = UniformPath.codeRoot();
		CommitResolvingStorageSystem projectStorageSystem = getProjectStorageSystem(projectId);
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readHead(getDefaultBranchName(projectStorageSystem));
		IMetricRetrievalStrategy strategy = MetricRetrievalStrategyFactory.getStrategy(root.getType(),
				projectStorageSystem, getGlobalStorageSystem(), getUser());
		// This fills in an area metric only when none was requested, choosing lines of code or
		// else the first numeric metric of the schema.
		setAreaAndColorIndex(treemapOptions, root, projectId);
		treemapOptions.adjustTreemapRequestOptions(strategy.getMetricDirectorySchema(), false);
		// Only CodeSearchHit instances of the given project are kept, so issue and commit hits
		// never color the treemap.
		List<SearchHitBase> codeHits = new ArrayList<>();
		for (SearchHitBase hit : hits) {
			if (hit instanceof CodeSearchHit && hit.getProject().equals(projectId)) {
				codeHits.add(hit);
			}
		}
		// The area and color metric indices come from the options as completed above.
		return new RegularCodeSearchTreeMapBuilder(query, strategy, historyAccessOption,
				treemapOptions.areaMetricIndex, treemapOptions.colorMetricIndex,
				treemapOptions.colorMetricDefaultValue, treemapOptions.baseColor, isColorGradationActive, codeHits)
				.getWrapper(root);
	}

	/**
	 * Searches the query in the search index of the project. Code and issues are read at the head of the default
	 * branch.
	 *
	 * @param privacyFilter decides which commits may be shown to the user
	 */
	public static Set<SearchHitBase> searchInProject(PublicProjectId projectId, InternalProjectId internalProjectId,
			SearchQuery query, IndexLayer indexLayer, BiPredicate<IProjectId, IRepositoryLogEntry> privacyFilter,
			UserAliasLookup userAliasLookup) throws StorageException {
		// The project storage is opened by its internal ID, while the hits are tagged with the
		// public ID passed alongside it.
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(internalProjectId);
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readHead(ApiBase.getDefaultBranchName(projectStorageSystem));
		// One SpecItemIndex, read at the head of the default branch, is registered under the
		// identifier of each configured connector, so all connectors resolve to the same index. A
		// project without connectors gets an empty map.
		SpecItemIndex specItemIndex = projectStorageSystem.openProjectIndex(SpecItemIndex.class, historyAccessOption);
		Map<String, SpecItemIndex> specItemIndices = new HashMap<>();
		for (ConnectorConfiguration connector : ProjectConfigurationUtils
				.getProjectConfiguration(projectStorageSystem, false).getConnectors()) {
			specItemIndices.put(connector.getIdentifier(), specItemIndex);
		}
		// Only the token element index, opened on "content", is read at branch head. The issue,
		// repository log and search indices are opened with a null history option.
		SearchHitLookupIndices lookupIndices = new SearchHitLookupIndices(projectId,
				projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content", historyAccessOption),
				projectStorageSystem.openProjectIndex(IssueIndex.class, null), specItemIndices,
				projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null),
				LogEntryResolver.of(userAliasLookup, projectStorageSystem, projectId, indexLayer), privacyFilter);
		// Collecting into a HashSet drops hits that are equal by class, source, project and hit
		// locations, as defined in SearchHitBase.equals.
		return new HashSet<>(query.performSearch(
				projectStorageSystem.openProjectIndex(InvertedCodeSearchIndex.class, null), lookupIndices));
	}
}
