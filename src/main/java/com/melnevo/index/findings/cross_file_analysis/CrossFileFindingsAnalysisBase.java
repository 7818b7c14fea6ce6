package com.melnevo.index.findings.cross_file_analysis;

/** SKELETON */
public abstract class CrossFileFindingsAnalysisBase {
}
