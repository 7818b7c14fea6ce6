package com.melnevo.index.findings.golangcilint;

/** SKELETON */
public class GoLangCILintRunner {
}
