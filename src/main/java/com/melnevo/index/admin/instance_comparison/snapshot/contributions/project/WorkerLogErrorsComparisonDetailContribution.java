/*
 * Records, per trigger name, the timestamps of a project's error worker log entries and turns one
 * trigger's timestamps into detail values for an instance comparison. addLogEntry fills the map,
 * and getDetailedValues reads the set of a single trigger. Jackson writes the map out and reads it
 * back through the annotated constructor.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The times of the error worker log entries of a project, by the trigger that logged them. */
@JsonTypeName("worker")
@IndexValueClass
class WorkerLogErrorsComparisonDetailContribution implements ILogErrorsComparisonDetailContribution {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final Map<String, Set<Long>> logTimestampsForTrigger;

	@JsonCreator
	WorkerLogErrorsComparisonDetailContribution(@JsonProperty Map<String, Set<Long>> logTimestampsForTrigger) {
		this.logTimestampsForTrigger = logTimestampsForTrigger;
	}

	WorkerLogErrorsComparisonDetailContribution() {
		// Starts with an empty, mutable map. addLogEntry inserts into whatever map the instance
		// holds, so a map passed to the other constructor must be mutable too.
		this(new HashMap<>());
	}

	/** Adds the given error log entry. */
	void addLogEntry(ShortWorkerLog log) {
		// Each trigger name gets a TreeSet. This keeps its timestamps sorted and stores a
		// timestamp logged twice for the same trigger only once.
		logTimestampsForTrigger.computeIfAbsent(log.getTriggerId().getName(), ignored -> new TreeSet<>())
				.add(log.getTimestamp());
	}

	@Override
	public Map<String, DetailedInstanceComparisonValue> getDetailedValues(String trigger) {
		// The keys are the decimal strings of the timestamps, so the TreeMap sorts them as text.
		// For example, "1000" comes before "999".
		Map<String, DetailedInstanceComparisonValue> result = new TreeMap<>();
		// A trigger with no recorded errors yields an empty map, not null.
		for (long timestamp : logTimestampsForTrigger.getOrDefault(trigger, Collections.emptySet())) {
			result.put(String.valueOf(timestamp), DetailedInstanceComparisonValue.ofWorkerLogError(trigger, timestamp));
		}
		return result;
	}
}
