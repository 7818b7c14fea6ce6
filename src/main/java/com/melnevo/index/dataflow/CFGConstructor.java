package com.melnevo.index.dataflow;

/** SKELETON */
public class CFGConstructor {
}
