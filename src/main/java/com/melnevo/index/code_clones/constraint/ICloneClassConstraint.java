package com.melnevo.index.code_clones.constraint;

/** SKELETON */
public interface ICloneClassConstraint {
}
