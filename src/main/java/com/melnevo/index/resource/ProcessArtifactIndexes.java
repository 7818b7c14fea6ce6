package com.melnevo.index.resource;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;

/** The types of the indexes of the process artifacts (non-code elements) and their metrics. */
public final class ProcessArtifactIndexes {

	/** Type of the index holding the content of the process artifacts. */
	public static final Class<TokenElementIndex> PROCESS_ARTIFACT_INDEX_TYPE = TokenElementIndex.class;

	/** Type of the index holding the directory structure of the process artifacts. */
	public static final Class<ContainerIndex> PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE = ContainerIndex.class;

	/** Type of the index holding the metric values of the process artifacts. */
	public static final Class<MetricsIndex> PROCESS_METRICS_INDEX_TYPE = MetricsIndex.class;

	/** Type of the index holding the schema of the process metrics. */
	public static final Class<MetricSchemaIndex> PROCESS_METRIC_SCHEMA_INDEX_TYPE = MetricSchemaIndex.class;

	/** Type of the index holding the metric directory of the process artifacts. */
	public static final Class<MetricDirectoryIndex> PROCESS_METRICS_DIRECTORY_INDEX_TYPE = MetricDirectoryIndex.class;

	/** Type of the index holding the trend of the process metrics. */
	public static final Class<MetricTrendIndex> PROCESS_METRICS_TREND_INDEX_TYPE = MetricTrendIndex.class;

	private ProcessArtifactIndexes() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
