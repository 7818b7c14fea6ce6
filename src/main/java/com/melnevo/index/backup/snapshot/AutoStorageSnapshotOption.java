/*
 * Server option that configures scheduled storage snapshots: target location, cron-like schedule
 * and how many snapshots to retain. It is serialized through Jackson, exported to TypeScript and
 * contained in backups. The schedule field names AutoStorageSnapshotTrigger, which reads this
 * option each time it fires. validate checks location and schedule only when retention is active.
 */
package com.melnevo.index.backup.snapshot;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.ScheduleOption;
import com.melnevo.index.backup.AutoBackupOptionBase;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

@ExportToTypeScript
@Option(
		id = AutoStorageSnapshotOption.OPTION_ID,
		name = AutoStorageSnapshotOption.OPTION_NAME,
		type = EOptionType.SERVER,
		category = EOptionCategory.BACKUP
)
@IndexValueClass(containedInBackup = true)
public class AutoStorageSnapshotOption extends AutoBackupOptionBase {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "schedule.snapshot-backup";
	public static final String OPTION_NAME = "Automatic Storage System Snapshots";

	/** Target location used to store backup. */
	@JsonProperty
	@OptionFieldDescription(
			name = "Backup File Path",
			description = "Full path or URL to store the backup ZIP into."
					+ " '%t' is replaced by the current date/time stamp."
					+ " '%h' is replaced by the name of the host machine."
					+ " '%p' is replaced by the configured HTTPS or HTTP port."
					+ " '%i' is replaced by the instance name defined in the server configuration (melnevo.properties)."
					+ " '%u' is replaced by the configured URL prefix."
	)
	public String storageLocation = getStorageLocationDefaultValue();

	/** Time schedule for automatic updates. */
	@JsonProperty
	@OptionFieldDescription(name = "Snapshot schedule")
	@ScheduleOption(triggerClass = AutoStorageSnapshotTrigger.class)
	public String updateSchedule = "";

	/**
	 * Zero disables deletion of old snapshots; validate rejects negative values.
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "Number of backups to keep. If this is 0, no automatic backup deletion takes place."
	)
	public int backupsToKeep = 0;

	/**
	 * Checks run in a fixed order, and null means valid. A negative count fails, and zero passes
	 * with no further checks. A positive count needs a schedule, a ZIP path and the required
	 * placeholders. For example, backupsToKeep = 3 with an empty updateSchedule returns the
	 * schedule error before the location is examined.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		if (backupsToKeep < 0) {
			return "Number of backups to keep can't be negative.";
		}
		if (backupsToKeep == 0) {
			return null;
		}
		if (StringUtils.isEmpty(updateSchedule)) {
			return "Backup schedule must be set if backup folder cleanup is active.";
		}
		String backupPathError = validateStorageLocationIsZipPath(storageLocation);
		if (backupPathError != null) {
			return backupPathError;
		}
		return validateStorageLocationContainsPlaceholders(storageLocation, storageInfo.getGlobalStorageSystem(),
				instanceConfiguration);
	}

	@Override
	protected String determineDefaultFilenamePrefix() {
		return "melnevo-storage-snapshot";
	}

	@Override
	protected String getStorageLocation() {
		return storageLocation;
	}
}
