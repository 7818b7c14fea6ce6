package com.melnevo.index.admin.profiler;

/** The severity of an entry of a profiler's log, from least to most severe. */
public enum EProfilerLogSeverity {

	/** Detailed information for debugging. */
	DEBUG,

	/** Information. */
	INFO,

	/** A warning. */
	WARNING,

	/** An error. */
	ERROR
}
