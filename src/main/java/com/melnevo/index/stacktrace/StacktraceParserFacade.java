package com.melnevo.index.stacktrace;

/** SKELETON */
public class StacktraceParserFacade {
}
