package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

/** SKELETON */
public enum ETaintSinkType {
	SERVER_FILE, USER_FILE;
}
