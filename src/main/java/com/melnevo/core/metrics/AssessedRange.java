package com.melnevo.core.metrics;

/** SKELETON core2 */
public class AssessedRange {
}
