package com.melnevo.core.metrics.schema;

/** SKELETON core2 */
public class MetricSchemaRetrieverFactory {
}
