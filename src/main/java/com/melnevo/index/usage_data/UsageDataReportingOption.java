package com.melnevo.index.usage_data;

import org.solmerio.engine.index.option.EOptionCategory;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

/**
 * Whether the administrator opted in to report usage data (see {@link UsageDataCollector} for what is reported).
 * Reporting is off unless enabled here.
 */
@Option(id = UsageDataReportingOption.OPTION_ID, name = "Usage Data Reporting", type = EOptionType.SERVER,
		category = EOptionCategory.USAGE_DATA_REPORTING)
public class UsageDataReportingOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "usage-data-reporting";

	/** Whether usage data is reported. */
	@JsonProperty("reportUsageData")
	@OptionFieldDescription(name = "Report usage data",
			description = "Report anonymous usage data (numbers of users and developers, system and browser information).")
	public boolean reportUsageData = false;
}
