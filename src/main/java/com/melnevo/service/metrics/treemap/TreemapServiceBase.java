package com.melnevo.service.metrics.treemap;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;

import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.service.base.ApiBase;

/** Base class of the services building treemaps of the metrics of the elements below a path. */
public abstract class TreemapServiceBase extends ApiBase {

	/**
	 * Checks the options against the metric schema of the kind of elements and completes them (colors and file
	 * patterns).
	 */
	protected void adjustTreemapQueryOptions(TreemapQueryOptions options, EType uniformPathType)
			throws StorageException {
		options.adjustTreemapRequestOptions(new MetricSchemaRetrieverFactory(getProjectStorageSystem())
				.createForType(uniformPathType).getPublicMetricSchema(), false);
	}
}
