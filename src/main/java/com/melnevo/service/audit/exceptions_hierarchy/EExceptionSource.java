package com.melnevo.service.audit.exceptions_hierarchy;

/** SKELETON */
public enum EExceptionSource {
	;
}
