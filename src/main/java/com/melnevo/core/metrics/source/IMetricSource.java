package com.melnevo.core.metrics.source;

/** SKELETON core2 */
public interface IMetricSource {
}
