package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

/** SKELETON */
public abstract class TaintGraphReferenceBase {
}
