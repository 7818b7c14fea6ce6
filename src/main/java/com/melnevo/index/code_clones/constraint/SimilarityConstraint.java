package com.melnevo.index.code_clones.constraint;

/** SKELETON */
public class SimilarityConstraint {
}
