package com.melnevo.index.findings.abaplint;

/** SKELETON */
public class ABAPLintConfigurationFileUtils {
}
