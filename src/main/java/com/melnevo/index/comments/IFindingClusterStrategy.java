package com.melnevo.index.comments;

/** SKELETON */
public interface IFindingClusterStrategy {
}
