package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.ScheduleOption;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Settings that are required to setup an automatic backup of the whole server
 * instance.
 */
@ExportToTypeScript
@Option(id = AutoBackupOption.OPTION_ID, name = AutoBackupOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.BACKUP)
@IndexValueClass(containedInBackup = true)
public class AutoBackupOption extends AutoBackupOptionBase {

	private static final long serialVersionUID = 1L;

	/** Option ID used in Melnevo meta data. */
	public static final String OPTION_ID = "schedule.backup";

	/** Option name shown in Melnevo UI. */
	public static final String OPTION_NAME = "Automatic Backup";

	/** Path or adress to store the backup to. */
	@JsonProperty
	@OptionFieldDescription(name = "Backup File Path", description =
			"Full path or URL to store the backup ZIP into. "
					+ "'%t' is replaced by the current date/time stamp. "
					+ "'%h' is replaced by the name of the host machine. "
					+ "'%p' is replaced by the configured HTTPS or HTTP port. "
					+ "'%i' is replaced by the instance name defined in the server configuration (melnevo.properties). "
					+ "'%u' is replaced by the configured URL prefix.")
	public String storageLocation = getStorageLocationDefaultValue();

	/**
	 * String defining schedule. The default is to run daily.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Backup schedule")
	@ScheduleOption(triggerClass = AutoBackupTrigger.class)
	public String updateSchedule = "@daily";

	/** Days to keep all backups for in the past. 0 disables this setting. */
	@JsonProperty
	@OptionFieldDescription(name = "Preserve all backups for the given number of days in the past. Set to 0 to disable.")
	public int daysToKeepAllBackups = 7;

	/**
	 * Preserve the last backup of each weeks within the given number of weeks in
	 * the past. A week starts on Sunday. 0 disables this setting.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Preserve the last backup of each week within the given number of weeks in the past. "
			+ "A week starts on Sunday. Set to 0 to disable.")
	public int weeksToKeepWeeklyBackups = 4;

	/**
	 * Preserve the last backup of each month within the given number of months in
	 * the past. 0 disables this setting.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Preserve the last backup of each month within the given number of months in the past. "
			+ "Set to 0 to disable.")
	public int monthsToKeepMonthlyBackups = 3;

	/**
	 * Checks whether any of the retention settings is enabled, i.e. whether older
	 * backups are cleaned up.
	 */
	public boolean isBackupCleanupActive() {
		// Cleanup is active if any retention setting is positive; with all three at 0 no backup is
		// ever deleted.
		return daysToKeepAllBackups > 0 || weeksToKeepWeeklyBackups > 0 || monthsToKeepMonthlyBackups > 0;
	}

	@Override
	protected String determineDefaultFilenamePrefix() {
		return "melnevo-backup";
	}

	@Override
	protected String getStorageLocation() {
		return storageLocation;
	}

	/**
	 * Returns an error message or null when valid; checks run in order and the first failure wins.
	 */
	@Override
	public @Nullable String validate(IStorageInfo storageInfo,
			InstanceConfiguration instanceConfiguration) throws StorageException {
		if (daysToKeepAllBackups < 0) {
			return "Days to keep all backups can't be negative.";
		}
		if (weeksToKeepWeeklyBackups < 0) {
			return "Weeks to keep weekly backups can't be negative.";
		}
		if (monthsToKeepMonthlyBackups < 0) {
			return "Months to keep monthly backups can't be negative.";
		}
		// The ZIP-path check applies even when cleanup is disabled.
		String backupLocationError = validateStorageLocationIsZipPath(storageLocation);
		if (backupLocationError != null) {
			return backupLocationError;
		}

		// Placeholder and schedule checks only matter when old backups are deleted, so they are
		// skipped otherwise.
		if (!isBackupCleanupActive()) {
			return null;
		}

		// With cleanup active, the location must contain placeholders, presumably so successive
		// backups get distinct names instead of overwriting one file.
		backupLocationError = validateStorageLocationContainsPlaceholders(storageLocation,
				storageInfo.getGlobalStorageSystem(), instanceConfiguration);
		if (backupLocationError != null) {
			return backupLocationError;
		}

		if (StringUtils.isEmpty(updateSchedule)) {
			return "Backup schedule must be set if backup folder cleanup is active.";
		}

		return null;
	}

}
