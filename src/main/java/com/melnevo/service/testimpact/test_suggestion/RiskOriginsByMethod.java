/*
 * Collects, per method, the change timestamps that put it at risk and the issue IDs behind each
 * change, then turns them into MethodAtRisk lists. Callers record changes with addChange, may
 * combine collectors with mergedWith, and read results through methodsAtRisk or changingIssues.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.suggestion.MethodAtRisk;
import com.melnevo.index.testimpact.suggestion.RiskOrigin;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/** Collects risk origins per method: all (method, changeTimestamp) combinations are tracked locally. */
class RiskOriginsByMethod {

	/**
	 * Methods keep first-insertion order; each method's TreeMap sorts timestamps ascending, so
	 * risk origins come out oldest first.
	 */
	private final Map<MethodLocation, Map<Long, Set<MelnevoIssueId>>> changingIssuesByMethodAndTimestamp = new LinkedHashMap<>();

	void addChange(MethodLocation method, long changeTimestamp, @Nullable MelnevoIssueId changingIssue) {
		// The timestamp is recorded even without an issue: addChange(m, 100, null) then
		// addChange(m, 100, I1) yields {100: {I1}}, while the null call alone yields {100: {}}.
		Set<MelnevoIssueId> changingIssues = insertChangeAt(method, changeTimestamp);
		if (changingIssue != null) {
			changingIssues.add(changingIssue);
		}
	}

	boolean isEmpty() {
		return changingIssuesByMethodAndTimestamp.isEmpty();
	}

	/** Merges another collector into a new one, leaving all inputs unmodified. */
	RiskOriginsByMethod mergedWith(RiskOriginsByMethod other) {
		RiskOriginsByMethod merged = new RiskOriginsByMethod();
		// Methods from this collector come first, followed by any methods only other has; shared
		// timestamps merge their issue sets.
		merged.addAll(this);
		merged.addAll(other);
		return merged;
	}

	List<MethodAtRisk> methodsAtRisk() {
		return changingIssuesByMethodAndTimestamp.entrySet().stream()
				.map(entry -> new MethodAtRisk(entry.getKey(), riskOriginsOf(entry.getValue())))
				.toList();
	}

	/** All issue IDs related to any added change. */
	Set<MelnevoIssueId> changingIssues() {
		return changingIssuesByMethodAndTimestamp.values().stream()
				.flatMap(changingIssuesByTimestamp -> changingIssuesByTimestamp.values().stream())
				.flatMap(Collection::stream)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	private void addAll(RiskOriginsByMethod source) {
		// Issues are copied into sets created by insertChangeAt, so the result never shares sets
		// with its source.
		source.changingIssuesByMethodAndTimestamp.forEach((method, changingIssuesByTimestamp) ->
				changingIssuesByTimestamp.forEach((changeTimestamp, changingIssues) ->
						insertChangeAt(method, changeTimestamp).addAll(changingIssues)));
	}

	private Set<MelnevoIssueId> insertChangeAt(MethodLocation method, long changeTimestamp) {
		return changingIssuesByMethodAndTimestamp
				.computeIfAbsent(method, location -> new TreeMap<>())
				.computeIfAbsent(changeTimestamp, l -> new HashSet<>());
	}

	/**
	 * Entries follow the TreeMap's ascending timestamp order.
	 */
	private static List<RiskOrigin> riskOriginsOf(Map<Long, Set<MelnevoIssueId>> changingIssuesByTimestamp) {
		return changingIssuesByTimestamp.entrySet().stream()
				.map(entry -> new RiskOrigin(entry.getKey(), entry.getValue()))
				.toList();
	}
}
