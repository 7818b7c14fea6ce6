package com.melnevo.service.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.audit.AuditUtils;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.BaseUrlContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.util.CsvServiceUtils;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;
import com.melnevo.service.search.result.SearchHitLocation;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;
import org.supercsv.io.CsvListWriter;

/**
 * Service to do a text based code search on a list of files or a part of the file system.
 */

@Path("api/projects/{project}/audit/code-search")
@Cache(maxAge = 1, eTagContributors = {
        AnalysisStateContributor.class,
        RequestContributor.class,
        BaseUrlContributor.class
})
public class AdvancedCodeSearchService extends SearchServiceBase {

	/**
	 * Lists all code search matches result including path and line numbers for a given search term
	 * and also returns the treemap for the given search result.
	 *
	 * @param uniformPath Uniform path to retrieve files for
	 * @param projectId ProjectID
	 * @param treemapRequestOptions Options for the treemap
	 * @param searchTerm The search term
	 * @param tokenClasses Token classes (used for filtering out results)
	 * @param isColorGradationActive Whether the color gradation is activated or not
	 * @param previewSize Result list size limit (or 0 for no limit)
	 * @param commit Commit
	 * @return The {@link CodeSearchResultsWrapper} object, which include a list of matched {@link CodeSearchMatchResult} and a treemap
	 */
	@GET
	@Path("match-list-and-treemap")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "List the code search match results and returns a treemap.", description = "Lists all code search matches result including path and line numbers for a given search term and a max result size. Additionally, return a treemap.", tags = {
			"Audit"
	})
	public CodeSearchResultsWrapper getCodeSearchMatchResultAndTreemap(@Parameter(
			description = "Uniform path to retrieve files for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath, @Parameter(
			description = "The project ID.") @PathParam("project") PublicProjectId projectId, @BeanParam TreemapQueryOptions treemapRequestOptions, @Parameter(
			required = true) @QueryParam("search-term") String searchTerm, @QueryParam("token-classes") Set<ETokenType.ETokenClass> tokenClasses, @QueryParam(
			"is-color-gradation-active") boolean isColorGradationActive, @Parameter(
			description = "Result list size limit (or 0 for no limit)") @QueryParam("preview-size") int previewSize, @Parameter(
			description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException, TreeMapBuilderException {
		// A negative preview size or an empty search term yields an empty result without a
		// treemap, before the pattern is compiled or any index is opened.
		if (previewSize < 0 || StringUtils.isEmpty(searchTerm)) {
			return new CodeSearchResultsWrapper(Collections.emptyList(), null);
		}

		// No selected token class means no filtering: every class is kept, so the search runs on
		// the full text.
		if (tokenClasses.isEmpty()) {
			tokenClasses = EnumSet.allOf(ETokenType.ETokenClass.class);
		}

		// The full match list is collected without a limit, because the treemap is built from all
		// matches; only the returned list is cut to the preview size.
		List<CodeSearchMatchResult> matchListResult = getMatchListResult(uniformPath, Pattern.compile(searchTerm),
				tokenClasses, Integer.MAX_VALUE, commit);

		// Without matches no treemap is built and the wrapper carries null for it.
		if (matchListResult.isEmpty()) {
			return new CodeSearchResultsWrapper(matchListResult, null);
		}

		FilteredTreeMapWrapper treemap = buildTreemapWithResults(commit, uniformPath,
				treemapRequestOptions, searchTerm, isColorGradationActive, matchListResult, projectId);

		// A preview size of zero means no limit, for example 0 returns every match while 25
		// returns the first 25.
		int previewListSize = previewSize == 0 ? Integer.MAX_VALUE : previewSize;
		return new CodeSearchResultsWrapper(
				matchListResult.stream().limit(previewListSize).toList(), treemap);
	}

	private FilteredTreeMapWrapper buildTreemapWithResults(UnresolvedCommitDescriptor commit,
			UniformPath uniformPath, TreemapQueryOptions treemapRequestOptions,
			String searchTerm, boolean isColorGradationActive,
			List<CodeSearchMatchResult> matchListResult, PublicProjectId project)
			throws StorageException, TreeMapBuilderException {

		// The history option is resolved from the commit so that the metric strategy and the token
		// index read the same point in history.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(),
						getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
						new MetricSchemaRetrieverFactory(getProjectStorageSystem()));

		// The area and color metric indices must be set before the options are adjusted against
		// the metric directory schema.
		setAreaAndColorIndex(treemapRequestOptions, uniformPath, project);
		treemapRequestOptions.adjustTreemapRequestOptions(metricRetrievalStrategy.getMetricDirectorySchema(), false);

		TokenElementIndex tokenIndex = openProjectIndex(TokenElementIndex.class,
				"content", historyAccessOption);

		AdvancedCodeSearchTreeMapBuilder codeSearchTreeMapBuilder = new AdvancedCodeSearchTreeMapBuilder(
				treemapRequestOptions.includePattern,
				treemapRequestOptions.excludePattern,
				metricRetrievalStrategy,
				historyAccessOption,
				treemapRequestOptions.areaMetricIndex,
				treemapRequestOptions.colorMetricIndex,
				treemapRequestOptions.colorMetricDefaultValue,
				treemapRequestOptions.baseColor, searchTerm, tokenIndex,
				isColorGradationActive, matchListResult);

		return codeSearchTreeMapBuilder.getWrapper(uniformPath);
	}

	/**
	 * Downloads code search matches result list as CSV.
	 *
	 * @return The response with all code search results for the query
	 */
	@GET
	@Path("export")
	@Produces("text/csv")
	@Operation(summary = "export code search result", description = "Downloads code search matches result list as CSV.", tags = {
			"Audit"
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response exportCodeMatchResult(@Parameter(
			description = "Uniform path to retrieve files for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath, @Parameter(
			required = true) @QueryParam("search-term") String searchTerm, @QueryParam("token-classes") Set<ETokenType.ETokenClass> tokenClasses, @Parameter(
			description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {
		// Like the treemap endpoint, an empty search term yields no matches; like it, no selected
		// token class means every class is kept.
		if (tokenClasses.isEmpty()) {
			tokenClasses = EnumSet.allOf(ETokenType.ETokenClass.class);
		}
		List<CodeSearchMatchResult> matchListResult = StringUtils.isEmpty(searchTerm) ? Collections.emptyList()
				: getMatchListResult(uniformPath, Pattern.compile(searchTerm), tokenClasses, Integer.MAX_VALUE, commit);

		MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(
				serviceInfo.getRequestBaseUri().toString(), serviceInfo.getPrimaryPublicId(), null);

		// The file name is derived from the search term and passed through a conversion to a valid
		// file name, since the term may hold characters not allowed there.
		return CsvServiceUtils.createCsvResponse("match_result-" + FileSystemUtils.toValidFileName(searchTerm),
				writer -> createCsvContent(matchListResult, writer, linkProvider));

	}

	private static void createCsvContent(List<CodeSearchMatchResult> matchListResult, CsvListWriter writer,
			MelnevoCommitLinkProvider linkProvider) throws IOException {
		writer.writeHeader("Match Region", "File Location", "Line Number", "Offset", "Link to Location");
		for (CodeSearchMatchResult result : matchListResult) {
			// The link uses the line region of the match, while the offset column holds the raw
			// start offset of the hit.
			String url = linkProvider.createLinkToFile(result.uniformPath, result.lineBasedRegion);
			writer.write(
					result.matchRegion,
					result.uniformPath,
					result.lineBasedRegion.getStart(),
					result.hitLocation.getOffset(),
					url
			);
		}
	}

	/**
	 * Returns the match results in a list, given the uniform path for a search term.
	 *
	 * @param uniformPath    The uniform path for the files
	 * @param searchPattern  The pattern of the string of interest
	 * @param tokenClasses   Token classes (used for filtering out results)
	 * @param sizeLimitOrZero Result list size limit (or 0 for no limit)
	 * @param commit        Commit
	 * @return All matches in a list
	 */
	private List<CodeSearchMatchResult> getMatchListResult(
			UniformPath uniformPath, Pattern searchPattern, Set<ETokenType.ETokenClass> tokenClasses, int sizeLimitOrZero,
			UnresolvedCommitDescriptor commit
	) throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		// Architecture files are left out of the searched paths.
		List<UniformPath> uniformPaths = CollectionUtils.filter(
				AuditUtils.getSubUniformPaths(serviceInfo, historyAccessOption, uniformPath),
				path -> {
					String pathString = path.toString();
					return (!UniformPathUtils.isArchitectureFile(pathString));
				});
		// A limit of zero is mapped to Integer.MAX_VALUE so the comparisons below need no special
		// case.
		int sizeLimit;
		if (sizeLimitOrZero == 0) {
			sizeLimit = Integer.MAX_VALUE;
		} else {
			sizeLimit = sizeLimitOrZero;
		}
		// Paths are resolved to code paths because the token index is keyed by them.
		List<UniformPath> codePaths = CollectionUtils.map(uniformPaths, UniformPath::resolveToCodePath);

		TokenElementIndex tokenIndex = openProjectIndex(TokenElementIndex.class,
				"content",
				historyAccessOption);

		List<CodeSearchMatchResult> results = new ArrayList<>();

		// Paths are looked up in batches of 500 to bound the size of each index request.
		for (List<UniformPath> pathsInBatch : Lists.partition(codePaths,
				500)) {
			List<@Nullable TokenElementInfo> tokenElementsInBatch = tokenIndex.getTokenElementsForPaths(pathsInBatch);
			for (TokenElementInfo elementsInBatch : tokenElementsInBatch) {
				// Each file is already capped at the limit, but several files together can exceed
				// it, hence the check and trim below.
				results.addAll(getMatchesInPath(elementsInBatch, searchPattern,
						tokenClasses, sizeLimit));
				if (results.size() >= sizeLimit) {
					// The list is cut to exactly the limit and the search stops; for a limit of
					// 10, results of 8 plus a file with 5 hits gives 13 and returns the first 10.
					return results.stream().limit(sizeLimit).toList();
				}
			}
		}

		return results;
	}

	/**
	 * Returns all matches for a search term in a text (including the filtering for the selected token classes).
	 * @param tokenElementInfo   The token element info
	 * @param searchPattern      The search term pattern
	 * @param tokenClasses       The set of token classes to include in the search
	 * @param limit              The maximum number of results to return
	 * @return A list of CodeSearchMatchResult objects representing all matches
	 */
	private static List<CodeSearchMatchResult> getMatchesInPath(
			@Nullable TokenElementInfo tokenElementInfo, Pattern searchPattern, Set<ETokenType.ETokenClass> tokenClasses, int limit
	) {
		// A path with no token data in the index yields no matches.
		if (tokenElementInfo == null) {
			return CollectionUtils.emptyList();
		}

		StringOffsetTransformer offsetTransformer = determineFilteredTokens(tokenClasses,
				tokenElementInfo.getRawTokens());

		return getMatchesInPath(tokenElementInfo.getText(), searchPattern,
				tokenElementInfo.getUniformPath(), offsetTransformer, limit);
	}

	/**
	 * Returns all matches in a given string.
	 * @param rawText The input string for lines and offsets
	 * @param pattern The search term pattern
	 * @param uniformPath The uniform path for the file
	 * @param offsetTransformer Return the filtered text (after removing the token class offsets)
	 * @param limit The maximum number of results to return
	 * @return A list of CodeSearchMatchResult objects representing all matches
	 */
	private static List<CodeSearchMatchResult> getMatchesInPath(String rawText, Pattern pattern, String uniformPath,
			StringOffsetTransformer offsetTransformer, int limit) {
		// The pattern runs on the filtered text, while line numbers are computed on the raw text;
		// match offsets are mapped back to the raw text before lines are looked up.
		String filteredText = offsetTransformer.filterString(rawText);
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(rawText);
		return pattern.matcher(filteredText).results()
				.limit(limit).map(hit -> constructMatchResult(uniformPath, offsetTransformer,
						lineOffsetConverter, hit)).toList();
	}

	/**
	 * Constructs a CodeSearchMatchResult object from the given input parameters.
	 * @param uniformPath       The uniform path for the file
	 * @param offsetTransformer Return the filtered text (after removing the token class offsets)
	 * @param lineOffsetConverter Converts offsets of the raw text to lines
	 * @param hit               The search result hit
	 * @return A CodeSearchMatchResult object
	 */
	private static CodeSearchMatchResult constructMatchResult(
			String uniformPath, StringOffsetTransformer offsetTransformer, LineOffsetConverter lineOffsetConverter,
			MatchResult hit
	) {
		// Both ends of the hit are mapped from filtered to raw offsets so the region points into
		// the original file. The transformer maps character offsets, so the end is mapped through the
		// hit's last character: mapped itself, it would move past a removed token right after the
		// hit, such as Python's line end.
		int rawStartOffset = offsetTransformer.getUnfilteredOffset(hit.start());
		int rawEndOffset = hit.end() > hit.start() ? offsetTransformer.getUnfilteredOffset(hit.end() - 1) + 1
				: rawStartOffset;
		int startLine = lineOffsetConverter.getLine(rawStartOffset);
		int endLine = lineOffsetConverter.getLine(rawEndOffset);
		// The length is that of the matched text in the filtered string, which can differ from the
		// raw span when removed tokens lie inside the hit.
		SearchHitLocation hitLocation = new SearchHitLocation(rawStartOffset, hit.group().length());
		return new CodeSearchMatchResult(hit.group(), uniformPath, new LineBasedRegion(startLine, endLine), hitLocation);
	}

	/**
	 * Returns a StringOffsetTransformer object for filtering token classes, given a set of token classes and a list of raw tokens.
	 * @param tokenClasses The set of token classes to keep; tokens of all other classes are filtered out
	 * @param rawTokens The list of raw tokens
	 * @return A StringOffsetTransformer object, which provide filtered text and offsets
	 */
	private static StringOffsetTransformer determineFilteredTokens(
			Set<ETokenType.ETokenClass> tokenClasses, List<IToken> rawTokens) {
		// Tokens whose class is not selected are removed; the end offset is inclusive, so one is
		// added to get an exclusive deletion end.
		List<Deletion> filterDeletions = rawTokens.stream()
				.filter(token -> !tokenClasses.contains(token.getType().getTokenClass()))
				.map(token -> new Deletion(token.getOffset(), token.getEndOffset() + 1, false))
				.toList();
		return new StringOffsetTransformer(filterDeletions);
	}

	/**
	 * Represents the scanner match result for a search term.
	 */
	static class CodeSearchMatchResult {

		private static final String HIT_PROPERTY = "hit";

		@JsonProperty
		private final String matchRegion;
		@JsonProperty
		private final String uniformPath;
		@JsonProperty
		private final LineBasedRegion lineBasedRegion;
		/**
		 * The hit location is serialized under the name "hit" rather than the field name.
		 */
		@JsonProperty(HIT_PROPERTY)
		private final SearchHitLocation hitLocation;

		@JsonCreator
		CodeSearchMatchResult(@JsonProperty String matchRegion,
				@JsonProperty String uniformPath, @JsonProperty LineBasedRegion lineBasedRegion,
				@JsonProperty(HIT_PROPERTY) SearchHitLocation hitLocation) {
			this.matchRegion = matchRegion;
			this.uniformPath = uniformPath;
			this.lineBasedRegion = lineBasedRegion;
			this.hitLocation = hitLocation;
		}

		@Override
		public String toString() {
			return ToStringHelpers.toReflectiveStringHelper(this).toString();
		}

		public String getUniformPath() {
			return uniformPath;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}

			// All four fields take part in equality, matching the fields used in hashCode.
			if (o instanceof CodeSearchMatchResult that) {
				return Objects.equals(lineBasedRegion, that.lineBasedRegion) && Objects.equals(
						matchRegion, that.matchRegion) && Objects.equals(getUniformPath(), that.getUniformPath())
						&& Objects.equals(hitLocation, that.hitLocation);
			}

			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hash(matchRegion, getUniformPath(), lineBasedRegion,
					hitLocation);
		}
	}

	/**
	 * Holds the {@link FilteredTreeMapWrapper} along with the results.
	 */
	@SuppressWarnings("unused")
	public static class CodeSearchResultsWrapper {
		@JsonProperty
		private final List<CodeSearchMatchResult> matchListResults;
		/**
		 * The treemap is null when the request yielded no matches or was rejected before
		 * searching.
		 */
		@JsonProperty
		private final @Nullable FilteredTreeMapWrapper matchesTreemap;

		@JsonCreator
		public CodeSearchResultsWrapper(
				@JsonProperty List<CodeSearchMatchResult> matchListResults,
				@JsonProperty @Nullable FilteredTreeMapWrapper matchesTreemap
		) {
			this.matchListResults = matchListResults;
			this.matchesTreemap = matchesTreemap;
		}

		public List<CodeSearchMatchResult> getMatchListResults() {
			return matchListResults;
		}
	}
}
