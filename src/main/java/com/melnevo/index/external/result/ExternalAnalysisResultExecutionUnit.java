package com.melnevo.index.external.result;

import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Holds the scan result for impacted tests part of the external analysis to store {@link ExecutionUnit}s.
 */
@IndexValueClass(containedInBackup = true)
public final class ExternalAnalysisResultExecutionUnit extends ExternalAnalysisResult<ExecutionUnit> {
	private static final long serialVersionUID = 1L;

	/**
	 * Not final, unlike the other result subclasses, though it is only set in the constructor.
	 */
	private ExecutionUnit executionUnit;

	public ExternalAnalysisResultExecutionUnit(ExecutionUnit executionUnit) {
		this.executionUnit = executionUnit;
	}

	@Override
	public ExecutionUnit getData() {
		return executionUnit;
	}
}
