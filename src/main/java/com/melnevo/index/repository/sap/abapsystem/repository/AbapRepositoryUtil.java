package com.melnevo.index.repository.sap.abapsystem.repository;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.RepositoryCloneOption;
import com.melnevo.index.repository.sap.abapsystem.importer.EUpdateMode;

/**
 * Locations and file names of the local repositories into which the exports of SAP systems are imported. Each SAP
 * connection has a directory below the clone directory, holding the Git repository, the exports to import and the
 * archive of imported exports.
 */
public final class AbapRepositoryUtil {

	/** The directory below the clone directory that holds the directories of all SAP connections. */
	private static final String SAP_REPOSITORIES_DIRECTORY = "sap.abap.system";

	/** The file in the directory of a connection that holds the id of its export history. */
	private static final String EXPORT_HISTORY_ID_FILE = "export-history-id";

	/** Format of the time in the names of export files, e.g. "20240105-120000123". */
	private static final DateTimeFormatter ZIP_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS");

	private AbapRepositoryUtil() {
		throw new AssertionError();
	}

	/** Returns the location of the given sub path (e.g. "git" or "archive") of the connection's directory. */
	public static CanonicalFile buildRepositoryLocation(String sapConnectionId, String subPath,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		File directory = RepositoryCloneOption.getRepositoryCloneDirectory(serverOptionIndex)
				.resolve(SAP_REPOSITORIES_DIRECTORY).resolve(sapConnectionId).toFile();
		try {
			return new CanonicalFile(directory, subPath);
		} catch (IOException e) {
			throw new StorageException("Cannot resolve the repository location of SAP connection " + sapConnectionId,
					e);
		}
	}

	/**
	 * Returns the id of the export history of the repository in the given directory, creating and storing a new one
	 * if the directory has none yet. The id changes when the repository directory is recreated, so names of exports
	 * from different histories never collide.
	 */
	public static String getOrCreateConnectorIdentifier(CanonicalFile repositoryDirectory, String sapConnectionId)
			throws StorageException {
		File idFile = new File(repositoryDirectory, EXPORT_HISTORY_ID_FILE);
		try {
			if (idFile.isFile()) {
				return Files.readString(idFile.toPath(), StandardCharsets.UTF_8).strip();
			}
			String id = sapConnectionId + "-" + UUID.randomUUID();
			Files.createDirectories(repositoryDirectory.toPath());
			Files.writeString(idFile.toPath(), id, StandardCharsets.UTF_8);
			return id;
		} catch (IOException e) {
			throw new StorageException("Cannot read or create the export history id in " + repositoryDirectory, e);
		}
	}

	/** Returns the name of an export file, e.g. "id_20240105-120000123_full.zip". */
	public static String createZipFileName(EUpdateMode updateMode, String exportHistoryId, LocalDateTime time) {
		return exportHistoryId + "_" + ZIP_TIME_FORMAT.format(time) + "_" + updateMode.getZipFileNameSuffix() + ".zip";
	}
}
