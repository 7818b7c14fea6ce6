package com.melnevo.index.findings;

/**
 * Settings shared by the C/C++ tools Melnevo runs itself (clang-tidy and cppcheck).
 */
public final class CppIntegratedToolUtils {

	/**
	 * JVM property that disables the reanalysis of the files including a changed header. Then only the changed files
	 * are analyzed and only findings in the analyzed files are reported.
	 */
	public static final String DISABLE_REANALYZE_ON_HEADER_CHANGE_PROPERTY =
			"com.melnevo.cpp-tools.disable-reanalyze-on-header-change";

	private CppIntegratedToolUtils() {
	}

	/** Whether the reanalysis of the files including a changed header is disabled. */
	public static boolean isReanalyzeOnHeaderChangeAnalysisDisabled() {
		return Boolean.getBoolean(DISABLE_REANALYZE_ON_HEADER_CHANGE_PROPERTY);
	}
}
