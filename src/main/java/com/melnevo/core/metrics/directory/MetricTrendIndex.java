package com.melnevo.core.metrics.directory;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The history of the metric values (in the order of the public metric schema) per uniform path, recorded at the
 * commits at which they changed. Exists per kind of metrics under different names (e.g. "metric-trend").
 */
@Index(name = "(dynamic)", options = { EStorageOption.COMPRESSED }, valueClasses = { Object[].class })
public class MetricTrendIndex extends TrendIndexBase<Object[]> implements IProjectIndexWithDynamicName {

	/** The name of the trend of the code metrics. */
	public static final String INDEX_NAME = "metric-trend";

	/** Constructor. */
	public MetricTrendIndex(IStore store) {
		super(store);
	}
}
