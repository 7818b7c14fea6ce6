package com.melnevo.service.audit;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.utils.CsvServiceUtils;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreemapDimensionQueryOptions;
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
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.supercsv.io.CsvListWriter;

/**
 * This REST endpoint provides the treemap and results of a code search.
 */
@Path("api/projects/{project}/audit/code-search")
@Cache(maxAge = 1, eTagContributors = {
		AnalysisStateContributor.class,
		RequestContributor.class
})
public class CodeSearchTreeMapService extends ApiBase {

	private static final String METRICS_HTML_PAGE_NAME = "metrics.html";
	@Context
	private UriInfo uriInfo;

	/**
	 * Builds a treemap with the code search results for given parameters.
	 * <p>
	 * - Base treemap and the filtered treemap are built based on the provided configs and the matches from search.
	 * Color gradation is used in the filtered treemap based on the matches found inside every file.
	 */
	@GET
	@Path("treemap")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get treemap with the code search results", description = "Builds a treemap with the code " +
			"search results for given parameters.", tags = {"Audit"})
	public FilteredTreeMapWrapper getCodeSearchTreemap(
			@Parameter(description = "Uniform path to build code search treemap for",
					required = true,
					allowEmptyValue = true)
			@QueryParam("uniform-path") UniformPath uniformPath,

			@BeanParam
			TreemapQueryOptions treemapRequestOptions,

			@BeanParam
			TreemapDimensionQueryOptions dimensionParams,

			@QueryParam("search-term")
			String searchTerm,

			@QueryParam("token-classes")
			Set<ETokenType.ETokenClass> tokenClasses,

			@QueryParam("is-color-gradation-active")
			boolean isColorGradationActive,

			@QueryParam("t")
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in " +
					"milliseconds since 1970) for which the data should be provided. This can optionally be " +
					"prefixed by the name of the branch, followed by a colon.")
			UnresolvedCommitDescriptor commit

	) throws StorageException, TreeMapBuilderException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		IMetricRetrievalStrategy metricRetrievalStrategy =
				MetricRetrievalStrategyFactory.getStrategy(uniformPath, getProjectStorageSystem(),
						getGlobalStorageSystem(), getUser());

		treemapRequestOptions.adjustTreemapRequestOptions(metricRetrievalStrategy.getMetricDirectorySchema(), false);
		TokenElementIndex tokenIndex =
				openProjectIndex(TokenElementIndex.class, "content",
						historyAccessOption);

		CodeSearchTreeMapBuilder codeSearchTreeMapBuilder =
				new CodeSearchTreeMapBuilder(treemapRequestOptions.includePattern,
						treemapRequestOptions.excludePattern, metricRetrievalStrategy, historyAccessOption,
						treemapRequestOptions.areaMetricIndex, treemapRequestOptions.colorMetricIndex,
						treemapRequestOptions.colorMetricDefaultValue, treemapRequestOptions.baseColor,
						Pattern.compile(searchTerm), tokenIndex, tokenClasses, isColorGradationActive);

		FilteredTreeMapWrapper result = codeSearchTreeMapBuilder.getWrapper(uniformPath);
		new MixedTreeMapAlgorithm().layout((ITreeMapNode) result.getTreemap(), dimensionParams.getDimension());
		return result;
	}

	/** Endpoint to retrieve all the matches for a searchTerm along with path and line information of the search term */
	@GET
	@Path("match-list")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "List the code search match results.", description = "Lists all code " +
			"search matches result including path and line numbers for a given search term and a max result size",
			tags = {"Audit"})
	public List<CodeSearchMatchResult> getCodeSearchMatchList(
			@Parameter(description = "Uniform path to retrieve files for",
					required = true,
					allowEmptyValue = true)
			@QueryParam("uniform-path") UniformPath uniformPath,

			@Parameter(required = true)
			@QueryParam("search-term")
			String searchTerm,

			@QueryParam("token-classes")
			Set<ETokenType.ETokenClass> tokenClasses,

			@Parameter(description = "Result list size limit (or 0 for no limit)")
			@QueryParam("preview-size")
			int previewSize,

			@QueryParam("t")
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in " +
					"milliseconds since 1970) for which the data should be provided. This can optionally be " +
					"prefixed by the name of the branch, followed by a colon.")
			UnresolvedCommitDescriptor commit

	) throws StorageException {

		if (previewSize < 0) {
			return CollectionUtils.emptyList();
		}
		int sizeLimit = previewSize == 0 ? Integer.MAX_VALUE : previewSize;
		return getMatchListResult(uniformPath, Pattern.compile(searchTerm), tokenClasses, sizeLimit, commit);
	}

	/** Endpoint for exporting code search results to CSV. */
	@GET
	@Path("export")
	@Operation(summary = "export code search result", description = "Downloads code search matches result list as CSV",
			tags = {"Audit"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response exportCodeMatchResult(
			@Parameter(description = "Uniform path to retrieve files for", required = true, allowEmptyValue = true)
			@QueryParam("uniform-path") UniformPath uniformPath,

			@Parameter(required = true)
			@QueryParam("search-term")
			String searchTerm,

			@QueryParam("token-classes")
			Set<ETokenType.ETokenClass> tokenClasses,

			@QueryParam("t")
			@Parameter(description =
					"This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for " +
							"which the data should be provided. This can optionally be prefixed by the name of the " +
							"branch, " +
							"followed by a colon.")
			UnresolvedCommitDescriptor commit

	) throws StorageException {

		List<CodeSearchMatchResult> matchListResult = StringUtils.isEmpty(searchTerm) ? Collections.emptyList()
				: getMatchListResult(
						uniformPath,
						Pattern.compile(searchTerm),
						tokenClasses,
						Integer.MAX_VALUE,
						commit
				);
		return CsvServiceUtils.createCsvResponse(
				"match_result",
				csvListWriter -> createCsvContent(matchListResult, csvListWriter)
		);
	}

	private static void createCsvContent(List<CodeSearchMatchResult> matchListResult, CsvListWriter writer)
			throws IOException {
		writer.writeHeader("Match Region", "File Location", "Line Number", "Offset", "Link to Location");
		for (CodeSearchMatchResult result : matchListResult) {
			writer.write(
					result.matchRegion,
					result.uniformPath,
					result.lineNumber,
					result.hitLocation.getOffset(),
					result.url
			);
		}

	}

	/**
	 * Retrieves the list of all code search results for the given uniform path and search term with an upper bound on
	 * the size of the list.
	 */
	private List<CodeSearchMatchResult> getMatchListResult(
			UniformPath uniformPath,
			Pattern searchPattern,
			Set<ETokenType.ETokenClass> tokenClasses,
			int sizeLimit,
			UnresolvedCommitDescriptor commit
	)
			throws StorageException {

		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		List<UniformPath> uniformPaths = AuditUtils.getSubUniformPaths(serviceInfo, historyAccessOption, uniformPath);
		TokenElementIndex tokenIndex =
				openProjectIndex(TokenElementIndex.class, "content",
						historyAccessOption);
		return CollectionUtils.mapWithException(
						uniformPaths,
						path -> getMatchesInPath(path, searchPattern, tokenClasses, tokenIndex)
				)
				.stream()
				.flatMap(Collection::stream)
				.limit(sizeLimit)
				.toList();
	}

	/** Retrieves the set of search matches for the given path to tokenElementInformation */
	private List<CodeSearchMatchResult> getMatchesInPath(
			UniformPath uniformPath,
			Pattern searchPattern,
			Set<ETokenType.ETokenClass> tokenClasses,
			TokenElementIndex tokenIndex
	) throws StorageException {

		TokenElementInfo tokenElementInfo = tokenIndex.getValue(uniformPath.resolveToCodePath());
		if (tokenElementInfo == null) {
			return CollectionUtils.emptyList();
		}

		StringOffsetTransformer offsetTransformer =
				determineFilteredTokens(tokenClasses, tokenElementInfo.getRawTokens());

		return getMatchesInPath(
				tokenElementInfo.getText(),
				searchPattern,
				tokenElementInfo.getUniformPath(),
				offsetTransformer
		);
	}

	/**
	 * Constructs the matching results for the input search pattern from the given path and token information
	 * description.
	 */
	private List<CodeSearchMatchResult> getMatchesInPath(
			String rawText,
			Pattern pattern,
			String path,
			StringOffsetTransformer offsetTransformer
	) throws StorageException {

		String filteredText = offsetTransformer.filterString(rawText);
		List<Integer> lineOffsets = getLineOffsets(rawText);
		URI baseUri = getBaseUri();

		return pattern.matcher(filteredText)
				.results()
				.map(hit -> constructMatchResult(path, offsetTransformer, lineOffsets, hit, baseUri))
				.toList();
	}

	private CodeSearchMatchResult constructMatchResult(
			String path, StringOffsetTransformer offsetTransformer, List<Integer> lineOffsets, MatchResult hit,
			URI baseUri) {
		int rawStartOffset = offsetTransformer.getUnfilteredOffset(hit.start());
		int rawEndOffset = offsetTransformer.getUnfilteredOffset(hit.end());

		// lines are 1-indexed in SolmeRio
		int startLine = getLineFromOffset(
				lineOffsets,
				rawStartOffset
		) + 1;

		int endLine = getLineFromOffset(
				lineOffsets,
				rawEndOffset
		) + 1;

		SearchHitLocation hitLocation = new SearchHitLocation(
				rawStartOffset,
				hit.group().length()
		);
		String url = buildCodeViewPageURL(path, startLine, endLine, baseUri);
		return new CodeSearchMatchResult(
				hit.group(),
				path,
				startLine,
				hitLocation,
				url
		);
	}

	/**
	 * Creates a {@link StringOffsetTransformer} which excludes tokens from the given list of {@link IToken
	 * tokens}, which do not match the configured token classes.
	 */
	private static StringOffsetTransformer determineFilteredTokens(
			Set<ETokenType.ETokenClass> tokenClasses,
			List<IToken> rawTokens
	) {
		List<Deletion> filterDeletions = rawTokens.stream()
				.filter(token -> !tokenClasses.contains(token.getType().getTokenClass()))
				.map(token -> new Deletion(token.getOffset(), token.getEndOffset() + 1, false))
				.toList();
		return new StringOffsetTransformer(filterDeletions);
	}

	/**
	 * Lists the offsets of all line breaks in the file.
	 * <p>
	 * For example: For a file with content below <b>This is line1.\nThis is line2.\n</b> This method will result in this
	 * list [14,29] so on and so forth.
	 */
	private static List<Integer> getLineOffsets(String rawText) {
		return Pattern.compile("\r\n|\r|\n")
				.matcher(rawText)
				.results()
				.map(hit -> hit.end() - 1).toList();
	}

	/** Constructs the line range specific code view page url */
	private String buildCodeViewPageURL(String path, int startLine, int endLine, URI baseUri) {
		String fragment = "#" + UriBuilder.newInstance()
				.path("/" + serviceInfo.getPrimaryPublicId())
				.path(path)
				.queryParam("selection", String.format("%d-%d", startLine, endLine))
				.build()
				.toString();

		return UriBuilder.fromUri(baseUri)
				.path(METRICS_HTML_PAGE_NAME)
				.build()
				.resolve(fragment)
				.toString();
	}

	/** Resolves the Base Url of web-interface from the config. If not provided returns the link to service itself. */
	private URI getBaseUri() throws StorageException {
		String baseUrl = BaseUrlOption.getBaseUrl(getGlobalStorageSystem());

		if (baseUrl == null) {
			return uriInfo.getBaseUri();
		}

		return URI.create(baseUrl);
	}

	/**
	 * Finds the zero-based line containing the given offset. An offset located exactly at a line break belongs to the
	 * line that this line break ends. For example: in "This is line 1.\nThis is line 2." the offset 15 (the line break)
	 * results in "0", the offset 16 in "1".
	 */
	private static int getLineFromOffset(List<Integer> lineOffsets, int offset) {
		int index = Collections.binarySearch(lineOffsets, offset);
		if (index < 0) {
			return -index - 1;
		}
		return index;
	}

	@ExportToTypeScript
	public static class CodeSearchMatchResult {

		/** JSON field name for {@link #matchRegion} (code snippet matching the search term). */
		private static final String MATCH_REGION_PROPERTY = "matchRegion";

		/** JSON field name for {@link #uniformPath} (path of the file). */
		private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

		/** JSON field name for {@link #lineNumber} (line number where the matching starts). */
		private static final String LINE_NUMBER_PROPERTY = "lineNumber";

		/** JSON field name for {@link #url} (web interface url for the particular file). */
		private static final String URL_PROPERTY = "url";

		/** JSON field name for {@link #hitLocation} (info about hit location). */
		private static final String HIT_PROPERTY = "hit";

		@JsonProperty(MATCH_REGION_PROPERTY)
		private final String matchRegion;

		@JsonProperty(UNIFORM_PATH_PROPERTY)
		private final String uniformPath;

		@JsonProperty(LINE_NUMBER_PROPERTY)
		private final int lineNumber;

		@JsonProperty(URL_PROPERTY)
		private final String url;

		@JsonProperty(HIT_PROPERTY)
		private final SearchHitLocation hitLocation;

		public CodeSearchMatchResult(String matchRegion, String uniformPath, int lineNumber,
									 SearchHitLocation hitLocation, String url) {
			this.matchRegion = matchRegion;
			this.uniformPath = uniformPath;
			this.lineNumber = lineNumber;
			this.hitLocation = hitLocation;
			this.url = url;
		}
	}

}
