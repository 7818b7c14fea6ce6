package com.melnevo.index.migration.v88_project_alias;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Mirrored at version 89 for migration. */
public class V89CommitGranularityConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	/** Age boundaries (do not start necessarily at the front). */
	private List<String> ageBoundaries = new ArrayList<>();

	@JsonProperty
	/** Branch-specific configurations. */
	private final List<BranchCommitGranularityConfiguration> branchConfigurations = new ArrayList<>();

	/** Configuration for individual branches. */
	public static class BranchCommitGranularityConfiguration implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty
		/** Pattern that selects branches. */
		private final String branchNamePattern;

		/**
		 * Example: with three age windows and [60, 3600], the second and third windows both use
		 * 3600 seconds.
		 */
		@JsonProperty
		/**
		 * The granularity, i.e. periodicity in seconds, for all age windows, starting with the
		 * current (i.e. youngest) window. If not all windows are considered in this list, the last
		 * entry will be reused multiple times.
		 */
		private List<Integer> periodicitySeconds = new ArrayList<>();

		/** Constructor. */
		@JsonCreator
		public BranchCommitGranularityConfiguration(@JsonProperty String branchNamePattern) {
			// Only the pattern comes through the creator. The periodicity list is filled by field
			// injection and starts empty.
			this.branchNamePattern = branchNamePattern;
		}
	}

}
