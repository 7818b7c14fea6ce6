/*
 * Exposes three server-wide accepted deviations for the test-gap instance comparison, each a
 * decimal fraction in a public field serialized by Jackson. getAcceptedComparisonDeviations hands
 * them to an AcceptedComparisonDeviations keyed by label, with zero as its first argument and an
 * empty pair list. validate reports every negative one. Both read through getAcceptableDeviations,
 * whose keys are the labels that the returned deviations and the validation messages carry.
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

/** Holds the accepted deviations for the test gap instance comparison. */
@ExportToTypeScript
@Option(id = InstanceComparisonTestGapOption.OPTION_ID, name = "Test Gaps", type = EOptionType.SERVER, category = EOptionCategory.INSTANCE_COMPARISON, orderingHint = 500)
@IndexValueClass(containedInBackup = true)
public class InstanceComparisonTestGapOption implements IInstanceComparisonAcceptableDeviationsOption {

	private static final long serialVersionUID = 1L;

	/** Id of the option */
	public static final String OPTION_ID = "instance-comparison-test-gaps";

	/** How large the deviation of the test gaps may be. */
	@JsonProperty
	@OptionFieldDescription(name = "Accepted Deviation for Test Gaps", description = "How large the deviation of the test gaps may be compared to the remote test gaps. The specification is in decimal numbers.")
	public double testGaps = 0.01;

	/** How large the deviation of the executed methods may be. */
	@JsonProperty
	@OptionFieldDescription(name = "Accepted Deviation for executed methods", description = "How large the deviation of the executed methods may be compared to the remote executed methods. The specification is in decimal numbers.")
	public double executedMethods = 0.02;

	/** How large the deviation of the 30 day TGA trend may be. */
	@JsonProperty
	@OptionFieldDescription(name = "Accepted Deviation for TGA trends", description = "How large the deviation of the TGA trend may be compared to the remote trend. The specification is in decimal numbers.")
	public double tgaTrend = 0.01;

	@Override
	public InstanceComparisonContributionBase.AcceptedComparisonDeviations getAcceptedComparisonDeviations() {
		return new InstanceComparisonContributionBase.AcceptedComparisonDeviations(0, getAcceptableDeviations(),
				PairList.emptyPairList());
	}

	/**
	 * Builds a new map from the current field values on every call, so a field changed after
	 * construction shows up in the next result. Renaming a key changes the label both callers use.
	 */
	private Map<String, Double> getAcceptableDeviations() {
		Map<String, Double> acceptableDeviations = new HashMap<>();
		acceptableDeviations.put("30 days TGA", testGaps);
		acceptableDeviations.put("Executed methods", executedMethods);
		acceptableDeviations.put("Biggest deviation in 30 day TGA trend", tgaTrend);
		return acceptableDeviations;
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// Keeps only negative values and joins one message per entry with newlines, so zero
		// passes. For example, testGaps = -0.5 yields "Acceptable deviation of 30 days TGA must be
		// greater than or equal 0.". HashMap order means several messages come in no fixed order.
		String validationResult = getAcceptableDeviations().entrySet().stream()
				.filter(entry -> entry.getValue() < 0)
				.map(entry -> String.format("Acceptable deviation of %s must be greater than or equal 0.",
						entry.getKey()))
				.collect(Collectors.joining("\n"));
		// Returns null rather than an empty string when every value is zero or more.
		return StringUtils.isEmpty(validationResult) ? null : validationResult;
	}
}
