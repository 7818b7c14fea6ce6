/*
 * Writes the current version of five versioned artifact kinds into the meta index: storage system,
 * analysis profile, project configuration, metric threshold configuration and review agent. Each
 * value is stored under its enum class as the key.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;
import com.melnevo.migration.version.EProjectConfigurationVersion;
import com.melnevo.migration.version.EReviewAgentVersion;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility to update the version entries in the {@link MetaIndex} to the latest version.
 */
public final class ArtifactVersionUtil {

	/**
	 * The writes run one after another, so a StorageException from one call stops the remaining
	 * writes.
	 */
	public static void writeCurrentVersionInfoToMetaIndex(MetaIndex metaIndex) throws StorageException {
		metaIndex.setValue(EStorageSystemVersion.CURRENT_VERSION, EStorageSystemVersion.class);
		metaIndex.setValue(EAnalysisProfileVersion.CURRENT_VERSION, EAnalysisProfileVersion.class);
		metaIndex.setValue(EProjectConfigurationVersion.CURRENT_VERSION, EProjectConfigurationVersion.class);
		metaIndex.setValue(EMetricThresholdConfigurationVersion.CURRENT_VERSION,
				EMetricThresholdConfigurationVersion.class);
		metaIndex.setValue(EReviewAgentVersion.CURRENT_VERSION, EReviewAgentVersion.class);
	}

	/**
	 * Throwing here blocks instantiation even through reflection, so only the static method can be
	 * used.
	 */
	private ArtifactVersionUtil() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
