package com.melnevo.index.backup.instance;

import java.io.IOException;

/** Thrown when the import of a backup from a remote instance was canceled while waiting for or downloading it. */
public class BackupImportCanceledException extends IOException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BackupImportCanceledException() {
		super("Backup import was canceled.");
	}
}
