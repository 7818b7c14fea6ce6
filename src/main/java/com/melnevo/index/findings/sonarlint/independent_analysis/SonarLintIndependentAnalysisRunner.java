package com.melnevo.index.findings.sonarlint.independent_analysis;

/** SKELETON */
public class SonarLintIndependentAnalysisRunner {
}
