/*
 * Reads a backup from an HTTP URL by copying the URL's stream into the temporary file that the
 * read-cached base class asks for. Writing throws an exception, deleting does nothing, and sibling
 * backups are neither listed nor removed.
 */
package com.melnevo.index.backup.http;

import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.ReadCachedBackupTargetBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Allows to read a backup behind an HTTP URL. This allows to restore a backup from any server that provides a
 * downloadable ZIP.
 */
public class HttpBackupTarget extends ReadCachedBackupTargetBase {

	private final URI uri;

	public HttpBackupTarget(URI uri) {
		this.uri = uri;
	}

	@Override
	public String validate() {
		try {
			// A malformed or non-absolute URI throws here, and its message becomes the validation
			// error. Null means the URI is valid.
			uri.toURL();
			return null;
		} catch (IOException | IllegalArgumentException e) {
			return e.getMessage();
		}
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new UnsupportedOperationException("It is not possible to write to a HTTP URL.");
	}

	@Override
	protected void writeToTemporaryFile(File temporaryFile) throws IOException {
		// Both streams are closed even if the copy fails, so the temporary file is never left
		// open.
		try (InputStream inputStream = uri.toURL().openStream();
				FileOutputStream outputStream = new FileOutputStream(temporaryFile)) {
			FileSystemUtils.copy(inputStream, outputStream);
		}
	}

	@Override
	public void deleteBackupFile() {
		// Nothing to do here
	}

	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		// Other backups at the same URL cannot be listed, so none are reported.
		return Collections.emptyList();
	}

	@Override
	public List<String> deleteBackupsInSameLocation(List<BackupInfo> backupInfos) {
		// Every given identifier is returned, which reports all of them as not deleted, since
		// nothing can be removed over HTTP.
		return CollectionUtils.map(backupInfos, BackupInfo::getBackupIdentifier);
	}

}
