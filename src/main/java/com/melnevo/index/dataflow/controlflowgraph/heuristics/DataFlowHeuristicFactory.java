package com.melnevo.index.dataflow.controlflowgraph.heuristics;

/** SKELETON */
public class DataFlowHeuristicFactory {
}
