package org.solmerio.engine.index.repository.coarse;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class CommitGranularityConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

    /** Periodicity value indicating that all commits of a period are kept. */
	public static final int ALL_COMMITS = 0;

	/** Periodicity value indicating that all commits of a period are omitted. */
    public static final int NO_COMMITS = -1;

	/**
	 * Age boundaries separating the periods whose periodicity values are
	 * declared in {@link #branchConfigurations}. Must be one less than the
	 * number of period values for each corresponding branch.
	 * <p>
	 * Note: the order of age boundaries defines the semantics: if they are not
	 * in descending order, a project configuration exception must be generated.
	 * If a timestamp belongs to period no 0, it is bigger or equal than the
	 * first age boundary. If it is smaller than the n-th boundary, it belongs
	 * to period n+1.
	 */
	@JsonProperty("ageBoundaries")
	@VisibleForTesting
	List<String> ageBoundaries = new ArrayList<>();

	/**
	 * The age boundaries are parsed into timestamps as soon as we need to
	 * determine the coarse graining periods, and the parsed values are cached.
	 */
	private transient List<Long> ageBoundariesAsTimestamp;

	/** Distinguishes between different branch sets to treat them with differing period lists. */
	@JsonProperty("branchConfigurations")
	@VisibleForTesting
	final List<BranchCommitGranularityConfiguration> branchConfigurations = new ArrayList<>();

	/** Validates whether this configuration is sensible. */
	public void checkConsistency() throws ProjectConfigurationException {
		if (branchConfigurations.isEmpty()) {
			throw new ProjectConfigurationException(
					"No branch configurations provided for commit granularity configuration!");
		}

		// A catch-all '.*' at the end guarantees that every branch gets a configuration; earlier
		// entries take precedence because the lookup returns the first match.
		if (!CollectionUtils.getLast(branchConfigurations).branchNamePattern.equals(".*")) {
			throw new ProjectConfigurationException(
					"The last branch configuration for commit granularity configuration must match all branches, i.e. be '.*'!");
		}

		ensureAgeBoundariesAsTimestamp();
		for (int i = 1; i < ageBoundariesAsTimestamp.size(); i++) {
			// Rejects equal neighbours too, so boundaries must be strictly descending (newest date
			// first).
			if (ageBoundariesAsTimestamp.get(i - 1) <= ageBoundariesAsTimestamp.get(i)) {
				throw new ProjectConfigurationException(
						"Age boundaries in commit granularity configuration must be sorted descending!");
			}
		}

		for (BranchCommitGranularityConfiguration branchConfiguration : branchConfigurations) {
			try {
				Pattern.compile(branchConfiguration.branchNamePattern);
			} catch (PatternSyntaxException e) {
				throw new ProjectConfigurationException(
						"Pattern '" + branchConfiguration.branchNamePattern
								+ "' in commit granularity configuration is not a valid regular expression: "
								+ e.getMessage(),
						e);
			}

			// Example: two boundaries split time into three periods, so each branch needs exactly
			// three periodicity values.
			if (branchConfiguration.periodicitySeconds.size() != ageBoundaries.size() + 1) {
				throw new ProjectConfigurationException(
						"Periodicity values in branch configuration must be one more than age boundaries!");
			}
		}
	}

	/** Caches {@link #ageBoundaries} as {@link #ageBoundariesAsTimestamp} */
	private void ensureAgeBoundariesAsTimestamp() throws ProjectConfigurationException {
		// Results are cached and reused; setAgeBoundaries resets this cache.
		if (ageBoundariesAsTimestamp != null) {
			return;
		}

		List<Long> timestamps = new ArrayList<>();
		for (String ageBoundary : ageBoundaries) {

			timestamps
					.add(ConnectorUtils.parseDate(ageBoundary).orElseThrow(() -> new ProjectConfigurationException(
							"Could not parse '" + ageBoundary + "' as date!")).toInstant().getEpochSecond()
							* 1000);
		}
		ageBoundariesAsTimestamp = timestamps;
	}

	/**
	 * Retrieves branch configuration based on input <code>branchName</code>
	 * through iterating {@link #branchConfigurations} and testing which
	 * configuration's pattern is matched.
	 */
	public Optional<BranchCommitGranularityConfiguration> getBranchGranularityConfiguration(String branchName) {
		for (BranchCommitGranularityConfiguration branchConfiguration : branchConfigurations) {
			if (branchConfiguration.includesBranch(branchName)) {
				return Optional.of(branchConfiguration);
			}
		}

		return Optional.empty();
	}

	/**
	 * Based on the passed <code>timestamp</code> determines which period is
	 * currently active to determine whether a commit should be included in the
	 * expanded detailed tree. This method assumes that {@link #ageBoundaries}
	 * are sorted in strictly descending order as otherwise its semantics are
	 * not well-defined.
	 */
	public int determinePeriodicityIndex(long timestamp) {
		try {
			ensureAgeBoundariesAsTimestamp();
		} catch (ProjectConfigurationException e) {
			// Parsing is expected to have succeeded in checkConsistency already, so a failure here
			// is treated as a programming error.
			throw new AssertionError(e);
		}

		// Example: boundaries [B0 > B1]. A timestamp below B1 gives 2; from B1 up to below B0
		// gives 1; B0 or later gives 0.
		for (int i = ageBoundariesAsTimestamp.size() - 1; i >= 0; i--) {
			if (timestamp < ageBoundariesAsTimestamp.get(i)) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * Distinguishes configurations which use coarse graining from those that do
	 * not. This is currently used to decide whether this logic should be applied.
	 */
	public boolean isAllCommits() {
		// Also true when there are no branch configurations at all, so coarse graining is skipped
		// in that case.
		return branchConfigurations.stream().allMatch(BranchCommitGranularityConfiguration::isAllCommits);
	}

	@Override
	public int hashCode() {
		return Objects.hash(ageBoundaries, branchConfigurations);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CommitGranularityConfiguration)) {
			return false;
		}

		CommitGranularityConfiguration other = (CommitGranularityConfiguration) obj;
		return Objects.equals(ageBoundaries, other.ageBoundaries)
				&& Objects.equals(branchConfigurations, other.branchConfigurations);
	}

	/** Sets the {@link #ageBoundaries}. */
	public void setAgeBoundaries(List<String> newBoundaries) {
		ageBoundaries = newBoundaries;
		ageBoundariesAsTimestamp = null;
	}

	/** Adds a new branch configuration */
	public void addBranchConfiguration(BranchCommitGranularityConfiguration branchConfiguration) {
		branchConfigurations.add(branchConfiguration);
	}

	/**
	 * Describes for a list of period values how commits inside this period are
	 * kept. For each period (determined using
	 * {@link CommitGranularityConfiguration#ageBoundaries}) the respective
	 * {@link #periodicitySeconds} value determines how; if it has value 0, then
	 * all commits are included in the configuration and if the value is larger
	 * than 0 then only the last commit in each respective periodicity bucket is
	 * included in the returned reference configuration.
	 */
	@ExportToTypeScript
	public static class BranchCommitGranularityConfiguration implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Regex pattern for assigning periodicity to the set of branches in
		 * which this repository connector watches.
		 */
		@JsonProperty("branchNamePattern")
		private final String branchNamePattern;

		/** Compiled version of {@link #branchNamePattern}, lazily initialized. */
		private transient Pattern compiledBranchNamePattern;

		/**
		 * Periodicity durations for coarse-graining. Must correspond in count to
		 * the {@link CommitGranularityConfiguration#ageBoundaries} in conjunction with the
		 * base periodicity information which is implied through adding another
		 * value.
		 * <p>
		 * The value used is selected by
		 * {@link CommitGranularityConfiguration#determinePeriodicityIndex(long)}; a
		 * value of 0 indicates that no commits should be eliminated whereas -1
		 * indicates that all nodes should be omitted. For other values commits
		 * are grouped into buckets by dividing their UNIX timestamp in seconds by
		 * the periodicity.
		 * */
		@JsonProperty("periodicitySeconds")
		@VisibleForTesting
		List<Integer> periodicitySeconds = new ArrayList<>();

		/** Constructor to allow instantiation using Jackson. */
		@JsonCreator
		public BranchCommitGranularityConfiguration(@JsonProperty("branchNamePattern") String branchNamePattern) {
			this.branchNamePattern = branchNamePattern;
		}

		/** Tests whether this branch configuration matches the provided branch name. */
		public boolean includesBranch(String branchName) {
			if (compiledBranchNamePattern == null) {
				// Compiled once per instance; the field is transient, so it is recompiled lazily
				// after deserialization.
				compiledBranchNamePattern = Pattern.compile(branchNamePattern);
			}
			return compiledBranchNamePattern.matcher(branchName).matches();
		}

		/** Retrieves one of the configured periodicities, used to skip less relevant commits. */
		public int getPeriodicitySeconds(int index) {
			// Throws IndexOutOfBoundsException if fewer values exist than the periodicity index
			// requires; checkConsistency enforces the count.
			return periodicitySeconds.get(index);
		}

		/** Tests whether this branch configuration includes all commits. */
		public boolean isAllCommits() {
			// An empty list counts as all commits.
			return periodicitySeconds.stream()
					.allMatch(periodicity -> periodicity == CommitGranularityConfiguration.ALL_COMMITS);
		}

		@Override
		public int hashCode() {
			return Objects.hash(branchNamePattern, periodicitySeconds);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof BranchCommitGranularityConfiguration)) {
				return false;
			}

			BranchCommitGranularityConfiguration other = (BranchCommitGranularityConfiguration) obj;
			return Objects.equals(branchNamePattern, other.branchNamePattern)
					&& Objects.equals(periodicitySeconds, other.periodicitySeconds);
		}

		/** Sets the {@link #periodicitySeconds}. */
		public void setPeriodicitySeconds(List<Integer> periodicitySeconds) {
			this.periodicitySeconds = periodicitySeconds;
		}
	}

}
