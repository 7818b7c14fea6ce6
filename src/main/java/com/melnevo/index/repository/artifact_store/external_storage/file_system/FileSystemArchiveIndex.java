/*
 * Declares a compressed, non-rolling-back project index holding String values whose real name is
 * built per connection. The annotation carries only a fixed placeholder name, createIndexName
 * combines a connection identifier with that placeholder, and open uses the result to open this
 * index class through the project storage system.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

@Index(name = FileSystemArchiveIndex.PLACEHOLDER, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK }, valueClasses = { String.class })
public class FileSystemArchiveIndex extends ArchiveIndexBase {

	// Fixed name used in the annotation; each concrete index name is derived from it together with
	// a connection identifier.
	public static final String PLACEHOLDER = "file-system-archive-content-placeholder";

	public FileSystemArchiveIndex(IStore store) {
		super(store);
	}

	/** Returns the name of the index using the given name pattern **/
	public static String createIndexName(String connectionIdentifier) {
		return IProjectIndexWithDynamicName.createIndexName(connectionIdentifier,
				PLACEHOLDER);
	}

	public static FileSystemArchiveIndex open(ProjectStorageSystem projectStorageSystem, String connectorIdentifier)
			throws StorageException {
		// The index name comes from createIndexName, and the third argument is passed as null.
		return projectStorageSystem.openProjectIndex(FileSystemArchiveIndex.class,
				createIndexName(connectorIdentifier), null);
	}

	@Override
	protected int getMaximumRetryCount() {
		// Reports a maximum retry count of zero to the base class.
		return 0;
	}
}
