package com.melnevo.index.findings.sonarlint.independent_analysis;

/** The status of a session of the independent SonarLint analysis service. */
public enum ESonarLintIndependentAnalysisStatus {

	/** No session with the key is known. */
	UNKNOWN,

	/** The analysis of the session was scheduled. */
	SCHEDULED,

	/** The analysis of the session is running. */
	RUNNING,

	/** The analysis finished; the results are complete. */
	COMPLETED,

	/** The analysis failed; the results may be incomplete. */
	FAILED
}
