package com.melnevo.index.migration.v101_testdetails.migrated;

import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;

/**
 * Typed wrapper that stores one test execution record; whether it came from a partial report is
 * kept but has no accessor on this type.
 */
public class V101ExternalAnalysisResultTestExecution extends
		MigratedV48ExternalAnalysisResult<V101TestExecution> {

	private static final long serialVersionUID = 1L;

	/** The data for the test record. */
	public final V101TestExecution testExecution;

	/** Whether this element is part of a partial report. */
	private final boolean partOfPartialReport;

	/** Constructor. */
	public V101ExternalAnalysisResultTestExecution(V101TestExecution testExecution, boolean isPartialReport) {
		this.testExecution = testExecution;
		this.partOfPartialReport = isPartialReport;
	}

	@Override
	public V101TestExecution getData() {
		return null;
	}
}
