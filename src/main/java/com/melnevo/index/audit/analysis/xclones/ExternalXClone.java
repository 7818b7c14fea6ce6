package com.melnevo.index.audit.analysis.xclones;

/** SKELETON */
public class ExternalXClone {
}
