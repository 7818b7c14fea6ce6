package com.melnevo.service.audit.benchmark;

/** SKELETON */
public enum ESystemDescriptionElement {
	TAG;
}
