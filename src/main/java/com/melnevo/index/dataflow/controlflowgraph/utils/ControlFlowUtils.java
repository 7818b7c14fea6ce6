package com.melnevo.index.dataflow.controlflowgraph.utils;

/** SKELETON */
public class ControlFlowUtils {
}
