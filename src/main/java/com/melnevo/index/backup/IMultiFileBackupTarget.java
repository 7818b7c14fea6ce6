package com.melnevo.index.backup;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

/**
 * Optional extension of {@link IBackupTarget} in case the backup target is capable of storing multiple files and not
 * just exactly one archive. This is used by Melnevo to allow incremental uploads of backups.
 */
public interface IMultiFileBackupTarget extends IBackupTarget {

	/**
	 * Resolves a child file relative to this object.
	 *
	 * @param relativePath the relative path, where the path separator is "/" regardless of the file system
	 */
	IBackupTarget resolveChild(String relativePath) throws IOException;

	/**
	 * Lists all files in this target.
	 */
	List<BackupFileInfo> listFiles() throws IOException;

	/**
	 * Returns whether this backup target contains any files at all. An implementation could also just check for the
	 * presence of a single index file.
	 */
	boolean hasAnyFile() throws IOException;

	/**
	 * Deletes all files not included in the given set of paths.
	 *
	 * @param relativePathsToNotDelete the relative paths to ignore
	 */
	void deleteFilesNotIn(Set<String> relativePathsToNotDelete) throws IOException;

	/**
	 * Downloads the entire backup into the given directory.
	 */
	default void syncFromTarget(Path localDirectory) throws IOException {
		// Delegates so that every implementation shares the same skip-existing download logic.
		MultiFileBackupTargetSync.syncFromTarget(this, localDirectory);
	}

	/**
	 * Uploads a local backup, incrementally uploading only new or changed files.
	 */
	default void syncToTarget(Path localDirectory) throws IOException {
		// Delegates to the shared sync, which also deletes remote files that are absent locally.
		MultiFileBackupTargetSync.syncToTarget(this, localDirectory);
	}

	/**
	 * Resolves an entry name ensuring nothing outside the given directory can be accessed.
	 */
	static Path resolveEntryInsideDirectory(Path baseDirectory, String entryName) throws IOException {
		// Normalizing the base first lets the startsWith check compare against a canonical prefix,
		// without "." or ".." segments.
		Path normalizedBaseDirectory = baseDirectory.toAbsolutePath().normalize();
		Path entryPath = Path.of(entryName);
		Path resolvedPath = normalizedBaseDirectory.resolve(entryPath).normalize();

		// Rejects absolute names, names escaping the base through "..", e.g. "../x", and names
		// resolving to the base itself such as "" or ".", so the result is always a path strictly
		// inside the base.
		if (entryPath.isAbsolute() || !resolvedPath.startsWith(normalizedBaseDirectory)
				|| resolvedPath.equals(normalizedBaseDirectory)) {
			throw new IOException("Backup entry name '" + entryName + "' does not denote a file inside "
					+ normalizedBaseDirectory + "!");
		}

		return resolvedPath;
	}

}
