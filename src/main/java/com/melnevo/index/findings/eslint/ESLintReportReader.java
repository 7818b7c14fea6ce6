package com.melnevo.index.findings.eslint;

/** SKELETON */
public enum ESLintReportReader {
	;
}
