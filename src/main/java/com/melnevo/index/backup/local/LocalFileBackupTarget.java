/*
 * Maps a backup path to a local ZIP file and serves it as a write stream, a read channel and,
 * through child targets, as a directory of entries. A write target's file name ends in ".part",
 * and completeBackup renames it to drop that suffix once writing is done. Children made by
 * resolveChild point at entries inside the directory at this path; they skip the overwrite check
 * and the rename. Sibling backups are found by listing ZIP files in the parent folder, and
 * deleting them reports the paths that could not be removed.
 */
package com.melnevo.index.backup.local;

import com.melnevo.index.backup.BackupFileInfo;
import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.IMultiFileBackupTarget;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Allows to read/write a backup from/to a local file. */
public class LocalFileBackupTarget implements IMultiFileBackupTarget {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String PART_FILE_EXTENSION = ".part";
	private static final String ZIP_PART_FILE_EXTENSION = ".zip" + PART_FILE_EXTENSION;
	/** The file the backup is written to/read from. */
	private final File file;

	/** Whether this instance refers to an entry inside a different backup (then it must not finish the backup itself) */
	private final boolean isChild;

	/**
	 * An empty path yields a fresh temporary file instead. Otherwise "a/b" becomes "a/b.zip.part"
	 * for writing and "a/b.zip" for reading.
	 */
	public LocalFileBackupTarget(String backupPath, boolean writeTarget) throws IOException {
		this.isChild = false;
		if (writeTarget) {
			if (StringUtils.isEmpty(backupPath)) {
				this.file = IBackupTarget.getTemporaryFile(ZIP_PART_FILE_EXTENSION);
			} else {
				this.file = getBackupWriteFile(backupPath);
			}
		} else if (StringUtils.isEmpty(backupPath)) {
			this.file = IBackupTarget.getTemporaryFile(".zip");
		} else {
			this.file = getBackupReadFile(backupPath);
		}
	}

	/**
	 * Creates a target referring to the given entry inside a different backup. It is not completed when the backup
	 * operation is complete.
	 */
	private LocalFileBackupTarget(File file) {
		this.file = file;
		this.isChild = true;
	}

	private static File getBackupReadFile(String backupPath) {
		// The check ignores case, so "x.ZIP" stays as it is while "x" becomes "x.zip".
		if (!backupPath.toLowerCase().endsWith(".zip")) {
			backupPath += ".zip";
		}
		return new File(backupPath);
	}

	private static File getBackupWriteFile(String backupPath) {
		// "x.zip" becomes "x.zip.part", "x.ZIP.PART" is kept, and "x" becomes "x.zip.part".
		// Because the suffix is appended, an uppercase ".ZIP" gets a lowercase ".part".
		if (backupPath.toLowerCase().endsWith(".zip")) {
			backupPath += PART_FILE_EXTENSION;
		} else if (!backupPath.toLowerCase().endsWith(ZIP_PART_FILE_EXTENSION)) {
			backupPath += ZIP_PART_FILE_EXTENSION;
		}
		return new File(backupPath);
	}

	@Override
	public String validate() {
		// Returns null when the path is usable, and otherwise a message naming the absolute path.
		if (!FileSystemUtils.isValidPath(file.getAbsolutePath())) {
			return "Storage location for backup ZIP is not a valid path: " + file.getAbsolutePath() + "!";
		}
		if (!FileSystemUtils.isPathWriteable(file.toPath())) {
			return "Storage location for backup ZIP is not writable: " + file.getAbsolutePath() + "!";
		}
		return null;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// A top-level target never overwrites an existing file, but a child entry may be
		// rewritten.
		if (!isChild && file.exists()) {
			throw new IOException("A backup with the given path already exists.");
		}
		// Missing parent directories are created first so that opening the stream does not fail on
		// a new folder.
		FileSystemUtils.ensureParentDirectoryExists(file);
		return new BufferedOutputStream(new FileOutputStream(file));
	}

	@Override
	public void deleteBackupFile() throws IOException {
		FileSystemUtils.deleteFile(file);
	}

	@Override
	public SeekableByteChannel getReadChannel() throws IOException {
		return Files.newByteChannel(file.toPath(), StandardOpenOption.READ);
	}

	@Override
	public Optional<File> getLocalFile() {
		return Optional.of(file);
	}

