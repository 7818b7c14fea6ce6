package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Rectangle;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.index.resource.ResourceServiceUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/**
 * Base for classes that want to deliver treemaps with an MetricTreemapBuilder.
 *
 * @param <T> The treemap type.
 */
public abstract class TreeMapServiceBase<T extends TreeMapNode> extends AnalysisAwareQueryBasedCachingService {
	/** The parameters for the treemap. */
	protected TreeMapRequestOptions treemapRequestOptions;

	/** Checks read permission, computes the treemap for the target path and serializes it. */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Permission is checked before any path handling or storage access.
		getPermissions().checkReadCurrentProject();

		// remove trailing slashes
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		// The history option is derived from the query, for example the branch and timestamp given
		// in "t".
		return serializeObjectToHttp(processQuery(query, uniformPath, determineHistoryOption(query)), query);
	}

	/** Processes the query and returns a treemap node. */
	protected T processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, BadRequestException, InternalServiceException {
		// Options are stored in an instance field that computeTreemapNode reads, so they must be
		// loaded first for each query.
		loadTreemapParameters(query);

		T rootNode;
		try {
			rootNode = computeTreemapNode(uniformPath, historyAccessOption);
		} catch (TreeMapBuilderException e) {
			// Builder failures are reported as internal errors, while missing data below is
			// reported as a bad request.
			throw new InternalServiceException("Exception during creation of treemap.", e);
		}

		if (rootNode == null) {
			throw new BadRequestException("No data available!");
		}
		return layoutTreemap(rootNode, getDimension(query));
	}

	/** Loads treemap parameters from the request. */
	protected void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		// The schema comes from the raw query target rather than the cleaned path.
		MetricDirectorySchema schema = ResourceServiceUtils
				.getMetricDirectorySchema(query.getTarget(), getProjectStorageSystem());
		treemapRequestOptions = TreeMapRequestOptions.createTreemapRequestOptions(query, schema, isColorMetricRequired());
	}

	/** Layouts a treemap inside a given rectangle. */
	protected T layoutTreemap(T rootNode, Rectangle requestedDimension) {
		// Area aggregates must be recomputed before layout, because the layout algorithm sizes
		// nodes by them.
		rootNode.recalculateAreaAggregates();
		new MixedTreeMapAlgorithm().layout((ITreeMapNode) rootNode, requestedDimension);
		return rootNode;
	}

	/**
	 * Returns whether the color metric is required for this treemap service. Defaults to <code>false</code> ->
	 * override if the service shall use a color metric
	 */
	protected boolean isColorMetricRequired() {
		return false;
	}

	/** Builds the {@link TreeMapNode} from a resource given by a target path and the treemap parameters. */
	protected abstract T computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, BadRequestException, TreeMapBuilderException;

	/** Reads the dimension from the passed {@link HttpQuery}. */
	public static Rectangle getDimension(HttpQuery query) throws BadRequestException {
		// These are the same defaults, 4000 by 3000, that TreeMapDimensionParams declares.
		int treemapWidth = query.getIntParameter("width", 4000);
		int treemapHeight = query.getIntParameter("height", 3000);
		return new Rectangle(treemapWidth, treemapHeight);
	}
}
