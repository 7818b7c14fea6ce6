package com.melnevo.index.code_clones.detection;

/** SKELETON */
public class CloneChunk {
}
