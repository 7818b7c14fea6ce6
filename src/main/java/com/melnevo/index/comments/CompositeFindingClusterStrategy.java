package com.melnevo.index.comments;

/** SKELETON */
public class CompositeFindingClusterStrategy {
}
