package com.melnevo.index.repository.artifact_store.s3;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.index.repository.artifact_store.ArtifactStoreContentUpdaterBase;

/**
 * Updates the contents of all new commits, fetches the contents for the head commit and inserts them into the project index.
 */
public class S3ContentUpdater extends ArtifactStoreContentUpdaterBase<S3RepositoryConnector> {

	/**
	 * The report mapping support passed here is inherited from the base class, which must have
	 * initialized it before this initializer runs.
	 */
	@StepParameterObject
	private final S3RepositoryConnector connector = new S3RepositoryConnector(reportMappingSupport,
			() -> getTriggerId());

	@Override
	protected S3RepositoryConnector getConnector() {
		return connector;
	}
}
