/*
 * Server option that turns automatic S3 garbage monitoring on and sets the schedule for
 * S3GarbageMonitoringTrigger. It is exported to TypeScript, serialized through its JSON properties
 * and kept in backups. The schedule annotation points at the enabled field, which is off by
 * default. validate rejects an enabled option whose schedule is empty.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.ScheduleOption;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Allows enabling garbage monitoring feature.
 */
@ExportToTypeScript
@Option(
		id = S3GarbageMonitoringOption.OPTION_ID, name = S3GarbageMonitoringOption.OPTION_NAME, type = EOptionType.SERVER,
		category = EOptionCategory.MONITORING
)
@IndexValueClass(containedInBackup = true)
public class S3GarbageMonitoringOption implements IOption {

	private static final long serialVersionUID = 1L;

	/**
	 * The id and name feed the Option annotation above, so changing them changes how the option is
	 * identified.
	 */
	protected static final String OPTION_ID = "repository.s3.garbage.monitoring";
	protected static final String OPTION_NAME = "S3 Garbage Monitoring";

	@JsonProperty
	@OptionFieldDescription(name = "Enable automatic S3 garbage monitoring. If enabled, please configure a scheduling " +
			"interval as well.", description = "Enable automatic garbage monitoring. If enabled, please configure a " +
			"scheduling interval as well.")
	public boolean enabled = false;

	/**
	 * The schedule to trigger the check at.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Defines when the S3 Garbage monitoring trigger is scheduled. Has no effect if " +
			"garbage monitoring is disabled.")
	@ScheduleOption(
			triggerClass = S3GarbageMonitoringTrigger.class,
			enablementOption = "enabled"
	)
	public String schedule = "@midnight";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Returns null when the option is valid; an empty schedule is accepted as long as
		// monitoring is disabled.
		if (enabled && StringUtils.isEmpty(schedule)) {
			return "Enabling automatic S3 Storage Size Monitoring has no effect without providing a schedule.";
		}
		return null;
	}
}
