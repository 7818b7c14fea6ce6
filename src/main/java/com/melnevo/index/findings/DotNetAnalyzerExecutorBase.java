package com.melnevo.index.findings;

/** SKELETON */
public abstract class DotNetAnalyzerExecutorBase {
}
