/*
 * Compares the user and group names known to an instance. Users are lowercased during
 * construction, while groups keep their case; both end up deduplicated in sets. getValues reports
 * two fixed entries, Users and Groups, each holding its set's size plus a function that builds a
 * per-name breakdown.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.NumberInstanceComparisonValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

@IndexValueClass
public class UserGroupComparisonContribution extends GlobalComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Example: "Alice" and "alice" collapse into one entry, giving a size of 1.
	 */
	@JsonProperty
	private final Set<String> users;

	@JsonProperty
	private final Set<String> groups;

	@JsonCreator
	public UserGroupComparisonContribution(@JsonProperty String contributor,
										   @JsonProperty Collection<String> users,
										   @JsonProperty Collection<String> groups) {
		super(contributor);

		// User names are compared case-insensitively, group names are kept as they are.
		this.users = CollectionUtils.mapToSet(users, String::toLowerCase);
		// Copying into a new set drops duplicates and keeps later changes to the caller's
		// collection from reaching this one.
		this.groups = new HashSet<>(groups);
	}

	@Override
	public Map<String, IInstanceComparisonValue> getValues(InstanceComparisonContributionBase.ComparisonContext context) {
		Map<String, IInstanceComparisonValue> userGroupMap = new HashMap<>();
		// The fixed key strings also serve as value keys, so both instances produce matching
		// entries to compare.
		userGroupMap.put("Users", createValue("Users", users, DetailedInstanceComparisonValue::ofUser));
		userGroupMap.put("Groups", createValue("Groups", groups, DetailedInstanceComparisonValue::ofGroup));
		return userGroupMap;
	}

	private static @NonNull NumberInstanceComparisonValue createValue(String key, Set<String> values,
																	  Function<String, @NonNull DetailedInstanceComparisonValue> detailedInstanceComparisonCreator) {
		// The count is fixed when the value is created, but the breakdown map is rebuilt from the
		// set each time the function runs, and the trigger argument is ignored. Names become keys
		// of a sorted TreeMap; set members are distinct, so the throwing merger never fires.
		return new NumberInstanceComparisonValue(key, values.size(), (trigger) -> values.stream()
				.collect(Collectors.toMap(Function.identity(), detailedInstanceComparisonCreator,
						CollectionUtils.throwingMerger(
								DetailedInstanceComparisonValue::getHumanReadable),
						TreeMap::new)));
	}

}
