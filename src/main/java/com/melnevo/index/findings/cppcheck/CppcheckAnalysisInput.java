package com.melnevo.index.findings.cppcheck;

/** SKELETON */
public class CppcheckAnalysisInput {
}
