/*
 * Server option holding per-metric tolerated deviations between two instances, keyed by exact
 * metric names rather than patterns. Each of the 22 predefined metrics starts with a decimal
 * deviation of 0.02. getAcceptedComparisonDeviations passes these as a name-to-value map with a
 * general deviation of 0 and no pattern entries. validate checks every pair and returns null when
 * all are valid, or newline-separated messages otherwise.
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

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Option to configure acceptable deviations for the metrics between two Melnevo instances.
 */
@ExportToTypeScript
@Option(id = InstanceComparisonMetricOption.OPTION_ID, name = "Metrics", type = EOptionType.SERVER, category = EOptionCategory.INSTANCE_COMPARISON, orderingHint = 200)
@IndexValueClass(containedInBackup = true)
public class InstanceComparisonMetricOption implements IInstanceComparisonAcceptableDeviationsOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "instance-comparison-metrics";

	/**
	 * Keys are matched as metric names, not as patterns; values are decimal deviations, for
	 * example 0.02 for line coverage.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Acceptable deviations for a metric", description = "How large the " +
			"deviation of the local metric may be compared to the remote metric. The specification is in decimal " +
			"numbers.")
	@OptionParameterType(EOptionParameterType.PAIRLIST_STRING_NUMERIC)
	public PairList<String, Number> acceptedDeviations = PairList.fromPairs(
			Pair.createPair("File Size Assessment", 0.02),
			Pair.createPair("Longest Method Length", 0.02),
			Pair.createPair("Method Length Assessment", 0.02),
			Pair.createPair("Nesting Depth Assessment", 0.02),
			Pair.createPair("Cyclomatic Complexity Assessment", 0.02),
			Pair.createPair("Maximum Nesting Depth", 0.02),
			Pair.createPair("Maximum Cyclomatic Complexity", 0.02),
			Pair.createPair("Clone Coverage", 0.02),
			Pair.createPair("Cross Component Clone Coverage", 0.02),
			Pair.createPair("Intra Component Clone Coverage", 0.02),
			Pair.createPair("Line Coverage", 0.02),
			Pair.createPair("Method Coverage", 0.02),
			Pair.createPair("MC/DC Coverage", 0.02),
			Pair.createPair("Branch Coverage", 0.02),
			Pair.createPair("Comment Completeness Assessment", 0.02),
			Pair.createPair("Comment Completeness Assessment for Methods", 0.02),
			Pair.createPair("Comment Completeness Assessment for Attributes", 0.02),
			Pair.createPair("Comment Completeness Assessment for Types", 0.02),
			Pair.createPair("Longest Clone", 0.02),
			Pair.createPair("Assessment", 0.02),
			Pair.createPair("Spec Item Coverage", 0.02),
			Pair.createPair("Code Reference Coverage", 0.02)
	);

	@Override
	public InstanceComparisonContributionBase.AcceptedComparisonDeviations getAcceptedComparisonDeviations() {
		// With a general deviation of 0.0 and an empty pattern list, only metrics named in the map
		// get any tolerance.
		return new InstanceComparisonContributionBase.AcceptedComparisonDeviations(0.0, getAcceptableDeviations(),
				PairList.emptyPairList());
	}

	private Map<String, Double> getAcceptableDeviations() {
		// The pair list is first turned into a map, then each key is trimmed and each value
		// widened to double, so " Line Coverage" maps to "Line Coverage".
		return CollectionUtils.map(acceptedDeviations.toMap(), String::trim, Number::doubleValue);
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException {
		// Each pair is validated independently, and all non-null messages are joined with
		// newlines, so several faulty entries are reported at once.
		String validationResult = acceptedDeviations.stream()
				.map(InstanceComparisonMetricOption::validate)
				.filter(Objects::nonNull)
				.collect(Collectors.joining("\n"));
		// An empty joined string means no pair failed, which is reported as null.
		return StringUtils.isEmpty(validationResult) ? null : validationResult;
	}

	/**
	 * Returns an error message for the pair, or null if it is valid; unlike the finding option,
	 * keys are not checked as patterns.
	 */
	private static String validate(Pair<String, Number> pair) {
		String key = pair.getFirst();

		if (StringUtils.isEmpty(key)) {
			return "Acceptable deviation key must not be empty.";
		}

		// The value must be present and strictly greater than 0, so 0 and negative numbers are
		// rejected.
		if (pair.getSecond() == null || pair.getSecond().doubleValue() <= 0.00) {
			return String.format("Acceptable deviation of \"%s\" must be a number greater than 0.", key);
		}
		return null;
	}
}
