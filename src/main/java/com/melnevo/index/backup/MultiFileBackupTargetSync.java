/*
 * Mirrors a local directory tree into an IMultiFileBackupTarget and back, one file per remote
 * relative path. Uploading lists the remote paths first, walks the local regular files, and sends
 * only those whose relative path is not yet listed remotely. Afterwards it deletes remote files
 * that have no local counterpart. Downloading fetches each listed remote file that does not yet
 * exist locally. Both directions feed one FileTransferProgressMonitor per call, which prefixes
 * each log line with counts and sizes and gives the final summary.
 */
package com.melnevo.index.backup;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

/**
 * Transfers index data from or to an {@link IMultiFileBackupTarget}.
 */
public final class MultiFileBackupTargetSync {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Incrementally uploads files to the backup target, skipping files that are already present. */
	public static void syncToTarget(IMultiFileBackupTarget target, Path localDirectory) throws IOException {
		// A file is matched by relative path only, so a local file whose content changed but whose
		// name is already remote is skipped rather than uploaded again.
		Set<String> remotePaths = target.listFiles().stream()
				.map(BackupFileInfo::relativePath)
				.collect(Collectors.toSet());

		List<Path> localFiles = getFilesToUpload(localDirectory);

		// The totals are computed before any transfer so that every progress line can show a fixed
		// denominator, such as "[3/10]".
		long totalBytes = getTotalBytesOfFilesToUpload(localFiles);
		FileTransferProgressMonitor progress = new FileTransferProgressMonitor(localFiles.size(), totalBytes);

		Set<String> localRelativePaths = new HashSet<>();
		for (Path localFile : localFiles) {
			// The relative path is normalized before the lookup so that it can be compared with
			// the remote listing and used as the "/"-separated name that resolveChild expects.
			String relativePath = FileSystemUtils.normalizeSeparators(localDirectory.relativize(localFile));
			localRelativePaths.add(relativePath);
			if (remotePaths.contains(relativePath)) {
				skipFileUpload(localFile, relativePath, progress);
			} else {
				uploadFile(target, localFile, relativePath, progress);
			}
		}

		LOGGER.info("Upload complete: {}", progress.getSummary());
		// Pruning runs only after every file was uploaded or skipped, so an exception in the loop
		// leaves stale remote files in place. Skipped paths are in the set too, so they are kept.
		target.deleteFilesNotIn(localRelativePaths);
	}

	private static void skipFileUpload(Path localFile, String relativePath,
			FileTransferProgressMonitor progress) throws IOException {
		long localSize = Files.size(localFile);
		LOGGER.info("Skipping upload of {} ({}) {}", relativePath, ByteUnit.formatHumanReadable(localSize),
				progress.getProgress());
		progress.reportFileSkipped(localSize);
	}

	private static void uploadFile(IMultiFileBackupTarget target, Path localFile, String relativePath,
			FileTransferProgressMonitor progress) throws IOException {
		long localSize = Files.size(localFile);
		LOGGER.info("Uploading {} ({}) {}", relativePath, ByteUnit.formatHumanReadable(localSize),
				progress.getProgress());
		// Leaving the try block closes the child stream, and the file counts as transferred only
		// if copying and closing both succeed.
		try (OutputStream out = target.resolveChild(relativePath).getOutputStream()) {
			Files.copy(localFile, out);
		}
		progress.reportFileTransferred(localSize);
	}

	private static @NonNull List<Path> getFilesToUpload(Path localDirectory) throws IOException {
		List<Path> localFiles;
		try (Stream<Path> stream = Files.walk(localDirectory)) {
			// Only regular files are kept, so directories, including empty ones, are never
			// uploaded as entries.
			localFiles = stream.filter(path -> Files.isRegularFile(path)).toList();
		}
		return localFiles;
	}

	private static long getTotalBytesOfFilesToUpload(List<Path> localFiles) throws IOException {
		long totalBytes = 0L;
		for (Path localFile : localFiles) {
			totalBytes += Files.size(localFile);
		}
		return totalBytes;
	}

	/** Incrementally downloads files from the backup target, skipping files that are already present. */
	public static void syncFromTarget(IMultiFileBackupTarget target, Path localDirectory) throws IOException {
		Files.createDirectories(localDirectory);

		List<BackupFileInfo> remoteFiles = target.listFiles();
		// Download progress uses the sizes reported by the remote listing, not the number of bytes
		// actually written.
		long totalBytes = remoteFiles.stream().mapToLong(BackupFileInfo::size).sum();
		FileTransferProgressMonitor progress = new FileTransferProgressMonitor(remoteFiles.size(), totalBytes);
		for (BackupFileInfo fileInfo : remoteFiles) {
			downloadFile(target, localDirectory, fileInfo, progress);
		}

		LOGGER.info("Download complete: {}", progress.getSummary());
	}

	private static void downloadFile(IMultiFileBackupTarget target, Path localDirectory, BackupFileInfo fileInfo,
			FileTransferProgressMonitor progress) throws IOException {
		// An absolute entry name, or one that climbs out of the directory such as "../x", throws
		// here and aborts the whole download.
		Path localFile = IMultiFileBackupTarget.resolveEntryInsideDirectory(localDirectory, fileInfo.relativePath());
		Files.createDirectories(localFile.getParent());

		// Existence alone decides the skip; an outdated local file with the same name is kept and
		// not downloaded again.
		if (Files.exists(localFile)) {
			LOGGER.info("Skipping download of {} ({}) {}", fileInfo.relativePath(),
					ByteUnit.formatHumanReadable(fileInfo.size()),
					progress.getProgress());
			progress.reportFileSkipped(fileInfo.size());
			return;
		}

		LOGGER.info("Downloading {} ({}) {}", fileInfo.relativePath(),
				ByteUnit.formatHumanReadable(fileInfo.size()),
				progress.getProgress());
		// Newly created files are written in full; a failure partway removes the partial file so
		// the next sync downloads it again.
		try (SeekableByteChannel channel = target.resolveChild(fileInfo.relativePath()).getReadChannel();
				OutputStream outputStream = Files.newOutputStream(localFile)) {
			Channels.newInputStream(channel).transferTo(outputStream);
		} catch (IOException e) {
			try {
				Files.deleteIfExists(localFile);
			} catch (IOException deleteFailure) {
				e.addSuppressed(deleteFailure);
			}
			throw e;
		}
		progress.reportFileTransferred(fileInfo.size());
	}

	private MultiFileBackupTargetSync() {
		// The class only offers static methods, so even a reflective call to this constructor
		// fails.
		throw new UtilsInstantiationNotSupportedException();
	}
}
