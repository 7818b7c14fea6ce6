package com.melnevo.index.dataflow.controlflowgraph;

/** SKELETON */
public class ControlFlowNode {
	public static final Object LAMBDA_WALKER = null;
}
