/*
 * Supplies one tolerated deviation, for maintenance worker log error counts, to the instance
 * comparison under a single fixed name, with a general deviation of 0.0 and no pattern entries.
 * validate only checks that this value is not negative, and returns null when it passes.
 */
package com.melnevo.index.admin.instance_comparison.option;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;

import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Option to configure acceptable deviations for the maintenance log count between two Melnevo instances.
 */
@ExportToTypeScript
@Option(id = InstanceComparisonMaintenanceLogOption.OPTION_ID, name = "Maintenance Log Errors", type = EOptionType.SERVER, category = EOptionCategory.INSTANCE_COMPARISON, orderingHint = 600)
@IndexValueClass(containedInBackup = true)
public class InstanceComparisonMaintenanceLogOption implements IInstanceComparisonAcceptableDeviationsOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "instance-comparison-maintenance-log";

	/**
	 * Becomes the value of the "Maintenance Worker Log Errors" entry; the default 0.01 is in
	 * decimal form.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Accepted Deviation for maintenance worker logs", description = "How large " +
			"the deviation of the number of work logs of a single trigger may be compared to the remote number of " +
			"logs. The specification is in decimal numbers.")
	public double maintenanceWorkerLogs = 0.01;

	/**
	 * Only the named maintenance log kind gets an allowance; everything else falls back to 0.0.
	 */
	@Override
	public InstanceComparisonContributionBase.AcceptedComparisonDeviations getAcceptedComparisonDeviations() {
		// Map.of builds an immutable one-entry map on every call, so later changes to the field
		// are picked up; the autoboxed primitive can never be null, which Map.of would reject.
		return new InstanceComparisonContributionBase.AcceptedComparisonDeviations(0.0,
				Map.of("Maintenance Worker Log Errors", maintenanceWorkerLogs), PairList.emptyPairList());
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException {
		// Zero is accepted and means no deviation is tolerated.
		if (maintenanceWorkerLogs < 0) {
			// This is the only message the method can produce, since the option holds a single
			// value.
			return "Acceptable deviation of maintenance worker logs must be greater than or equal 0.";
		}

		// Null, not an empty string, marks the configuration as valid, as in the other options.
		return null;
	}
}
