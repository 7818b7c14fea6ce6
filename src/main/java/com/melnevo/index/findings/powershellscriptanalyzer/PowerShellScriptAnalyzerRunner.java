package com.melnevo.index.findings.powershellscriptanalyzer;

/** SKELETON */
public class PowerShellScriptAnalyzerRunner {
}
