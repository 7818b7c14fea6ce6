package com.melnevo.index.external.result;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Indicates an external analysis result containing a {@link TestExecution}. */
@IndexValueClass(containedInBackup = true)
public final class ExternalAnalysisResultTestExecution extends ExternalAnalysisResult<TestExecution> {

	/** (generated) */
	private static final long serialVersionUID = 1L;

	/** The test execution that contains information about the testcase. */
	private final TestExecution testExecution;

	/** Whether this testcase is part of a {@code PartialUploadResult} that hasn't been merged. */
	private final boolean partOfPartialReport;

	/** Create a new instance */
	public ExternalAnalysisResultTestExecution(TestExecution testExecution, boolean partOfPartialReport) {
		this.testExecution = testExecution;
		// Records whether this test case still sits in a partial upload that has not been merged
		// with the main report.
		this.partOfPartialReport = partOfPartialReport;
	}

	/** {@inheritDoc} */
	@Override
	public TestExecution getData() {
		// Returns the stored execution as passed, without a copy.
		return testExecution;
	}

	/**
	 * Returns {@code true} if this testcase is a part of a {@code PartialUploadResult} that hasn't been merged
	 * together with the main report.
	 */
	public boolean isPartOfPartialReport() {
		// Callers can read this flag to treat test cases from unmerged partial uploads
		// differently.
		return partOfPartialReport;
	}

}
