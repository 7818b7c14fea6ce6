package com.melnevo.index.repository.artifact_store.revision_interpretation;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Enumerates the type of revision an {@link IRevisionInterpretation} resolves
 * coming from an {@link com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnector}.
 */
@IndexValueClass
public enum ERevisionType {

	/** The revision is in the context of a {@link com.melnevo.index.repository.IRepositoryConnector}. */
	REPOSITORY,
	/** The revision is in the context of a {@link com.melnevo.index.repository.artifact_store.timestamp.TimestampRepositoryConnector}. */
	TIMESTAMP;

	/**
	 * Returns whether any {@link com.melnevo.core.watermark.IWatermarkIndex} found in artifact stores with this revision
	 * interpretation as resolving type should be monitored for garbage.
	 */
	public boolean supportsGarbageMonitoring() {
		// Only revisions tied to a repository connector are monitored for garbage; timestamp-based
		// revisions never are.
		return REPOSITORY.equals(this);
	}
}
