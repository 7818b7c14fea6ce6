package com.melnevo.core.metrics.source;

/** SKELETON core2 */
public abstract class DerivedMetricSourceBase {
}
