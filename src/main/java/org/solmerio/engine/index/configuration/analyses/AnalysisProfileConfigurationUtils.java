/*
 * Looks up an analysis profile by name in the index layer's profile index and returns the quality
 * indicators it defines. A profile that cannot be found is reported as a StorageException instead
 * of a null result.
 */
package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Utils for configuration */
public final class AnalysisProfileConfigurationUtils {

	/** Returns the list of {@link QualityIndicator}s for an analysis profile */
	public static UnmodifiableList<QualityIndicator> getConfiguredQualityIndicators(IndexLayer indexLayer,
			String analysisProfileName) throws StorageException {
		AnalysisProfileIndex profileIndex = indexLayer.openAnalysisProfileIndex();
		AnalysisProfile profile = profileIndex.getProfile(analysisProfileName);
		// A null profile means no profile has this name, and the error message includes the
		// requested name.
		if (profile == null) {
			throw new StorageException(String.format("Analysis Profile [%s] does not exist.", analysisProfileName));
		}
		UnmodifiableList<QualityIndicator> qualityIndicators = profile.getQualityIndicators();
		return qualityIndicators;
	}

}