	private File[] getBackupFiles() throws IOException {
		File backupFolder = file.getAbsoluteFile().getParentFile();
		// The parent is null only when the absolute path is a filesystem root.
		if (backupFolder == null) {
			throw new IOException("Failed to determine the parent folder of " + file + "!");
		}

		File[] zipsInFolder = backupFolder.listFiles(new FileExtensionFilter("zip"));
		// listFiles returns null if the folder is not a directory or cannot be read, and that is
		// treated as having no backups.
		if (zipsInFolder == null) {
			return new File[0];
		}
		return zipsInFolder;
	}

	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) throws IOException {
		File[] zipsInFolder = getBackupFiles();
		List<BackupInfo> backupInfos = new ArrayList<>();
		for (File zipFile : zipsInFolder) {
			// The absolute path serves as the identifier, so deleteBackupsInSameLocation can turn
			// it straight back into a file.
			BackupInfo backupInfo = new BackupInfo(zipFile.getAbsolutePath(), zipFile.lastModified());
			if (backupLocationInfo.isBackupsOfCurrentMelnevoInstance(backupInfo)) {
				backupInfos.add(backupInfo);
			}
		}
		return backupInfos;
	}

	@Override
	public List<String> deleteBackupsInSameLocation(List<BackupInfo> backupInfos) {
		// Mapping to a set removes duplicate identifiers, so each file is deleted once. Failures
		// are logged and collected rather than thrown, so an empty result means every file was
		// deleted.
		Set<String> filesToDelete = CollectionUtils.mapToSet(backupInfos, BackupInfo::getBackupIdentifier);
		List<String> undeletedBackups = new ArrayList<>();
		for (String file : filesToDelete) {
			try {
				FileSystemUtils.deleteFile(new File(file));
			} catch (IOException e) {
				LOGGER.warn("Unable to delete backup Zip file: " + file, e);
				undeletedBackups.add(file);
			}
		}
		return undeletedBackups;
	}

	@Override
	public void completeBackup() throws IOException {
		if (isChild) {
			// The backup this target was created from finishes the backup itself
			return;
		}

		String oldFilename = file.getAbsolutePath();
		// For example, "/b/x.zip.part" is renamed to "/b/x.zip".
		String newFilename = StringUtils.stripSuffix(oldFilename, PART_FILE_EXTENSION);
		FileSystemUtils.renameFileTo(file, new File(newFilename));
	}

	@Override
	public IBackupTarget resolveChild(String relativePath) throws IOException {
		// The path of this target is treated as a directory, and the child target is created with
		// isChild set.
		return new LocalFileBackupTarget(
				IMultiFileBackupTarget.resolveEntryInsideDirectory(file.toPath(), relativePath).toFile());
	}

	@Override
	public List<BackupFileInfo> listFiles() throws IOException {
		Path basePath = file.toPath();
		// A plain ZIP file or a missing path has no entries, so the result is empty rather than an
		// error.
		if (!Files.isDirectory(basePath)) {
			return List.of();
		}
		try (Stream<Path> stream = Files.walk(basePath)) {
			return stream.filter(Files::isRegularFile)
					.map(path -> {
						try {
							// Paths are made relative to the base and their separators normalized,
							// the same form deleteFilesNotIn compares against.
							String relativePath = FileSystemUtils.normalizeSeparators(basePath.relativize(path));
							return new BackupFileInfo(relativePath, Files.size(path));
						} catch (IOException e) {
							// The lambda cannot throw a checked exception, so it wraps it here and
							// the outer catch unwraps it again.
							throw new UncheckedIOException(e);
						}
					})
					.toList();
		} catch (UncheckedIOException e) {
			throw e.getCause();
		}
	}

	@Override
	public boolean hasAnyFile() throws IOException {
		Path basePath = file.toPath();
		if (!Files.isDirectory(basePath)) {
			return false;
		}
		try (Stream<Path> stream = Files.walk(basePath)) {
			return stream.anyMatch(Files::isRegularFile);
		} catch (UncheckedIOException e) {
			// Files.walk reports I/O errors during traversal as UncheckedIOException, which is
			// turned back into the declared IOException.
			throw e.getCause();
		}
	}

	@Override
	public void deleteFilesNotIn(Set<String> relativePathsToKeep) throws IOException {
		Path basePath = file.toPath();
		if (!Files.isDirectory(basePath)) {
			return;
		}
		try (Stream<Path> stream = Files.walk(basePath)) {
			// Only regular files are deleted, and empty directories remain. A keep set built from
			// listFiles paths matches because both use the same normalized relative form.
			List<Path> filesToDelete = stream.filter(Files::isRegularFile)
					.filter(filePath -> !relativePathsToKeep.contains(
							FileSystemUtils.normalizeSeparators(basePath.relativize(filePath))))
					.toList();
			for (Path path : filesToDelete) {
				LOGGER.info("Deleting orphaned local backup file: {}", path);
				Files.delete(path);
			}
		}
	}
}
