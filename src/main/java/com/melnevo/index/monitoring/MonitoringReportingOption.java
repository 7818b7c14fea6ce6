package com.melnevo.index.monitoring;

import org.solmerio.engine.index.option.EOptionCategory;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.ScheduleOption;

/**
 * Schedules the upload of monitoring data (free memory and disk space, job durations) by the
 * {@link MonitoringDataUploadTrigger}. Without a schedule, nothing is uploaded.
 */
@Option(id = MonitoringReportingOption.OPTION_ID, name = "Monitoring Data Reporting", type = EOptionType.SERVER,
		category = EOptionCategory.MONITORING)
public class MonitoringReportingOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "schedule.monitoring-upload";

	/** The schedule of the upload; empty disables it. */
	@JsonProperty("updateSchedule")
	@OptionFieldDescription(name = "Monitoring upload schedule")
	@ScheduleOption(triggerClass = MonitoringDataUploadTrigger.class)
	public String updateSchedule = "";
}
