package com.melnevo.index.external.input.external_storage;

import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;

import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Encapsulates access to an archive index. Implemented by {@link NoOpArchiveIndexAccess} and
 * {@link ArchiveIndexAccess}.
 */
sealed interface IArchiveIndexAccess permits ArchiveIndexAccess, NoOpArchiveIndexAccess {

	/**
	 * Creates an archive index access from the {@link IArchiveIndexProvider}. If the archive indexes cannot be opened,
	 * the error is logged at debug level and a no-op archive index access is returned.
	 */
	static IArchiveIndexAccess create(IExternalStorageConfiguration externalStorage,
			IArchiveIndexProvider archiveIndexProvider, Logger logger) {
		// Opening the indexes may fail, for example when the storage has none yet; callers then
		// get an access that knows no archives instead of an exception.
		try {
			IArchiveIndexProvider.ArchiveIndexes archiveIndexes = archiveIndexProvider.getArchiveIndexes(externalStorage);
			return new ArchiveIndexAccess(archiveIndexes.archiveIndex(), archiveIndexes.repositoryIndex());
		} catch (StorageException e) {
			// Logged only at debug level because falling back to the no-op access is treated as an
			// expected case.
			logger.debug(e);
			return new NoOpArchiveIndexAccess();
		}
	}

	/**
	 * Registers an uploaded archive.
	 */
	void registerUploadedArchive(String uploadedPath) throws StorageException;

	/**
	 * Returns all archives for the given session target.
	 */
	List<String> getKnownArchivesForSessionTarget(ExternalAnalysisSessionInfo session) throws StorageException;

	/**
	 * Removes the listed archives for the given revisions.
	 */
	void removeArchives(Collection<String> revisions, Collection<String> archivesToRemove) throws StorageException;

}
