/*
 * Records, per trigger name, the timestamps at which error logs occurred, and exposes them for one
 * trigger at a time as detail values keyed by timestamp. Entries are added one log at a time
 * through addLogEntry or restored as a whole map from JSON.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

@IndexValueClass
public class MaintenanceLogErrorsComparisonDetailContribution implements IDetailedInstanceComparisonContribution {

	private static final long serialVersionUID = 1L;

	/**
	 * Sets drop duplicates, so two logs of one trigger at the same timestamp leave a single entry.
	 */
	@JsonProperty
	private final @NonNull Map<String, Set<Long>> logTimestampsForTrigger;

	@JsonCreator
	MaintenanceLogErrorsComparisonDetailContribution(
			@JsonProperty @NonNull Map<String, Set<Long>> logTimestampsForTrigger) {
		// Both addLogEntry and getDetailedValues dereference this map, so a null from JSON is
		// rejected up front.
		CCSMAssert.isNotNull(logTimestampsForTrigger, () -> "Expected \"logTimestampsForTrigger\" to be not null");
		this.logTimestampsForTrigger = logTimestampsForTrigger;
	}

	public MaintenanceLogErrorsComparisonDetailContribution() {
		logTimestampsForTrigger = new HashMap<>();
	}

	public void addLogEntry(ShortWorkerLog log) {
		// The set for a trigger is created on its first log.
		logTimestampsForTrigger.computeIfAbsent(log.getTriggerId().getName(), ignored -> new HashSet<>())
				.add(log.getTimestamp());
	}

	/**
	 * An unknown trigger gives an empty map. The TreeMap parses each string key back to a long
	 * when comparing, so "9" sorts before "10", whereas plain string order would put it after; the
	 * keys come from a set, so the throwing merger has no duplicates to reject.
	 */
	@Override
	public @NonNull Map<String, DetailedInstanceComparisonValue> getDetailedValues(String trigger) {
		// Keys are the timestamps as strings, sorted numerically
		return logTimestampsForTrigger.getOrDefault(trigger, Collections.emptySet()).stream().collect(Collectors.toMap(
				String::valueOf, logTimestamp -> DetailedInstanceComparisonValue.ofMaintenanceLogError(trigger,
						logTimestamp), CollectionUtils.throwingMerger(DetailedInstanceComparisonValue::getHumanReadable),
				() -> new TreeMap<>(Comparator.comparingLong(Long::parseLong))));
	}
}
