/*
 * Serves a treemap of the files below a uniform path at a commit, colored either by top-level
 * components or by languages. The GET handler first post-processes the query options against the
 * metric directory schema of the retrieval strategy for the path's type. It then resolves the
 * commit to an exact history option and picks the visualization content from a boolean flag.
 * createAndRunTreeMapBuilder builds a CodeComponentsTreeMapBuilder with these inputs, takes its
 * wrapper for the path and attaches the builder's legend color map.
 */
package com.melnevo.service.audit;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Provides features related to the treemap showing components and languages */
@Path("api/projects/{project}/audit/code-components-treemap/")
public class CodeComponentsTreeMapService extends ApiBase {

	/** The name of the highlight color parameter */
	private static final String PARAM_NAME_HIGHLIGHT_COLOR = "highlight-color";

	/** The name of the highlight term parameter */
	private static final String PARAM_NAME_HIGHLIGHT_TERM = "highlight-term";

	/** Description for the highlight color parameter */
	private static final String PARAM_DESCRIPTION_HIGHLIGHT_COLOR =
			"Color (as 6-digit hex value without preceding #) for highlighted components.";

	/** Description for the highlight term parameter */
	private static final String PARAM_DESCRIPTION_HIGHLIGHT_TERM = "Pattern to color only matching components.";

	/** The name of the parameter choosing between components and languages */
	private static final String PARAM_NAME_IS_SHOW_COMPONENTS = "is-show-components";

	/** The description of the parameter choosing between components and languages */
	private static final String PARAM_DESCRIPTION_IS_SHOW_COMPONENTS =
			"Specifies whether top-level components should be colored or whether languages should be colored";

	/** Returns a treemap coloring either the top-level components or the languages. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get a treemap that colors components or languages", description = "Either top-level " +
			"components or the used languages can be colored.", tags = "Audit")
	public FilteredTreeMapWrapper getCodeComponentsTreemapWrapper(
			@Parameter(required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.")
			UnresolvedCommitDescriptor commit,
			@BeanParam TreemapQueryOptions treemapRequestOptions,
			@QueryParam(PARAM_NAME_HIGHLIGHT_COLOR) @Parameter(description = PARAM_DESCRIPTION_HIGHLIGHT_COLOR)
			String highlightColor,
			@QueryParam(PARAM_NAME_HIGHLIGHT_TERM) @Parameter(description = PARAM_DESCRIPTION_HIGHLIGHT_TERM)
			Pattern highlightPattern,
			@QueryParam(PARAM_NAME_IS_SHOW_COMPONENTS)
			@Parameter(description = PARAM_DESCRIPTION_IS_SHOW_COMPONENTS) boolean isShowComponents
	) throws StorageException, TreeMapBuilderException {
		// The options are adjusted against the schema of the strategy for this path type before
		// they are handed to the builder.
		treemapRequestOptions.postProcess(
				MetricRetrievalStrategyFactory.getStrategy(uniformPath.getType(),
						getProjectStorageSystem(), getGlobalStorageSystem(), getUser()).getMetricDirectorySchema(),
				false);

		// The commit parameter is resolved to an exact history point, which is used for all reads
		// of the builder.
		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);

		// Components are the choice when the flag is true. An absent query parameter binds the
		// primitive boolean to false, so languages are colored by default.
		EVisualizationContent visualizationContent = EVisualizationContent.TOP_LEVEL_COMPONENTS;
		if (!isShowComponents) {
			visualizationContent = EVisualizationContent.LANGUAGES;
		}

		// The unchanged highlight color and pattern are forwarded to the builder; a request
		// without them passes null.
		return createAndRunTreeMapBuilder(uniformPath, historyAccessOption,
				treemapRequestOptions, highlightColor, highlightPattern,
				visualizationContent);
	}

	private FilteredTreeMapWrapper createAndRunTreeMapBuilder(UniformPath uniformPath,
															  HistoryAccessOption historyAccessOption,
															  TreemapQueryOptions treemapRequestOptions,
															  String highlightColor, Pattern highlightPattern,
															  EVisualizationContent visualizationContent)
			throws StorageException, TreeMapBuilderException {
		// A strategy is obtained from the factory again with the same arguments used for the
		// schema lookup in the handler.
		IMetricRetrievalStrategy metricRetrievalStrategy =
				MetricRetrievalStrategyFactory.getStrategy(uniformPath.getType(),
						getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		CodeComponentsTreeMapBuilder treeMapBuilder = new CodeComponentsTreeMapBuilder(
				metricRetrievalStrategy,
				historyAccessOption, uniformPath, treemapRequestOptions, highlightColor, highlightPattern,
				visualizationContent);
		FilteredTreeMapWrapper result = treeMapBuilder.getWrapper(uniformPath);
		// The legend-text-to-color map is copied from the builder onto the result, so the client
		// can relate legend entries to treemap colors.
		result.setColorHashByLegendText(treeMapBuilder.getColorHashByLegendText());
		return result;
	}

	/**
	 * Selects which property the builder colors; it is chosen by the boolean query parameter of
	 * the handler.
	 */
	public enum EVisualizationContent {
		/**
		 * Display top-level components.
		 **/
		TOP_LEVEL_COMPONENTS,

		/**
		 * Display languages being used.
		 **/
		LANGUAGES
	}
}
