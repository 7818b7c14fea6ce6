/*
 * Supplies the artifact store change synchronizer base with a file-system connector built from
 * this step's report mapping support and trigger id.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeSynchronizerBase;

/**
 * Synchronizes EXTERNAL_STORAGE source code changes, stored on the local file system, with TS
 */
public class FileSystemExternalStorageChangeSynchronizer extends ArtifactStoreChangeSynchronizerBase {

	@StepParameterObject
	private final ReportMappingSupport reportMappingSupport = new ReportMappingSupport();

	/**
	 * Relies on reportMappingSupport being initialized first, which its earlier declaration
	 * guarantees.
	 */
	@StepParameterObject
	private final FileSystemExternalStorageConnector connector = new FileSystemExternalStorageConnector(reportMappingSupport, this::getTriggerId);

	@Override
	protected FileSystemExternalStorageConnector getConnector() {
		return connector;
	}
}
