package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import java.io.Serializable;
import java.util.Map;

/**
 * The individual elements behind the values of a contribution (e.g. the findings behind a findings count), so that
 * the elements missing on one instance can be shown as examples of a difference.
 */
@FunctionalInterface
public interface IDetailedInstanceComparisonContribution extends Serializable {

	/** The elements behind the value with the given key, keyed by what identifies them on both instances. */
	Map<String, DetailedInstanceComparisonValue> getDetailedValues(String key);
}
