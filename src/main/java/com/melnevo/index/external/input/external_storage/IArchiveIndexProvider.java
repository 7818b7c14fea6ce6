package com.melnevo.index.external.input.external_storage;

import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryIndex;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides the archive and repository indexes for an external storage configuration.
 */
@FunctionalInterface
interface IArchiveIndexProvider {

	/**
	 * Returns the corresponding archive/repository index pair for the given external storage configuration.
	 */
	ArchiveIndexes getArchiveIndexes(IExternalStorageConfiguration externalStorage) throws StorageException;

	/**
	 * Pair of archive index and repository index.
	 */
	record ArchiveIndexes(ArchiveIndexBase archiveIndex,
						  ArtifactStoreRepositoryIndex repositoryIndex) {
	}
}
