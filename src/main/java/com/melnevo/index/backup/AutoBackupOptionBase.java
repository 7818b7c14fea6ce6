package com.melnevo.index.backup;

import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.option.IOption;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Base class of the options that schedule automatic backups to a storage location, which may contain placeholders
 * (see {@link BackupLocationInfo}).
 */
public abstract class AutoBackupOptionBase implements IOption {

	private static final long serialVersionUID = 1L;

	/** The extension that backup locations must have. */
	private static final String ZIP_EXTENSION = ".zip";

	/** Returns the prefix of the backup file names in the default storage location. */
	protected abstract String determineDefaultFilenamePrefix();

	/** Returns the configured storage location. */
	protected abstract String getStorageLocation();

	/** Returns the default storage location: a time-stamped ZIP in the "backups" folder. */
	protected String getStorageLocationDefaultValue() {
		return "backups/" + determineDefaultFilenamePrefix() + "-" + BackupLocationInfo.TIMESTAMP_PLACEHOLDER
				+ ZIP_EXTENSION;
	}

	/** Returns an error message if the storage location is not the path of a ZIP file, else null. */
	protected static @Nullable String validateStorageLocationIsZipPath(String storageLocation) {
		if (StringUtils.isEmpty(storageLocation)) {
			return "The backup location must be set.";
		}
		if (!storageLocation.trim().toLowerCase().endsWith(ZIP_EXTENSION)) {
			return "The backup location must be the path of a ZIP file (ending with '" + ZIP_EXTENSION + "').";
		}
		return null;
	}

	/**
	 * Returns an error message if the storage location does not contain the timestamp placeholder, else null. Without
	 * it, every backup would overwrite the former one and old backups could not be told apart for the cleanup.
	 */
	protected static @Nullable String validateStorageLocationContainsPlaceholders(String storageLocation,
			GlobalStorageSystem globalStorageSystem, InstanceConfiguration instanceConfiguration) {
		if (!storageLocation.contains(BackupLocationInfo.TIMESTAMP_PLACEHOLDER)) {
			return "The backup location must contain the placeholder '" + BackupLocationInfo.TIMESTAMP_PLACEHOLDER
					+ "' if old backups are cleaned up.";
		}
		return null;
	}
}
