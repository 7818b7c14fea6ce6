/*
 * Builds a treemap of the files under a project path that hold redundant literals and returns it
 * serialized as an HTTP result. process checks read access, normalizes the target path and then
 * calls loadTreemapParameters, which fills the fields treemapRequestOptions, redundantLiterals and
 * isColorGradationActive; the builder is constructed from those fields, so this call order is
 * required. The builder produces a wrapped treemap for the path, which MixedTreeMapAlgorithm lays
 * out at the requested dimension before serialization. A builder failure is reported as an
 * internal service error.
 */
package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreeMapRequestOptions;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.core.rest.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/**
 * Service for creating a treemap of redundant literal files constraint to a
 * given path (similar to the finding treemap).
 */
@ASolmeRioService(id = RedundantLiteralTreeMapService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDocs({
		// These parameters are only documented here and are read through
		// RedundantLiteralService.getRedundantLiterals and TreeMapRequestOptions, which receive
		// the whole query.
		@ASolmeRioServiceParameterDoc(name = "minLiteral", methods = {
				EHttpMethod.GET }, description = "The minimum literal size in characters.", required = false),
		@ASolmeRioServiceParameterDoc(name = "minOccurrences", methods = {
				EHttpMethod.GET }, description = "The minimum occurrences of a literal.", required = false),
		@ASolmeRioServiceParameterDoc(name = "localScopeMetric", methods = {
				EHttpMethod.GET }, description = "Constraint the redundant literals to a given path or architecture.", required = false),
		@ASolmeRioServiceParameterDoc(name = "include-regex", methods = {
				EHttpMethod.GET }, description = "Regular expression for included literals", required = false),
		@ASolmeRioServiceParameterDoc(name = "exclude-regex", methods = {
				EHttpMethod.GET }, description = "Regular expression to exclude literals", required = false),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class RedundantLiteralTreeMapService extends AnalysisAwareQueryBasedCachingService {

	/** Service name. */
	public static final String SERVICE_NAME = "redundant-literal-treemap";

	/** Indicator for whether the getter for the color gradient is active */
	public static final String COLOR_GRADATION = "color-gradation";

	/** The found redundant literals. */
	private List<RedundantLiteralService.RedundantLiteralInfo> redundantLiterals = new ArrayList<>();

	/** The used redundant literal tree map builder. */
	private RedundantLiteralTreeMapBuilder redundantLiteralTreeMapBuilder;

	/** Indicator whether the color gradient is active. */
	private boolean isColorGradationActive;

	/**
	 * Options for handling the common treemap query parameters. These options
	 * are (re-)set for each query.
	 */
	private TreeMapRequestOptions treemapRequestOptions;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		// One trailing slash is removed after cleaning, so a target such as "src/main/" reaches
		// the builder as "src/main".
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		// Must run before the builder is created, because the builder arguments below are read
		// from the fields this call sets.
		loadTreemapParameters(query);

		// The metric directory index is opened with the query's history option, so the treemap
		// reflects the time or branch given by the "t" parameter.
		redundantLiteralTreeMapBuilder = new RedundantLiteralTreeMapBuilder(
				ResourceServiceUtils.openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(),
						determineHistoryOption(query)),
				ResourceServiceUtils.getMetricDirectorySchema(uniformPath, getProjectStorageSystem()),
				treemapRequestOptions.areaMetricIndex, redundantLiterals, isColorGradationActive);
		try {
			FilteredTreeMapWrapper result = redundantLiteralTreeMapBuilder.getWrapper(uniformPath);
			// Layout assigns rectangles to the treemap nodes in place, sized to the width and
			// height taken from the query, before the wrapper is serialized.
			new MixedTreeMapAlgorithm().layout(result.getTreemap(), TreeMapServiceBase.getDimension(query));
			return serializeObjectToHttp(result, query);
		} catch (TreeMapBuilderException e) {
			// Builder failures are wrapped so the caller sees a service error instead of the
			// builder's own exception type.
			throw new InternalServiceException("Exception during creation of treemap.", e);
		}
	}

	/** Loads the parameters for the treemap generation. */
	private void loadTreemapParameters(HttpQuery query)
			throws StorageException, BadRequestException, InternalServiceException {

		// The schema is looked up with the raw query target rather than the cleaned path used in
		// process.
		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(query.getTarget(),
				getProjectStorageSystem());
		// Parses the common treemap parameters, including the area metric index that the builder
		// uses to size the rectangles.
		treemapRequestOptions = TreeMapRequestOptions.createTreemapRequestOptions(query, schema, false);

		try {
			List<RedundantLiteralService.RedundantLiteralInfo> redundantLiterals = RedundantLiteralService.getRedundantLiterals(
					query, determineHistoryOption(query), getProjectStorageSystem(), getServiceInfo());
			// A null result leaves the field's current list in place, which starts out empty.
			if (redundantLiterals != null) {
				this.redundantLiterals = redundantLiterals;
			}
		} catch (ServiceException e) {
			// Any service error from the literal lookup is rethrown as an internal error.
			throw new InternalServiceException(e);
		}

		// Read last; only consulted by the builder to decide whether rectangles get a color
		// gradient.
		isColorGradationActive = query.getBooleanParameter(COLOR_GRADATION);
	}
}
