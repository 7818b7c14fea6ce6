package com.melnevo.index.testgap.index;

/** SKELETON */
public class CrossAnnotator {
}
