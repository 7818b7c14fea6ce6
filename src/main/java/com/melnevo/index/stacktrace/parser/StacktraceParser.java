package com.melnevo.index.stacktrace.parser;

/** SKELETON */
public class StacktraceParser {
}
