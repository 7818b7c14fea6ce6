package com.melnevo.index.stacktrace.visitor;

/** SKELETON */
public interface IStacktraceVisitor {
}
