/*
 * Keeps one project's individual findings per category in three maps, one per blacklist state,
 * each mapping a category to a set of compact Finding copies of TrackedFinding. The add methods
 * fill these maps, moveFindings relocates a category when FindingsComparisonContribution
 * normalizes category names, and getDetailedValues flattens one category of all three maps into a
 * sorted map keyed by finding identity and blacklist type. Finding equality over id, location and
 * type id makes adding an equal finding twice to one category leave a single entry.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;
import com.melnevo.index.blacklisting.EFindingBlacklistType;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@IndexValueClass
public class FindingsComparisonDetailContribution
		implements IDetailedInstanceComparisonContribution {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final long serialVersionUID = 1L;
	/**
	 * Property names are shared by the field annotations and the creator parameters so serialized
	 * and deserialized names stay identical.
	 */
	private static final String NON_BLACKLISTED_FINDINGS_BY_CATEGORY_PROPERTY = "nonBlacklistedFindings";
	private static final String TOLERATED_FINDINGS_BY_CATEGORY_PROPERTY = "toleratedFindings";
	private static final String FALSE_POSITIVE_FINDINGS_BY_CATEGORY_PROPERTY = "falsePositiveFindings";

	/**
	 * The non-blacklisted findings for a category
	 */
	@JsonProperty(NON_BLACKLISTED_FINDINGS_BY_CATEGORY_PROPERTY)
	private final @NonNull Map<String, Set<Finding>> nonBlacklistedFindingsByCategory;

	/**
	 * The tolerated findings for a category
	 */
	@JsonProperty(TOLERATED_FINDINGS_BY_CATEGORY_PROPERTY)
	private final @NonNull Map<String, Set<Finding>> toleratedFindingsByCategory;

	/**
	 * The falsePositives findings for a category
	 */
	@JsonProperty(FALSE_POSITIVE_FINDINGS_BY_CATEGORY_PROPERTY)
	private final @NonNull Map<String, Set<Finding>> falsePositiveFindingsByCategory;

	/**
	 * Deserialization fails fast on a missing map, since the accessors call getOrDefault on all
	 * three maps without a null check.
	 */
	@JsonCreator
	FindingsComparisonDetailContribution(
			@JsonProperty(NON_BLACKLISTED_FINDINGS_BY_CATEGORY_PROPERTY) @NonNull Map<String, Set<Finding>> nonBlacklistedFindingsByCategory,
			@JsonProperty(TOLERATED_FINDINGS_BY_CATEGORY_PROPERTY) @NonNull Map<String, Set<Finding>> toleratedFindingsByCategory,
			@JsonProperty(FALSE_POSITIVE_FINDINGS_BY_CATEGORY_PROPERTY) @NonNull Map<String, Set<Finding>> falsePositiveFindingsByCategory) {
		CCSMAssert.isNotNull(nonBlacklistedFindingsByCategory,
				() -> String.format("Expected \"%s\" to be not null", NON_BLACKLISTED_FINDINGS_BY_CATEGORY_PROPERTY));
		CCSMAssert.isNotNull(toleratedFindingsByCategory,
				() -> String.format("Expected \"%s\" to be not null", TOLERATED_FINDINGS_BY_CATEGORY_PROPERTY));
		CCSMAssert.isNotNull(falsePositiveFindingsByCategory,
				() -> String.format("Expected \"%s\" to be not null", FALSE_POSITIVE_FINDINGS_BY_CATEGORY_PROPERTY));
		this.nonBlacklistedFindingsByCategory = nonBlacklistedFindingsByCategory;
		this.toleratedFindingsByCategory = toleratedFindingsByCategory;
		this.falsePositiveFindingsByCategory = falsePositiveFindingsByCategory;
	}

	/**
	 * Mutable HashMaps, because addFinding and moveFindings change these maps in place.
	 */
	public FindingsComparisonDetailContribution() {
		this.nonBlacklistedFindingsByCategory = new HashMap<>();
		this.toleratedFindingsByCategory = new HashMap<>();
		this.falsePositiveFindingsByCategory = new HashMap<>();
	}

	/** Adds a finding as not blacklisted to this contribution. */
	public void addNonBlacklistedFinding(String category, TrackedFinding finding) {
		addFinding(nonBlacklistedFindingsByCategory, category, finding);
	}

	/**
	 * An unknown category yields an empty view instead of null.
	 */
	public UnmodifiableSet<Finding> getNonBlacklistedFindings(String category) {
		return CollectionUtils.asUnmodifiable(nonBlacklistedFindingsByCategory.getOrDefault(category, Collections.emptySet()));
	}

	/** Adds a finding as tolerated to this contribution. */
	public void addToleratedFinding(String category, TrackedFinding finding) {
		addFinding(toleratedFindingsByCategory, category, finding);
	}

	public UnmodifiableSet<Finding> getToleratedFindings(String category) {
		return CollectionUtils.asUnmodifiable(
				toleratedFindingsByCategory.getOrDefault(category, Collections.emptySet()));
	}

	/** Adds a finding as false positive to this contribution. */
	public void addFalsePositiveFinding(String category, TrackedFinding finding) {
		addFinding(falsePositiveFindingsByCategory, category, finding);
	}

	public UnmodifiableSet<Finding> getFalsePositiveFindings(String category) {
		return CollectionUtils.asUnmodifiable(
				falsePositiveFindingsByCategory.getOrDefault(category, Collections.emptySet()));
	}

	/**
	 * Creates the category's set on first use; the TrackedFinding is reduced to a Finding, so
	 * findings with equal id, location and type id collapse into one entry.
	 */
	private static void addFinding(Map<String, Set<Finding>> container, String category, TrackedFinding finding) {
		container.computeIfAbsent(category, ignored -> new HashSet<>()).add(new Finding(finding));
	}

	/**
	 * Non-blacklisted, tolerated and false-positive findings go into one TreeMap, so the result is
	 * sorted by key and the first insert for a key wins.
	 */
	@Override
	public @NonNull Map<String, DetailedInstanceComparisonValue> getDetailedValues(String category) {
		Map<String, @Nullable DetailedInstanceComparisonValue> result = new TreeMap<>();

		insertDetailedValues(nonBlacklistedFindingsByCategory, category, null, result);
		insertDetailedValues(toleratedFindingsByCategory, category, EFindingBlacklistType.TOLERATION, result);
		insertDetailedValues(falsePositiveFindingsByCategory, category, EFindingBlacklistType.FALSE_POSITIVE, result);

		return result;
	}

	private static void insertDetailedValues(@NonNull Map<String, Set<Finding>> container,
											 String category, @Nullable EFindingBlacklistType blacklistType,
											 @NonNull Map<String, @Nullable DetailedInstanceComparisonValue> target) {
		Set<@NonNull Finding> findings = container.getOrDefault(category, Collections.emptySet());
		for (Finding finding : findings) {
			insertDetailedValue(finding, blacklistType, target);
		}
	}

	private static void insertDetailedValue(@NonNull Finding finding,
											@Nullable EFindingBlacklistType blacklistType,
											@NonNull Map<String, @Nullable DetailedInstanceComparisonValue> target) {
		String key = toComparableKey(finding, blacklistType);
		DetailedInstanceComparisonValue value = toDetailedInstanceComparisonValue(finding, blacklistType);
		// putIfAbsent keeps the earlier value; a later finding with the same key is dropped and
		// only logged. In location mode two non-blacklisted findings at the same location both map
		// to "location|", so only one survives, chosen by the set's iteration order.
		DetailedInstanceComparisonValue currentValueForSameKey = target.putIfAbsent(key, value);
		if (currentValueForSameKey != null) {
			LOGGER.warn("Calculated duplicate comparison key \"{}\" for different findings \"{}\" and \"{}\"",
					key, value, currentValueForSameKey);
		}
	}

	/**
	 * Builds "identifier|type": the identifier is the finding id when the strict matching property
	 * is on, otherwise its location, and a non-blacklisted finding has an empty type part. For
	 * example, a tolerated finding at location L yields "L|TOLERATION", a non-blacklisted one
	 * "L|".
	 */
	static String toComparableKey(@NonNull Finding finding, @Nullable EFindingBlacklistType blacklistType) {
		String blacklistTypeName = blacklistType != null ? blacklistType.name() : "";
		String identifier;

		if (MelnevoSystemProperties.STRICT_INSTANCE_COMPARISON_FINDING_MATCHING.getValue()) {
			identifier = finding.getId();
		} else {
			identifier = finding.getLocation();
		}
		return String.join("|", identifier, blacklistTypeName);
	}

	/**
	 * The value keeps id, location and blacklist type regardless of which of id or location the
	 * key was built from.
	 */
	private static DetailedInstanceComparisonValue toDetailedInstanceComparisonValue(
			@NonNull Finding finding, @Nullable EFindingBlacklistType blacklistType) {
		return DetailedInstanceComparisonValue.ofFinding(finding.getId(), finding.getLocation(), blacklistType);
	}

	/**
	 * Applies the same rename to all three blacklist states, matching the counter moves in
	 * FindingsComparisonContribution.
	 */
	public void moveFindings(String oldCategory, String newCategory) {
		moveFindings(nonBlacklistedFindingsByCategory, oldCategory, newCategory);
		moveFindings(toleratedFindingsByCategory, oldCategory, newCategory);
		moveFindings(falsePositiveFindingsByCategory, oldCategory, newCategory);
	}

	/**
	 * Removes the old entry and merges it into the new key; if both exist, the stored set becomes
	 * the union, e.g. {a} under old and {b} under new leave {a, b} under new.
	 */
	private static void moveFindings(Map<String, Set<Finding>> findingsByCategory, String oldCategory, String newCategory) {
		Set<Finding> movedFindings = findingsByCategory.remove(oldCategory);
		findingsByCategory.merge(
				newCategory, CollectionUtils.emptyIfNull(movedFindings),
				(existing, additional) -> CollectionUtils.unionSet(existing, additional));
	}

	/**
	 * Simple class representing a finding. Used during index computation to calculate detailed comparison aggregation.
	 * Reduces memory allocation of findings which we only actually care about for later comparison.
	 */
	@IndexValueClass
	public static class Finding implements Serializable {

		private static final long serialVersionUID = 1L;
		@JsonProperty
		private final String id;
		@JsonProperty
		private final String location;
		/**
		 * The finding type id
		 */
		@JsonProperty
		private final String typeId;

		public Finding(TrackedFinding finding) {
			this.id = finding.getId();
			// The location is stored as a path string; in non-strict matching mode the comparable
			// key is built from it.
			this.location = finding.getLocationPathString();
			this.typeId = finding.getTypeId();
		}

		@JsonCreator
		Finding(@JsonProperty String id, @JsonProperty String location, @JsonProperty String typeId) {
			this.id = id;
			this.location = location;
			this.typeId = typeId;
		}

		public String getId() {
			return id;
		}

		public String getLocation() {
			return location;
		}

		public String getTypeId() {
			return typeId;
		}

		/**
		 * All three fields take part, so findings differing only in type id stay separate entries
		 * in a category's set.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			Finding finding = (Finding) o;
			return Objects.equals(id, finding.id) && Objects.equals(location, finding.location) && Objects.equals(typeId, finding.typeId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(id, location, typeId);
		}
	}
}
