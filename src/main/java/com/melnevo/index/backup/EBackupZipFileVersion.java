package com.melnevo.index.backup;

import java.util.List;

/**
 * The versions of the backup ZIP format, oldest first. The version of a backup is stored in its entry
 * {@link BackupUtils#BACKUP_VERSION_ENTRY}; backups without it have the first version. Reading a backup applies the
 * entry path migrations of all newer versions (see {@link MigratedZipInputStream}, {@link MigratedZipFile}).
 */
public enum EBackupZipFileVersion {

	/** The first version. */
	FILE_VERSION_V1,

	/** Stores are contained with their storage system version. */
	FILE_VERSION_V2,

	/** The JSON entries are written as UTF-8 (before, in the default charset of the writing JVM). */
	FILE_VERSION_V3,

	/** The finding descriptions of external tools contain their enablement. */
	FILE_VERSION_V4;

	/** The version written by this Melnevo. */
	public static final EBackupZipFileVersion CURRENT_VERSION = values()[values().length - 1];

	/**
	 * Returns the path an entry written in the previous version has in this version. The entry paths did not change
	 * between the versions so far, so paths stay as they are.
	 */
	public String migrate(String path) {
		return path;
	}

	/** Returns the versions after the given one, whose migrations apply to backups of the given version. */
	public static List<EBackupZipFileVersion> getVersionsAfter(EBackupZipFileVersion version) {
		return List.of(values()).subList(version.ordinal() + 1, values().length);
	}
}
