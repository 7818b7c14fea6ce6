package com.melnevo.index.findings.clangtidy;

/** SKELETON */
public class ClangTidyRunner {
}
