package com.melnevo.index.backup;

import java.util.Comparator;
import java.util.Objects;

/** Describes an existing backup in a backup location: its identifier (path, key or URL) and modification time. */
public class BackupInfo implements Comparable<BackupInfo> {

	/** Orders backups by modification time, then by identifier. */
	private static final Comparator<BackupInfo> ORDER = Comparator.comparingLong(BackupInfo::getLastModifiedTimestamp)
			.thenComparing(BackupInfo::getBackupIdentifier);

	private final String backupIdentifier;

	private final long lastModifiedTimestamp;

	/** Constructor. */
	public BackupInfo(String backupIdentifier, long lastModifiedTimestamp) {
		this.backupIdentifier = backupIdentifier;
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	/** Returns the identifier of the backup within its location (e.g. the file path or object key). */
	public String getBackupIdentifier() {
		return backupIdentifier;
	}

	/** Returns the time of the last modification of the backup (ms since 1970). */
	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	/** Older backups come first. */
	@Override
	public int compareTo(BackupInfo other) {
		return ORDER.compare(this, other);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BackupInfo info && backupIdentifier.equals(info.backupIdentifier)
				&& lastModifiedTimestamp == info.lastModifiedTimestamp;
	}

	@Override
	public int hashCode() {
		return Objects.hash(backupIdentifier, lastModifiedTimestamp);
	}

	@Override
	public String toString() {
		return backupIdentifier + " (" + lastModifiedTimestamp + ")";
	}
}
