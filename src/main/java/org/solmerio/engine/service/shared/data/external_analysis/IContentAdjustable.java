package org.solmerio.engine.service.shared.data.external_analysis;

import com.melnevo.index.external.result.ExternalAnalysisResult;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * ExternalAnalysisImportInfos (and the related objects) implementing this interface need to provide access to the file
 * content they reference. Thus, the content can be adjusted to match the resource in the Melnevo store.
 */
@IndexValueClass(containedInBackup = true)
public interface IContentAdjustable {

	/**
	 * Adjusts the an {@link ExternalAnalysisResult<T>} so that everything it references (line numbers, positions, etc.)
	 * fits the given content (see {@link BasicTokenElementInfo#fitTokenElementContent}. As a fall back this content
	 * adjustment might still be needed in case some truncation left invalid references in the result.
	 *
	 * @param tokenElementInfo
	 *            the token element info that is used for adjusting the content. This info is always bigger than, or
	 *            equal to the content to fit.
	 * @param contentToFit
	 *            The content the value from this class should be adjusted to.
	 * @param findingAdjusterFactory
	 *            a factory used to create the finding adjusters
	 * @param dependencyAdjusterFactory
	 *            A factory to create a dependency adjuster.
	 */
	ExternalAnalysisResult<?> createAdjustedAnalysisResult(BasicTokenElementInfo tokenElementInfo,
			String contentToFit, ExternalAnalysisImportInfo.IFindingAdjuster.IFactory findingAdjusterFactory,
			ExternalAnalysisImportInfo.IDependencyAdjuster.Factory dependencyAdjusterFactory)
					throws SolmeRioException;

}
