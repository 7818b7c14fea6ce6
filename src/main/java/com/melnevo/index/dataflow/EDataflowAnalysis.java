package com.melnevo.index.dataflow;

/** SKELETON */
public enum EDataflowAnalysis {
	;
}
