package com.melnevo.index.stacktrace.component;

/** SKELETON */
public interface IStacktraceComponent {
}
