package com.melnevo.core.analysis.configuration.index.model;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.persistence.index.MetaIndex;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

/**
 * Which branches of a project are analyzed how far back: a list of branch patterns, each with the start date (e.g. a
 * time span before now) from which on commits are analyzed. The first pattern matching a branch applies.
 */
public class ProjectBranchingConfiguration implements MetaIndex.IMetaIndexEntry {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The branch configurations, in the order of their precedence. */
	@JsonProperty("branchConfigurations")
	private final List<BranchConfiguration> branchConfigurations = new ArrayList<>();

	/** Adds a branch configuration (with lower precedence than those added before). */
	public void addBranchConfiguration(BranchConfiguration branchConfiguration) {
		branchConfigurations.add(branchConfiguration);
	}

	/** Returns the branch configurations, in the order of their precedence. */
	public List<BranchConfiguration> getBranchConfigurations() {
		return Collections.unmodifiableList(branchConfigurations);
	}

	/** Returns the configuration of the given branch: the first whose pattern matches it. */
	public Optional<BranchConfiguration> getBranchConfiguration(String branchName) {
		return branchConfigurations.stream().filter(configuration -> configuration.matches(branchName)).findFirst();
	}

	/**
	 * Returns the earliest start timestamp of all branch configurations (commits before it are never analyzed), or
	 * empty if there is no branch configuration.
	 */
	public OptionalLong getMinimalStartTimestamp() {
		return branchConfigurations.stream().mapToLong(BranchConfiguration::getStartTimestamp).min();
	}

	/**
	 * Checks that the configuration is usable: there is at least one branch configuration and every branch pattern
	 * is a valid regular expression.
	 *
	 * @throws ProjectConfigurationException otherwise
	 */
	public void checkConsistency() throws ProjectConfigurationException {
		if (branchConfigurations.isEmpty()) {
			throw new ProjectConfigurationException("The branching configuration has no branch configuration.");
		}
		for (BranchConfiguration configuration : branchConfigurations) {
			try {
				Pattern.compile(configuration.branchPattern());
			} catch (PatternSyntaxException e) {
				throw new ProjectConfigurationException(
						"Invalid branch pattern '" + configuration.branchPattern() + "': " + e.getDescription(), e);
			}
		}
	}

	/** Two branching configurations are equal if they hold equal branch configurations in the same order. */
	@Override
	public boolean equals(Object other) {
		return other instanceof ProjectBranchingConfiguration that
				&& branchConfigurations.equals(that.branchConfigurations);
	}

	@Override
	public int hashCode() {
		return branchConfigurations.hashCode();
	}

	/**
	 * The configuration of the branches matching a pattern, read and written with the names the project configuration
	 * migrations write (e.g. {"branchNamePattern":".*","startDate":"no restriction"}); "branchPattern" and "timespan"
	 * are read as well.
	 *
	 * @param branchPattern the regular expression of the branch names
	 * @param timespan      from when on commits are analyzed, as {@link ConnectorUtils#parseDate(String)} reads it: a
	 *                      time span before now (e.g. "1 year", "3 months" or "2 weeks ago"), an ISO date or
	 *                      "no restriction"
	 */
	public record BranchConfiguration(
			@JsonProperty("branchNamePattern") @JsonAlias("branchPattern") String branchPattern,
			@JsonProperty("startDate") @JsonAlias("timespan") String timespan) implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		@JsonCreator
		public BranchConfiguration {
			if (ConnectorUtils.parseDate(timespan).isEmpty()) {
				throw new IllegalArgumentException("Invalid start date: " + timespan);
			}
		}

		/** Returns whether the branch pattern matches the given branch. */
		public boolean matches(String branchName) {
			return Pattern.matches(branchPattern, branchName);
		}

		/** Returns the timestamp (milliseconds) from which on the branch's commits are analyzed. */
		public long getStartTimestamp() {
			return ConnectorUtils.getTimestampForDate(timespan).orElseThrow();
		}
	}
}
