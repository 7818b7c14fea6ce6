/*
 * Counts maintenance log errors per trigger name so two instances can compare how often each
 * trigger failed. The counts come either from a collection of worker logs or from JSON, and an
 * optional detail object keeps each error's timestamp per trigger. getValues turns every trigger's
 * count into one numeric comparison value, and each value shares the same detail object.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.TriggerId;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.NumberInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.util.MultisetToCounterSetDeserializer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.annotation.JsonDeserialize;

@IndexValueClass
public class MaintenanceLogErrorsComparisonContribution extends GlobalComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Trigger name mapped to the number of error log entries seen for it.
	 */
	@JsonProperty
	@JsonDeserialize(using = MultisetToCounterSetDeserializer.class)
	private final CounterSet<String> logErrorFrequencies;

	/**
	 * Null when the contribution was built from logs with detailed set to false.
	 */
	@JsonProperty
	@Nullable
	private final MaintenanceLogErrorsComparisonDetailContribution detail;

	@JsonCreator
	public MaintenanceLogErrorsComparisonContribution(@JsonProperty String contributor,
													  @JsonProperty CounterSet<String> logErrorFrequencies,
													  @JsonProperty @Nullable MaintenanceLogErrorsComparisonDetailContribution detail) {
		super(contributor);
		this.logErrorFrequencies = logErrorFrequencies;
		this.detail = detail;
	}

	public MaintenanceLogErrorsComparisonContribution(String contributor, Collection<ShortWorkerLog> errorLogs,
													  boolean detailed) {
		super(contributor);

		// Example: three logs from trigger A and one from B give A→3 and B→1; the key is the
		// trigger's name, not the TriggerId itself.
		this.logErrorFrequencies = errorLogs.stream()
				.map(ShortWorkerLog::getTriggerId)
				.map(TriggerId::getName)
				.collect(CounterSet.toCounterSet());

		// The detail is keyed by trigger name too, so a count here and its timestamps there share
		// one key; two logs of one trigger at the same timestamp count 2 here but leave one
		// timestamp there.
		if (detailed) {
			detail = new MaintenanceLogErrorsComparisonDetailContribution();
			errorLogs.forEach(detail::addLogEntry);
		} else {
			detail = null;
		}
	}

	@Override
	public Map<String, NumberInstanceComparisonValue> getValues(
			InstanceComparisonContributionBase.ComparisonContext context) {
		return convertToComparisonValueMap(logErrorFrequencies, detail, contributor);
	}

	/**
	 * Takes all inputs as arguments rather than fields; getValues passes the contributor name as
	 * the deviation key, and it is handed to every value unchanged.
	 */
	public static Map<String, NumberInstanceComparisonValue> convertToComparisonValueMap(
			CounterSet<String> logErrorFrequencies, @Nullable IDetailedInstanceComparisonContribution detail,
			String acceptedDeviationKeyOverwrite) {
		HashMap<String, NumberInstanceComparisonValue> result = new HashMap<>();

		// Each pair is a trigger name with its count, and the name serves as both map key and
		// value key, so each trigger gets exactly one value; an empty counter set yields an empty
		// map.
		for (Pair<String, Integer> errorsForTrigger : logErrorFrequencies) {
			result.put(errorsForTrigger.getFirst(),
					new NumberInstanceComparisonValue(errorsForTrigger.getFirst(),
							errorsForTrigger.getSecond(), detail,
							NumberInstanceComparisonValue.LOWER_LOCAL_IMPROVEMENT,
							acceptedDeviationKeyOverwrite));
		}
		return result;
	}

}
