package com.melnevo.index.findings.semgrep;

/** SKELETON */
public class SemgrepRulesFileReader {
}
