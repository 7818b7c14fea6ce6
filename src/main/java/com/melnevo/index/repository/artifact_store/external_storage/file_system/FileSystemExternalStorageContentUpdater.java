/*
 * Gives the content-updater step a connector created at field initialisation. The trigger id is
 * passed as the method reference this::getTriggerId, so it is only read when the connector calls
 * the supplier.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.index.repository.artifact_store.ArtifactStoreContentUpdaterBase;

public class FileSystemExternalStorageContentUpdater extends ArtifactStoreContentUpdaterBase<FileSystemExternalStorageConnector> {
	@StepParameterObject
	private final FileSystemExternalStorageConnector connector = new FileSystemExternalStorageConnector(reportMappingSupport,
			this::getTriggerId);

	@Override
	protected FileSystemExternalStorageConnector getConnector() {
		return connector;
	}
}
