package com.melnevo.service.system.health;

/** The status found by a {@link ESystemHealthCheck}, from best to worst. */
public enum EHealthCheckStatus {

	/** Everything is fine. */
	OK,

	/** There is a problem that needs attention soon. */
	WARNING,

	/** There is a problem that impairs the system. */
	CRITICAL
}
