/*
 * Builds the treemap for the project-scoped web UI "treemap" service, and insists on a color
 * metric. The inherited process method first loads request options into the shared
 * treemapRequestOptions field and only then calls computeTreemapNode. That method copies the
 * processed options into builder parameters, picks a metric retrieval strategy for the target path
 * and the current user, and builds the tree. The base class then lays the result out in the
 * requested rectangle.
 */
package com.melnevo.service.metrics.treemap;

import static com.melnevo.service.metrics.treemap.TreeMapRequestOptions.AREA_METRIC_DESCRIPTION;
import static com.melnevo.service.metrics.treemap.TreeMapRequestOptions.AREA_METRIC_PARAMETER;
import static com.melnevo.service.metrics.treemap.TreeMapRequestOptions.COLOR_DESCRIPTION;
import static com.melnevo.service.metrics.treemap.TreeMapRequestOptions.COLOR_METRIC_DESCRIPTION;
import static com.melnevo.service.metrics.treemap.TreeMapRequestOptions.COLOR_METRIC_PARAMETER;
import static com.melnevo.service.metrics.treemap.TreeMapRequestOptions.COLOR_PARAMETER;
import static com.melnevo.service.metrics.treemap.TreeMapRequestOptions.EXCLUDED_FILES_DESCRIPTION;
import static com.melnevo.service.metrics.treemap.TreeMapRequestOptions.INCLUDED_FILES_DESCRIPTION;

import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilder;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.core.rest.EHttpMethod;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Service to retrieve treemap data for a metric.
 */
@ASolmeRioService(id = "treemap", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service to retrieve treemap data for a metric.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TreeMapNode", description = "Returns a treemap for the given metric.")
@ASolmeRioServiceParameterDocs({
		// Area and color metric are documented as required; width and height fall back to 4000 and
		// 3000 in the base class getDimension.
		@ASolmeRioServiceParameterDoc(name = AREA_METRIC_PARAMETER, description = AREA_METRIC_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = COLOR_METRIC_PARAMETER, description = COLOR_METRIC_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = COLOR_PARAMETER, description = COLOR_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = "included-files-regexes", description = INCLUDED_FILES_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = "excluded-files-regexes", description = EXCLUDED_FILES_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = "recursive",
				description = "If this parameter is set to 'true', the query is recursive and results for "
						+ "all elements in the sub-tree are returned."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp "
				+ "giving the time (in milliseconds since 1970) for which the data should be provided. This can "
				+ "optionally be prefixed by the name of the branch, followed by a colon.") })
public class TreeMapService extends TreeMapServiceBase<TreeMapNode> {
	// Returning true makes initColorDefault throw a BadRequestException when color-metric is
	// missing and stays at -1, so the documented requirement is enforced.
	@Override
	protected boolean isColorMetricRequired() {
		return true;
	}

	/**
	 * Builds the {@link TreeMapNode} from a resource given by a target path, how to access the history, metric
	 * directory schema and the treemap parameters.
	 */
	@Override
	protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {
		// These fields are filled by postProcess during loadTreemapParameters, which processQuery
		// runs before this method. includePattern defaults to ".*", while excludePattern stays
		// null when no exclude regex was passed. The min and max values stay -1 when the client
		// leaves them unset.
		MetricTreemapBuilderParameters parameters = new MetricTreemapBuilderParameters(
				treemapRequestOptions.includePattern,
				treemapRequestOptions.excludePattern,
				treemapRequestOptions.colorMetricIndex,
				treemapRequestOptions.colorMetricDefaultValue,
				treemapRequestOptions.baseColor,
				treemapRequestOptions.specifiedMinValue,
				treemapRequestOptions.specifiedMaxValue);
		// The factory also gives the strategy for issue metric paths (stored issue and spec item queries), which
		// evaluates them for the current user.
		UniformPath path = UniformPathCompatibilityUtil.convert(uniformPath);
		// The strategy depends on both the converted path and the current user, so two users
		// asking for the same path may get different data.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(path,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		// The area metric index travels outside the parameter object; validate has already
		// rejected it unless its schema entry is NUMERIC.
		MetricTreemapBuilder metricTreemapBuilder = new MetricTreemapBuilder(metricRetrievalStrategy,
				historyAccessOption, treemapRequestOptions.areaMetricIndex, parameters);
		// A null result makes processQuery answer "No data available!", and a
		// TreeMapBuilderException is wrapped into an InternalServiceException. Otherwise the area
		// aggregates are recalculated before the layout runs.
		return metricTreemapBuilder.buildTreeMap(path);
	}
}
