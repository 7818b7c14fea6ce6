package com.melnevo.index.admin.profiler;

/** The health of a running profiler, from best to worst (so the natural order sorts by severity). */
public enum EProfilerHealth {

	/** The profiler works as expected. */
	OK,

	/** The profiler reported problems that do not stop it from working. */
	WARNING,

	/** The profiler failed. */
	CRITICAL
}
