package com.melnevo.index.audit.analysis.copyrightlicense;

/** SKELETON */
public enum ELicenseType {
	;
}
