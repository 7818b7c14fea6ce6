package com.melnevo.core.metrics.directory;

/** SKELETON core2 */
public abstract class MetricDirectoryIndexSynchronizerBase {
}
