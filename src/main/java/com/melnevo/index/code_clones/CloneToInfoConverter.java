package com.melnevo.index.code_clones;

/** SKELETON */
public class CloneToInfoConverter {
}
