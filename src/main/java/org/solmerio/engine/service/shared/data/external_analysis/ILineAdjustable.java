package org.solmerio.engine.service.shared.data.external_analysis;

import com.melnevo.index.external.result.ExternalAnalysisResult;

import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * ExternalAnalysisImportInfos (and the related objects) implementing this interface need to provide an interface for
 * transitive adjustments. This adjustment occurs after normalization and can be for example truncating the line-info to
 * adhere to file-length constraints.
 */
@IndexValueClass(containedInBackup = true)
public interface ILineAdjustable {

	/**
	 * Adjusts the an {@link ExternalAnalysisResult<T>} so that everything it references (line numbers, positions, etc.)
	 * fits the given content. The {@link TokenElementLineInfo} might still be needed since some truncation might have
	 * occurred.
	 *
	 * @param tokenElementLineInfo
	 *            {@link TokenElementLineInfo} used for adjusting the content. This info is always bigger than, or equal
	 *            to the content to fit.
	 * @param contentToFit
	 *            The content the value from this class should be adjusted to.
	 * @return A version of this result adjusted to the given line info.
	 */
	ExternalAnalysisResult<?> createAdjustedAnalysisResult(TokenElementLineInfo tokenElementLineInfo,
			String contentToFit);
}
