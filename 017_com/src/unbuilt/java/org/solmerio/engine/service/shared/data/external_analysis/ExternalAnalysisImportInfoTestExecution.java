package org.solmerio.engine.service.shared.data.external_analysis;

import com.melnevo.index.external.result.ExternalAnalysisResultTestExecution;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.tests.TestExecution;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.test.IndexValueClass;

/** An import info that directly contains a test execution. */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisImportInfoTestExecution extends ExternalAnalysisImportInfo<TestExecution> {

	/** version number for serialization */
	private static final long serialVersionUID = 1L;

	/**
	 * These strings are the JSON keys of stored infos; renaming them breaks reading existing data.
	 */
	private static final String TEST_EXECUTION_PROPERTY = "testExecution";
	private static final String PART_OF_PARTIAL_REPORT_PROPERTY = "partOfPartialReport";

	@JsonProperty(TEST_EXECUTION_PROPERTY)
	private final TestExecution testExecution;

	@JsonProperty(PART_OF_PARTIAL_REPORT_PROPERTY)
	private final boolean partOfPartialReport;

	/**
	 * {@link ExternalAnalysisImportInfoTestExecution} is part of working-item (partialReport) import feature. If set to
	 * {@code true} it means that this module does not exist on the branch
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoTestExecution(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(TEST_EXECUTION_PROPERTY) TestExecution testExecution,
			@JsonProperty(PART_OF_PARTIAL_REPORT_PROPERTY) boolean partOfPartialReport) {
		super(uniformPath);
		this.testExecution = testExecution;
		// A missing JSON property deserializes as false for this primitive field.
		this.partOfPartialReport = partOfPartialReport;
	}

	@Override
	public TestExecution getData() {
		return testExecution;
	}

	@Override
	public ExternalAnalysisResultTestExecution createAnalysisResult() {
		// The partial-report flag is passed on so the result can tell modules missing on the
		// branch apart.
		return new ExternalAnalysisResultTestExecution(testExecution, partOfPartialReport);
	}
}
