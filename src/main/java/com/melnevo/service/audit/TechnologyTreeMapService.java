/*
 * Builds a treemap for a target path from third-party dependency data, optionally narrowed to one
 * selected dependency. Each call reads the path, history option, treemap options, dependency and
 * package depth from the query. It builds a ThirdPartyDependencyExtractor and passes it, with the
 * metric directory index and schema, to a TechnologyTreeMapBuilder. The builder's wrapped treemap
 * is then laid out and serialized. Extractor, builder, options and color flag live in fields that
 * process overwrites on every call.
 */
package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreeMapRequestOptions;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.core.rest.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/** Service to retrieve a treemap with 3rd-party-dependencies. Can show either all dependencies or only the occurrence of one selected one which is determined by the link on which the user clicked. */
@ASolmeRioService(id = "technology-treemap", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDocs({
	@ASolmeRioServiceParameterDoc(name = TechnologyTreeMapService.SELECTED_DEPENDENCY, methods = EHttpMethod.GET, description = "Selected Dependencies to be shown in the treemap. If empty, all dependencies are shown.", required = true),
	@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")})
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Service to retrieve a treemap with 3rd-party-dependencies. Can show either all dependencies or only the occurrence of one selected one which is determined by the link on which the user clicked.", returnValue = "TreeMapNode|String")
public class TechnologyTreeMapService extends AnalysisAwareQueryBasedCachingService {

	/** Parameter to choose one dependency. When not given, the treemap contains
	 * all dependencies. */
	public static final String SELECTED_DEPENDENCY = "dependency";

	/** Parameter to choose the maximum depth of the technology packages. */
	public static final String SELECTED_PACKAGE_DEPTH = "packageDepth";

	/** Parameter to choose whether one wants to have the color gradation over the children */
	public static final String COLOR_GRADATION = "colorGradation";

	// Set in process for each request; the same extractor is also handed to the builder.
	private ThirdPartyDependencyExtractor dependencyExtractor;

	private TechnologyTreeMapBuilder technologyTreemapBuilder;

	// Package-private, unlike the other fields; filled from the colorGradation query parameter in
	// process and passed to the builder.
	boolean isColorGradationActive;

	private TreeMapRequestOptions treemapRequestOptions;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		// Cleaned target with a trailing slash cut, e.g. "src/main/" turns into "src/main" if
		// cleaning keeps the slash; this path both opens the metric index and roots the treemap.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		// This schema, read from the raw target, feeds only the request options; the builder gets
		// a second schema looked up by the cleaned path.
		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(query.getTarget(),
				getProjectStorageSystem());

		treemapRequestOptions = TreeMapRequestOptions.createTreemapRequestOptions(query, schema, false);

		// Absent means the empty string, which the parameter doc describes as showing all
		// dependencies.
		String selectedDependency = query.getStringParameter(SELECTED_DEPENDENCY, "");
		// Absent means -1 as the depth passed to the extractor.
		int selectedPackageDepth = query.getIntParameter(SELECTED_PACKAGE_DEPTH, -1);
		isColorGradationActive = query.getBooleanParameter(COLOR_GRADATION);

		dependencyExtractor = new ThirdPartyDependencyExtractor(getProjectStorageSystem(), historyAccessOption, selectedDependency, selectedPackageDepth);

		// Patterns, metric indices, default color value and base color all come from the request
		// options parsed above, so those options must be built first.
		technologyTreemapBuilder = new TechnologyTreeMapBuilder(treemapRequestOptions.includePattern,
				treemapRequestOptions.excludePattern,
				ResourceServiceUtils.openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(), historyAccessOption),
				ResourceServiceUtils.getMetricDirectorySchema(uniformPath, getProjectStorageSystem()),
				treemapRequestOptions.areaMetricIndex,
				treemapRequestOptions.colorMetricIndex, treemapRequestOptions.colorMetricDefaultValue,
				treemapRequestOptions.baseColor, dependencyExtractor, isColorGradationActive);

		try {
			FilteredTreeMapWrapper result = technologyTreemapBuilder.getWrapper(uniformPath);

			// Layout works on the treemap held inside the wrapper, so it has to run before
			// serialization for the computed sizes to reach the response; it is sized by the
			// dimension read from the query.
			new MixedTreeMapAlgorithm().layout(result.getTreemap(), TreeMapServiceBase.getDimension(query));

			return serializeObjectToHttp(result, query);
		} catch (TreeMapBuilderException e) {
			// Builder failures surface as an internal service error that keeps the original
			// exception as its cause.
			throw new InternalServiceException("Exception during creation of treemap.", e);
		}
	}

}
