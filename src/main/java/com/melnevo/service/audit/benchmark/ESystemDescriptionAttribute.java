package com.melnevo.service.audit.benchmark;

/** SKELETON */
public enum ESystemDescriptionAttribute {
	COMPANY, DATE, DOMAIN, LANGUAGE, NAME, VALUE, VERSION;
}
