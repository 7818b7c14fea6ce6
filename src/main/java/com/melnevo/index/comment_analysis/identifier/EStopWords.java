package com.melnevo.index.comment_analysis.identifier;

/** SKELETON */
public enum EStopWords {
	;
}
