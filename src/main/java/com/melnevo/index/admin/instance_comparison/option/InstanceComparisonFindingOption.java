/*
 * Server option holding the tolerated deviations of finding counts between two instances. One
 * general deviation applies to every check, and a pair list adds values for specific categories
 * whose keys are ANT patterns. getAcceptedComparisonDeviations turns the raw string keys into
 * compiled patterns for the comparison contribution. validate checks the same entries beforehand
 * and returns null when all are valid, or one message per faulty setting.
 */
package com.melnevo.index.admin.instance_comparison.option;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionParameterType;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.OptionParameterType;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;

import java.util.Collections;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Option to configure acceptable deviations for the findings between two Melnevo instances.
 */
@ExportToTypeScript
@Option(id = InstanceComparisonFindingOption.OPTION_ID, name = "Findings", type = EOptionType.SERVER, category = EOptionCategory.INSTANCE_COMPARISON, orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class InstanceComparisonFindingOption implements IInstanceComparisonAcceptableDeviationsOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "instance-comparison-findings";

	/**
	 * Default of 0.01 is a decimal deviation, as the field description specifies.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Accepted Deviation for all Findings", description = "How large the deviation of the "
			+
			"local findings for each check may be compared to the remote findings count "
			+ "for the check. The specification is in decimal numbers.")
	public double generalAcceptedDeviation = 0.01;

	/**
	 * Keys are ANT patterns, so one entry can cover several checks; values are decimal deviations
	 * like the general one.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Acceptable deviations for a category", description = "How large the deviation of "
			+
			"the local findings for a specific category may be compared to the " +
			"remote findings count for the category. The key can be an ANT pattern to "
			+
			"match multiple checks. The specification is in decimal numbers.")
	@OptionParameterType(EOptionParameterType.PAIRLIST_STRING_NUMERIC)
	public PairList<String, Number> acceptedDeviations = new PairList<>();

	@Override
	public InstanceComparisonContributionBase.AcceptedComparisonDeviations getAcceptedComparisonDeviations() {
		// Findings use only the general value and the pattern list; the map of exact names stays
		// empty, unlike the metric option, which fills only that map.
		return new InstanceComparisonContributionBase.AcceptedComparisonDeviations(generalAcceptedDeviation,
				Collections.emptyMap(), getAcceptableDeviations());
	}

	private PairList<Pattern, Double> getAcceptableDeviations() {
		return acceptedDeviations
				.map(key -> AntPatternUtils.convertPattern(key.trim(), false), Number::doubleValue);
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// A general deviation of exactly 0 is allowed here, while per-category values must be
		// strictly positive.
		if (generalAcceptedDeviation < 0) {
			return "Acceptable deviation must be a number greater than or equal 0";
		}

		// Each pair is checked independently, and the non-null messages are joined by newlines.
		// For example, ("", 0.5) and ("A", 0) produce two lines.
		String validationResult = acceptedDeviations.stream()
				.map(InstanceComparisonFindingOption::validate)
				.filter(Objects::nonNull)
				.collect(Collectors.joining("\n"));
		// If no pair produced a message, the joined string is empty and null is returned to signal
		// a valid option.
		return StringUtils.isEmpty(validationResult) ? null : validationResult;
	}

	/**
	 * Returns an error message for the pair, or null if the pair is valid. The checks stop at the
	 * first failing rule.
	 */
	private static String validate(Pair<String, Number> pair) {
		String key = pair.getFirst();

		if (StringUtils.isEmpty(key)) {
			return "Acceptable deviation key must not be empty.";
		}

		try {
			// The key is compiled here only to detect an invalid ANT pattern; the result is
			// discarded.
			AntPatternUtils.convertPatternSafe(key, false);
		} catch (SolmeRioException e) {
			return String.format("Acceptable deviation key \"%s\" must be a valid ANT Pattern.", key);
		}

		// A missing value or any value up to and including 0, such as 0.0 or -0.1, is rejected.
		if (pair.getSecond() == null || pair.getSecond().doubleValue() <= 0.00) {
			return String.format("Acceptable deviation of \"%s\" must be a number greater than 0.", key);
		}
		return null;
	}
}
