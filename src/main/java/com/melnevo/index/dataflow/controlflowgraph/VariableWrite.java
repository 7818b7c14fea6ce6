package com.melnevo.index.dataflow.controlflowgraph;

/** SKELETON */
public class VariableWrite {
}
