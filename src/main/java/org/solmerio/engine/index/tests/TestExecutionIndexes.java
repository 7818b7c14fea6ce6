package org.solmerio.engine.index.tests;

import org.solmerio.engine.index.resource.ContainerIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.MetricsIndex;

/** Summary data for test executions. */
public class TestExecutionIndexes {

	/** Unique partition ID for a metric count. */
	public static final String COUNT_METRIC_PARTITION = "count";

	/** Unique partition ID for a metric failed. */
	public static final String FAILED_METRIC_PARTITION = "failed";

	/** Unique partition ID for a metric skipped. */
	public static final String SKIPPED_METRIC_PARTITION = "skipped";

	/** Unique partition ID for a metric successful. */
	public static final String SUCCESSFUL_METRIC_PARTITION = "successful";

	/** Unique partition ID for a metric duration. */
	public static final String DURATION_METRIC_PARTITION = "duration";

	/** Unique partition ID for the test result. */
	public static final String RESULT_METRIC_PARTITION = "result";

	/** Class for index that contains the whole content of test results. */
	public static final Class<TokenElementIndex> TEST_EXECUTION_CONTENT_INDEX_TYPE = TokenElementIndex.class;

	/** Name of the test result index. */
	public static final String TEST_EXECUTION_CONTENT_INDEX_NAME = "test-executions-content";

	/** Class for index that contains the ContainerElements of test results. */
	public static final Class<ContainerIndex> TEST_EXECUTION_DIRECTORY_INDEX_TYPE = ContainerIndex.class;

	/** Name of the test result directory index. */
	public static final String TEST_EXECUTION_DIRECTORY_INDEX_NAME = "test-execution-dir";

	/** Class for test metric index. */
	public static final Class<MetricsIndex> TEST_EXECUTION_METRICS_INDEX_TYPE = MetricsIndex.class;

	/** Name of the test metrics index. */
	public static final String TEST_EXECUTION_METRICS_INDEX_NAME = "test-execution-metrics";

	/** Class for test result metric schema index. */
	public static final Class<MetricSchemaIndex> TEST_EXECUTION_METRIC_SCHEMA_INDEX_TYPE = MetricSchemaIndex.class;

	/** Name of the test result metric index. */
	public static final String TEST_EXECUTION_METRIC_SCHEMA_INDEX_NAME = "test-execution-metric-schema";

	/** Class for test metric directory index. */
	public static final Class<MetricDirectoryIndex> TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE = MetricDirectoryIndex.class;

	/** Name of the test metrics directory index. */
	public static final String TEST_EXECUTION_METRICS_DIRECTORY_INDEX_NAME = "test-execution-metrics-dir";

	/** Class for test metric trend index. */
	public static final Class<MetricTrendIndex> TEST_EXECUTION_METRICS_TREND_INDEX_TYPE = MetricTrendIndex.class;

	/** Name of the test metrics trend index. */
	public static final String TEST_EXECUTION_METRICS_TREND_INDEX_NAME = "test-execution-metric-trend";

}
