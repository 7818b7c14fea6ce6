/*
 * Backup target that reads, writes and deletes one named file in a TemporaryFileIndex. The name
 * comes from the URI path without its leading slash, and buildURI builds that same form.
 * StorageExceptions from the file index are rethrown as IOException. The target cannot list or
 * delete other backups in its location.
 */
package com.melnevo.index.backup.tempfile;

import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.TemporaryFileIndex;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SeekableByteChannel;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Backup target for the {@code index://} scheme that backs up to a {@link TemporaryFileIndex}. */
public class TemporaryFileIndexBackupTarget implements IBackupTarget {

	/** The scheme supported by this backup target. */
	public static final String SCHEME = "index";

	private final String name;
	private final TemporaryFileIndex fileIndex;

	/**
	 * Creates a new {@link TemporaryFileIndexBackupTarget} for a given {@link TemporaryFileIndex} and URI.
	 */
	public TemporaryFileIndexBackupTarget(URI uri, TemporaryFileIndex fileIndex) {
		this.name = StringUtils.stripPrefix(uri.getPath(), "/");
		this.fileIndex = fileIndex;
	}

	public String getName() {
		return name;
	}

	@Override
	public String validate() {
		return null;
	}

	@Override
	public OutputStream getOutputStream() {
		return fileIndex.writeFile(name);
	}

	@Override
	public SeekableByteChannel getReadChannel() throws IOException {
		try {
			return fileIndex.openReadChannel(name);
		} catch (StorageException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void deleteBackupFile() throws IOException {
		try {
			fileIndex.deleteFile(name);
		} catch (StorageException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Optional<File> getLocalFile() {
		// The backup exists only inside the file index, so no local file is ever returned.
		return Optional.empty();
	}

	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		// The key-value cleanup in StorageSnapshotBackupUtils.deleteSnapshotBackups calls this
		// when backupsToKeep is positive, so with this target that call throws.
		throw new UnsupportedOperationException(
				"The backup target " + TemporaryFileIndexBackupTarget.class.getName() + " doesn't support retrieving "
						+ "the backups in the same location as the backup target.");
	}

	@Override
	public List<String> deleteBackupsInSameLocation(List<BackupInfo> backupInfos) {
		throw new UnsupportedOperationException(
				"The backup target " + TemporaryFileIndexBackupTarget.class.getName() + " doesn't support deleting "
						+ "backups in the same location as the backup target.");
	}

	/**
	 * Builds an {@code index://} URI with the given name.
	 */
	public static URI buildURI(String name) {
		try {
			// This constructor takes scheme, host, path and fragment; the host and fragment are
			// null and the path is made absolute by the leading slash.
			return new URI(SCHEME, null, "/" + name, null);
		} catch (URISyntaxException e) {
			// The checked URISyntaxException is rethrown as an AssertionError, so callers need no
			// throws clause.
			throw new AssertionError(e);
		}
	}
}
