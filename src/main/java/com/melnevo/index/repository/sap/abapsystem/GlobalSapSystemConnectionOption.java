/*
 * Holds instance-wide settings for ABAP system connections: an optional SNC library path, the
 * polling schedule and maximum wait for asynchronous exports, and the logon timeout. These are
 * serialized as JSON properties and registered as a server option in the SAP category. validate
 * checks the fields in a fixed order and returns the first error message it finds, or null when
 * every check passes.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.ScheduleOption;
import com.melnevo.index.repository.sap.abapsystem.importer.AsynchronousAbapUpdateTrigger;
import com.melnevo.index.repository.sap.abapsystem.importer.snc.SncUtils;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Additional options for the {@link AbapSystemConnectionOption}. The values should always be global for the whole
 * Melnevo instance.
 */
@ExportToTypeScript
@Option(id = GlobalSapSystemConnectionOption.OPTION_ID, name = GlobalSapSystemConnectionOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.SAP, orderingHint = 90)
@IndexValueClass(containedInBackup = true)
public class GlobalSapSystemConnectionOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Melnevo internal option ID */
	public static final String OPTION_ID = "sap.abap.global";

	/** Display name of this option */
	public static final String OPTION_NAME = "SAP ABAP System Connections - Global Settings";

	/** Minimum allowed timeout for ABAP logon connections in seconds */
	public static final int MIN_TIMEOUT = 1;

	/** Maximum allowed timeout for ABAP logon connections in seconds */
	public static final int MAX_TIMEOUT = 3600;

	/** Default timeout for ABAP logon connections in seconds */
	public static final int DEFAULT_ABAP_SYSTEM_LOGON_TIMEOUT = 5;

	/**
	 * An empty value, the default, skips the library check in validate.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Full path to the OS library which provides the SNC service (optional)", description = "If environment variable, SNC_LIB, is set, you may skip this option.")
	public String jcoSncLibrary = "";

	/**
	 * The ScheduleOption annotation links this schedule string to AsynchronousAbapUpdateTrigger;
	 * the default follows the same ten-minute example as the field description.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Schedule for requesting results of asynchronous ABAP exports (for example '" +
			"*/10 * * * *' to check every 10 minutes if background job in SAP system has finished)")
	@ScheduleOption(triggerClass = AsynchronousAbapUpdateTrigger.class)
	public String asynchronousExportResultRequestSchedule = "*/10 * * * *";

	/**
	 * validate rejects negative values but accepts 0.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Maximum wait time in hours for results of asynchronous ABAP export jobs. Scheduled"
			+ " jobs will not be polled anymore for results after this time-out.")
	public int maxAsynchronousWaitHours = 24;

	/**
	 * Must stay within MIN_TIMEOUT and MAX_TIMEOUT, as enforced by validate.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Timeout in seconds for logon connections to an ABAP system. Value range is "
			+ MIN_TIMEOUT + " - " + MAX_TIMEOUT + ". This does not apply to connections during validation after SAP "
			+ "settings are saved.")
	public int abapSystemLogonTimeout = DEFAULT_ABAP_SYSTEM_LOGON_TIMEOUT;

	/**
	 * Returns whether the timeout for ABAP logon connections is within the valid range.
	 */
	public static boolean isLogonConnectionTimeoutValid(int timeout) {
		// Both bounds are inclusive, so 1 and 3600 pass while 0 and 3601 fail.
		return timeout >= MIN_TIMEOUT && timeout <= MAX_TIMEOUT;
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// The timeout is checked first, so if both the timeout and the wait hours are invalid,
		// only the timeout message is returned.
		if (!isLogonConnectionTimeoutValid(abapSystemLogonTimeout)) {
			return String.format(
					"Timeout for logon connections must be between %d and %d seconds (currently %d seconds). "
							+ "Please update this value in Admin > Settings > %s.",
					MIN_TIMEOUT, MAX_TIMEOUT, abapSystemLogonTimeout,
					EOptionCategory.SAP.getName());
		}

		if (maxAsynchronousWaitHours < 0) {
			return String.format(
					"Maximum wait time for asynchronous ABAP export jobs must be larger or equal to 0 hours "
							+ "(currently %d hours). "
							+ "Please update this value in Admin > Settings > %s.",
					maxAsynchronousWaitHours, EOptionCategory.SAP.getName());
		}
		// A null return means the settings are valid, so an unset library path passes; otherwise
		// the result is the message from SncUtils.validateServiceLibrary, or null if it reports
		// nothing.
		if (StringUtils.isEmpty(jcoSncLibrary)) {
			return null;
		} else {
			return SncUtils.validateServiceLibrary(jcoSncLibrary).orElse(null);
		}
	}
}
