package com.melnevo.index.external.input.info;

import com.melnevo.index.external.result.ExternalAnalysisResult;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;

/** An import info whose result must be adjusted to the content of the file it references before it is stored. */
public interface IContentAdjustable {

	/**
	 * Creates the result of the import info, adjusted so that everything it references (lines, offsets, ...) fits the
	 * stored content of the file.
	 */
	ExternalAnalysisResult<?> createAdjustedAnalysisResult(BasicTokenElementInfo content, String uniformPath,
			CodeScopeName codeScopeName, ExternalAnalysisImportInfo.IFindingAdjuster.IFactory findingsAdjusterFactory,
			ExternalAnalysisImportInfo.IDependencyAdjuster.Factory dependencyAdjusterFactory) throws SolmeRioException;
}
