package com.melnevo.index.testgap.dotnet;

/** SKELETON */
public class DotNetMethodMappingIndex {
}
