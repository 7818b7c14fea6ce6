package com.melnevo.index.backup;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.jspecify.annotations.Nullable;

/**
 * Abstraction for the end point of the backup creation and upload.
 */
public interface IBackupTarget {

	/** The file extension used for useful generated backup files. */
	String ZIP_FILE_EXTENSION = ".zip";

	/** Makes sure that the backup target configuration is correct. Returns an error message, or null for success. */
	@Nullable
	String validate();

	/** Returns an output stream that is appropriate for uploading a backup. */
	OutputStream getOutputStream() throws IOException;

	/**
	 * Returns the backup as {@link SeekableByteChannel} intended to be streamed from. The channel should be for read
	 * mode.
	 */
	SeekableByteChannel getReadChannel() throws IOException;

	/** Deletes the backup. */
	void deleteBackupFile() throws IOException;

	/**
	 * If available, returns a {@link File} pointing to the same data as the other methods in this interface return
	 * their respective streams.
	 * <p>
	 * Specifically, if this method returns a {@link File}, then invoking e.g. {@link #getReadChannel()} on the same
	 * object should return a channel reading from the same file.
	 */
	Optional<File> getLocalFile();

	/** Returns information about the backups in the same location */
	List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) throws IOException;

	/** Bulk-delete backups from the same location (returns error messages) */
	List<String> deleteBackupsInSameLocation(List<BackupInfo> backupsToDelete) throws IOException;

	/**
	 * Returns a temporary file to spool the output stream for upload.
	 * 
	 * @param suffix appended to the file, e.g. a file extension
	 */
	static File getTemporaryFile(String suffix) throws IOException {
		// Each call creates a new, empty file with a unique name in the shared temporary
		// directory; deleting it is up to the caller.
		return File.createTempFile("tempBackup", suffix, FileSystemUtils.getTmpDir());
	}

	/**
	 * Commits the backup transfer in case it was performed in multiple transactions (e.g. with separate index files
	 * and bundles), or if some indirection was used for backup transfer (e.g. temporary folder to then zip and upload
	 * to an asset store).
	 * 
	 */
	default void completeBackup() throws IOException {
		// defaults to no-op
	}

}
