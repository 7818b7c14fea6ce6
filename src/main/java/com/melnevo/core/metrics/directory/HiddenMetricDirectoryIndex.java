package com.melnevo.core.metrics.directory;

/** SKELETON core2 */
public class HiddenMetricDirectoryIndex {
}
