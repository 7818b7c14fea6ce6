package com.melnevo.index.backup;

import com.melnevo.core.config.InstanceConfiguration;

import java.io.File;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.solmerio.lib.commons.system.SystemUtils;

/**
 * The location of automatic backups: the configured storage location with its placeholders resolved for this
 * instance. The timestamp placeholder separates a prefix and a suffix that all backups of this instance in the same
 * location share, which allows to find the older backups for the cleanup.
 */
public class BackupLocationInfo {

	/** The format of the timestamps in backup names. */
	public static final DateTimeFormatter BACKUP_DATE_TIME_FORMATTER = DateTimeFormatter
			.ofPattern("yyyy-MM-dd_HH-mm-ss");

	/** Placeholder for the current date and time. */
	public static final String TIMESTAMP_PLACEHOLDER = "%t";

	/** The resolved location with the timestamp of this backup. */
	private final String outputUri;

	/** The resolved part of the location before the timestamp. */
	private final String backupIdentifierPrefix;

	/** The resolved part of the location after the timestamp (empty if there is no timestamp). */
	private final String backupIdentifierSuffix;

	/**
	 * Constructor.
	 *
	 * @param storageLocation the configured location, which may contain the placeholders '%t' (date/time), '%h'
	 *                        (host name), '%p' (HTTPS or HTTP port), '%i' (instance name) and '%u' (URL prefix).
	 */
	public BackupLocationInfo(InstanceConfiguration instanceConfiguration, String storageLocation,
			ZonedDateTime now) {
		String resolved = resolveInstancePlaceholders(storageLocation, instanceConfiguration);
		int timestampIndex = resolved.indexOf(TIMESTAMP_PLACEHOLDER);
		if (timestampIndex < 0) {
			backupIdentifierPrefix = resolved;
			backupIdentifierSuffix = "";
		} else {
			backupIdentifierPrefix = resolved.substring(0, timestampIndex);
			backupIdentifierSuffix = resolved.substring(timestampIndex + TIMESTAMP_PLACEHOLDER.length());
		}
		outputUri = resolved.replace(TIMESTAMP_PLACEHOLDER, now.format(BACKUP_DATE_TIME_FORMATTER));
	}

	/** Replaces all placeholders except the timestamp with the values of this instance. */
	public static String resolveInstancePlaceholders(String storageLocation,
			InstanceConfiguration instanceConfiguration) {
		int port = instanceConfiguration.getHttpsPort() > 0 ? instanceConfiguration.getHttpsPort()
				: instanceConfiguration.getHttpPort();
		return storageLocation.replace("%h", SystemUtils.getHostName()).replace("%p", String.valueOf(port))
				.replace("%i", String.valueOf(instanceConfiguration.getInstanceName()))
				.replace("%u", String.valueOf(instanceConfiguration.getUrlPrefix()));
	}

	/** Returns the location to write the current backup to. */
	public String getOutputUri() {
		return outputUri;
	}

	/** Returns the part of the location that all backups in the same location start with. */
	public String getBackupIdentifierPrefix() {
		return backupIdentifierPrefix;
	}

	/** Returns whether the backup ends like the backups written by this instance to this location. */
	public boolean hasSameSuffixAsCurrentMelnevoInstance(BackupInfo backupInfo) {
		return backupInfo.getBackupIdentifier().endsWith(backupIdentifierSuffix);
	}

	/**
	 * Returns whether the given backup was written by this instance to this location, i.e. it has the prefix (as given
	 * or as absolute file path) and suffix of this location.
	 */
	public boolean isBackupsOfCurrentMelnevoInstance(BackupInfo backupInfo) {
		String identifier = backupInfo.getBackupIdentifier();
		if (!hasSameSuffixAsCurrentMelnevoInstance(backupInfo)) {
			return false;
		}
		return hasPrefix(identifier, backupIdentifierPrefix)
				|| hasPrefix(identifier, new File(backupIdentifierPrefix).getAbsolutePath());
	}

	/** Whether the identifier consists of the prefix, some timestamp and the suffix. */
	private boolean hasPrefix(String identifier, String prefix) {
		return identifier.startsWith(prefix)
				&& identifier.length() > prefix.length() + backupIdentifierSuffix.length();
	}

	@Override
	public String toString() {
		return outputUri;
	}
}
