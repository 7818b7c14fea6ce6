package com.melnevo.index.findings.phpstan;

/** SKELETON */
public class PHPStanReportReader {
}
