package com.melnevo.index.findings.clangtidy.outsourced_analysis;

/** The status of a clang-tidy analysis session on an execution server. */
public enum EClangTidyOutsourcedAnalysisStatus {

	/** The session was created, but its analysis has not started yet. */
	SCHEDULED,

	/** The analysis is running. */
	RUNNING,

	/** The analysis finished; its results can be fetched. */
	DONE,

	/** The analysis failed; the results that exist can be fetched. */
	ERROR
}
