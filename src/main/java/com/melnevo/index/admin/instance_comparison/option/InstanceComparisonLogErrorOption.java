/*
 * Supplies the tolerated deviations for parse-log and worker-log error counts when two instances
 * are compared, passing them as a map keyed by two fixed log names.
 * getAcceptedComparisonDeviations and validate both build that map through
 * getAcceptableDeviations, so any entry added there is both handed to the comparison and checked.
 * Values are decimals, such as the default 0.01, and no pattern-based entries are given.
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

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Option to configure acceptable deviations for the error log count between two Melnevo instances.
 */
@ExportToTypeScript
@Option(id = InstanceComparisonLogErrorOption.OPTION_ID, name = "Log Errors", type = EOptionType.SERVER, category = EOptionCategory.INSTANCE_COMPARISON, orderingHint = 650)
@IndexValueClass(containedInBackup = true)
public class InstanceComparisonLogErrorOption implements IInstanceComparisonAcceptableDeviationsOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "instance-comparison-log-error";

	/**
	 * Becomes the value of the "Worker Log Errors" key; validate rejects negative values, and 0
	 * tolerates no deviation.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Accepted Deviation for project worker logs", description = "How large the " +
			"deviation of the number of work logs of a single trigger may be compared to the remote number of logs. " +
			"The specification is in decimal numbers.")
	public double workerLogs = 0.01;

	/**
	 * Becomes the value of the "Parse Log Errors" key, checked by the same non-negative rule as
	 * workerLogs.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Accepted Deviation for parse logs", description = "How large the deviation of " +
			"the number of parse logs of a single file may be compared to the remote number of logs. The " +
			"specification is in decimal numbers.")
	public double parseLogs = 0.01;

	/**
	 * The general deviation is 0.0, so only the two named log kinds get any allowance.
	 */
	@Override
	public InstanceComparisonContributionBase.AcceptedComparisonDeviations getAcceptedComparisonDeviations() {
		// An empty pattern list is passed, so the exact-name map is the only source of per-log
		// values.
		return new InstanceComparisonContributionBase.AcceptedComparisonDeviations(0.0, getAcceptableDeviations(),
				PairList.emptyPairList());
	}

	/**
	 * The keys must match the names the log comparison uses; a typo here silently gives that log a
	 * zero allowance.
	 */
	private Map<String, Double> getAcceptableDeviations() {
		// A fresh map is built on each call, so the current field values are always used, with no
		// caching between calls.
		Map<String, Double> acceptableDeviations = new HashMap<>();
		acceptableDeviations.put("Parse Log Errors", parseLogs);
		acceptableDeviations.put("Worker Log Errors", workerLogs);

		return acceptableDeviations;
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException {
		// Each negative value gives its own line in the result; zero passes.
		String validationResult = getAcceptableDeviations().entrySet().stream()
				.filter(entry -> entry.getValue() < 0)
				.map(entry -> String.format("Acceptable deviation of %s must be greater than or equal 0.",
						entry.getKey()))
				.collect(Collectors.joining("\n"));
		// Joining an empty stream gives an empty string, so null is returned when both values are
		// at least 0.
		return StringUtils.isEmpty(validationResult) ? null : validationResult;
	}
}
