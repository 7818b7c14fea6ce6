package com.melnevo.index.testgap.query;

/** SKELETON */
public interface ITgaCoverageSourceParameter {
}
