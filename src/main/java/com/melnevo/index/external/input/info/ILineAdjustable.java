package com.melnevo.index.external.input.info;

import com.melnevo.index.external.result.ExternalAnalysisResult;

/** An import info whose result must be adjusted to the number of lines of the file it references. */
public interface ILineAdjustable {

	/** Creates the result of the import info, without what lies beyond the given number of lines of the file. */
	ExternalAnalysisResult<?> createAdjustedAnalysisResult(Integer lineCount, String uniformPath);
}
