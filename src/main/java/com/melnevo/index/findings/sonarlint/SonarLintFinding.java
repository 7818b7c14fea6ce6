package com.melnevo.index.findings.sonarlint;

/** SKELETON */
public class SonarLintFinding {
}
