package com.melnevo.index.testgap.dotnet.traces;

/** SKELETON */
public class DotNetTraceUtils {
}
