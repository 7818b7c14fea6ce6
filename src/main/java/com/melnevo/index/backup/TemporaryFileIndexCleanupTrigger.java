package com.melnevo.index.backup;

import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;

import java.time.Duration;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/** Deletes the files of the {@link TemporaryFileIndex} that are older than {@link #MAXIMUM_FILE_AGE}. */
public class TemporaryFileIndexCleanupTrigger extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The age from which on temporary files are deleted. */
	public static final Duration MAXIMUM_FILE_AGE = Duration.ofDays(1);

	@Override
	public void execute() throws StorageException {
		List<String> deletedFiles = indexLayer.openGlobalIndex(TemporaryFileIndex.class)
				.deleteFilesCreatedBefore(System.currentTimeMillis() - MAXIMUM_FILE_AGE.toMillis());
		if (!deletedFiles.isEmpty()) {
			LOGGER.info("Deleted {} outdated temporary files: {}", deletedFiles.size(), deletedFiles);
		}
	}
}
