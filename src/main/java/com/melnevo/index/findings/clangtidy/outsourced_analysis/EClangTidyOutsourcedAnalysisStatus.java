package com.melnevo.index.findings.clangtidy.outsourced_analysis;

/** SKELETON */
public enum EClangTidyOutsourcedAnalysisStatus {
	;
}
