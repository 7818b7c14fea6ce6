package com.melnevo.index.code_clones.normalization;

/** SKELETON */
public class FastUnifiedNormalization {
}
