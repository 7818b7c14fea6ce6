package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryBase;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonResultBase;
import com.melnevo.index.admin.instance_comparison.snapshot.MigrationChanges;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The data one contributor collected for an instance comparison snapshot, either for the whole instance (global) or
 * for one project. Two contributions with the same {@link #makeContributionKey() key}, one of the local and one of
 * the remote snapshot, are compared by turning both into {@link #getValues(ComparisonContext) comparison values}
 * keyed by name: values present on one side only and values differing between both sides become the diff entries of
 * the {@link InstanceComparisonResultBase comparison result}.
 */
@IndexValueClass
public abstract class InstanceComparisonContributionBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Prefix of the comparison keys of the settings of a code scope, followed by its name and a slash. */
	private static final String CODE_SCOPE_KEY_PREFIX = "codeScopes/";

	/** The name of the contributor that created this contribution. */
	@JsonProperty
	protected final String contributor;

	protected InstanceComparisonContributionBase(String contributor) {
		this.contributor = contributor;
	}

	/** The name of the contributor that created this contribution. */
	public String getContributor() {
		return contributor;
	}

	/** The project this contribution belongs to. */
	public abstract String getProject();

	/** The values to compare, keyed by their name. */
	public abstract Map<String, ? extends IInstanceComparisonValue> getValues(ComparisonContext context);

	/** Compares this (local) contribution with the given contribution of the remote snapshot. */
	public abstract InstanceComparisonResultBase computeComparisonResult(InstanceComparisonContributionBase other,
			ComparisonContext context);

	/** The key that identifies this contribution within a snapshot and matches it with the other snapshot's. */
	public String makeContributionKey() {
		return contributor;
	}

	/**
	 * The diff entries for the values of {@code toKeep} that {@code toSubtract} lacks. {@code keepLocal} tells whether
	 * {@code toKeep} is the local contribution.
	 */
	protected List<InstanceComparisonDiffEntryBase<?>> computeOnlyInOneInstance(
			InstanceComparisonContributionBase toKeep, InstanceComparisonContributionBase toSubtract, boolean keepLocal,
			ComparisonContext context) {
		Map<String, ? extends IInstanceComparisonValue> valuesToKeep = toKeep.getValues(context);
		Map<String, ? extends IInstanceComparisonValue> valuesToSubtract = toSubtract.getValues(context);
		List<InstanceComparisonDiffEntryBase<?>> entries = new ArrayList<>();
		for (String key : CollectionUtils.sort(valuesToKeep.keySet())) {
			if (!valuesToSubtract.containsKey(key) && !isExcludedComparisonKey(key)) {
				valuesToKeep.get(key).computeDifference(null, keepLocal, context).ifPresent(entries::add);
			}
		}
		return excludeIrrelevantEntries(entries);
	}

	/** The diff entries for the values that both contributions have but that differ. */
	protected List<InstanceComparisonDiffEntryBase<?>> computeDiffs(InstanceComparisonContributionBase local,
			InstanceComparisonContributionBase remote, ComparisonContext context) {
		Map<String, ? extends IInstanceComparisonValue> localValues = local.getValues(context);
		Map<String, ? extends IInstanceComparisonValue> remoteValues = remote.getValues(context);
		List<InstanceComparisonDiffEntryBase<?>> entries = new ArrayList<>();
		for (String key : CollectionUtils.sort(CollectionUtils.intersectionSet(localValues.keySet(),
				remoteValues.keySet()))) {
			if (!isExcludedComparisonKey(key)) {
				localValues.get(key).computeDifference(remoteValues.get(key), true, context).ifPresent(entries::add);
			}
		}
		return excludeIrrelevantEntries(entries);
	}

	/** Whether the values with the given key are left out of the comparison. None are by default. */
	protected boolean isExcludedComparisonKey(String comparisonKey) {
		return false;
	}

	/** Returns the given diff entries without those that are irrelevant for this contribution; by default all stay. */
	protected List<InstanceComparisonDiffEntryBase<?>> excludeIrrelevantEntries(
			List<InstanceComparisonDiffEntryBase<?>> diffs) {
		return diffs;
	}

	/** The changes the analysis profile migrations make to the data of this contribution; none by default. */
	protected MigrationChanges collectChangesCausedByMigrations(GlobalStorageSystem globalStorageSystem) {
		return MigrationChanges.create();
	}

	/**
	 * Returns the part of a comparison key that does not depend on the name of the code scope it belongs to, e.g.
	 * {@code embeddedProfile.profileName} for {@code codeScopes/Default/embeddedProfile.profileName}.
	 */
	protected static String getStableComparisonKey(String comparisonKey) {
		if (comparisonKey.startsWith(CODE_SCOPE_KEY_PREFIX)) {
			int endOfName = comparisonKey.indexOf('/', CODE_SCOPE_KEY_PREFIX.length());
			if (endOfName >= 0) {
				return comparisonKey.substring(endOfName + 1);
			}
		}
		return comparisonKey;
	}

	/**
	 * What a comparison of one project (or of the global data) knows: the contributions of the local and the remote
	 * snapshot for the same project, the global storage system of the local instance and the accepted deviations for
	 * the values compared.
	 */
	public static class ComparisonContext {

		private final GlobalStorageSystem globalStorageSystem;

		private final List<? extends InstanceComparisonContributionBase> localContributions;

		private final List<? extends InstanceComparisonContributionBase> remoteContributions;

		private final AcceptedComparisonDeviations acceptedDeviations;

		/** Constructor. */
		public ComparisonContext(GlobalStorageSystem globalStorageSystem,
				List<? extends InstanceComparisonContributionBase> localContributions,
				List<? extends InstanceComparisonContributionBase> remoteContributions,
				AcceptedComparisonDeviations acceptedDeviations) {
			this.globalStorageSystem = globalStorageSystem;
			this.localContributions = localContributions;
			this.remoteContributions = remoteContributions;
			this.acceptedDeviations = acceptedDeviations;
		}

		/** The global storage system of the local instance. */
		public GlobalStorageSystem getGlobalStorageSystem() {
			return globalStorageSystem;
		}

		/** The contribution of the given type of the local snapshot for the compared project, if any. */
		public <T extends InstanceComparisonContributionBase> Optional<T> getLocalContribution(Class<T> type) {
			return findContribution(localContributions, type);
		}

		/** The contribution of the given type of the remote snapshot for the compared project, if any. */
		public <T extends InstanceComparisonContributionBase> Optional<T> getRemoteContribution(Class<T> type) {
			return findContribution(remoteContributions, type);
		}

		private static <T extends InstanceComparisonContributionBase> Optional<T> findContribution(
				List<? extends InstanceComparisonContributionBase> contributions, Class<T> type) {
			return contributions.stream().filter(type::isInstance).map(type::cast).findFirst();
		}

		/** The accepted relative deviation for the value with the given key. */
		public double getAcceptedComparisonDeviation(String key) {
			return acceptedDeviations.getAcceptedDeviation(key);
		}
	}

	/**
	 * The relative deviations between local and remote values that are accepted: per value key, per pattern on the
	 * value key (the first matching one applies), or else the general one.
	 *
	 * @param generalAcceptedDeviation   the deviation accepted for values not listed otherwise
	 * @param acceptedDeviations         the deviations accepted for values by their key
	 * @param acceptedDeviationsPatterns the deviations accepted for values whose key matches the pattern
	 */
	public record AcceptedComparisonDeviations(double generalAcceptedDeviation, Map<String, Double> acceptedDeviations,
			PairList<Pattern, Double> acceptedDeviationsPatterns) {

		/** No deviations are accepted. */
		public static final AcceptedComparisonDeviations NONE = new AcceptedComparisonDeviations(0,
				Collections.emptyMap(), PairList.emptyPairList());

		/** The accepted deviation for the value with the given key. */
		public double getAcceptedDeviation(String key) {
			Double deviation = acceptedDeviations.get(key);
			if (deviation != null) {
				return deviation;
			}
			for (Pair<Pattern, Double> patternAndDeviation : acceptedDeviationsPatterns) {
				if (patternAndDeviation.getFirst().matcher(key).matches()) {
					return patternAndDeviation.getSecond();
				}
			}
			return generalAcceptedDeviation;
		}
	}
}
