package com.melnevo.index.backup;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Base class for backup targets that can only be streamed (e.g. from a remote server). On the first read, the backup
 * is copied to a temporary local file, from which all reads are served.
 */
public abstract class ReadCachedBackupTargetBase implements IBackupTarget {

	/** The local copy of the backup, or null before the first read. */
	private @Nullable File cachedFile;

	/** Writes the content of the backup to the given (existing, empty) temporary file. */
	protected abstract void writeToTemporaryFile(File temporaryFile) throws IOException;

	/** Returns the local copy of the backup, creating it on first use. */
	private synchronized File getCachedFile() throws IOException {
		if (cachedFile == null) {
			File temporaryFile = IBackupTarget.getTemporaryFile(ZIP_FILE_EXTENSION);
			temporaryFile.deleteOnExit();
			try {
				writeToTemporaryFile(temporaryFile);
			} catch (IOException | RuntimeException e) {
				Files.deleteIfExists(temporaryFile.toPath());
				throw e;
			}
			cachedFile = temporaryFile;
		}
		return cachedFile;
	}

	@Override
	public SeekableByteChannel getReadChannel() throws IOException {
		return Files.newByteChannel(getCachedFile().toPath(), StandardOpenOption.READ);
	}

	/** Returns the local copy of the backup once it was read. */
	@Override
	public synchronized Optional<File> getLocalFile() {
		return Optional.ofNullable(cachedFile);
	}
}
