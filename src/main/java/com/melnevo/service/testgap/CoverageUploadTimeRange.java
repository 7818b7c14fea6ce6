package com.melnevo.service.testgap;

/** SKELETON */
public class CoverageUploadTimeRange {
}
