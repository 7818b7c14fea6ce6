package com.melnevo.service.commits;

import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.IRepositoryLogEntry;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Used to filter repository logs using parameters in the URI query.
 */
public class RepositoryLogFilterBase {

	/**
	 * Parameter name.
	 */
	public static final String COMMIT_TYPES = "commit-types";

	/**
	 * Name of the parameter to apply an commit attribute filter.
	 */
	private static final String COMMIT_ATTRIBUTE = "commit-attribute";

	/**
	 * Name of the filter for excluding other branches.
	 */
	private static final String EXCLUDE_OTHER_BRANCHES = "exclude-other-branches";

	/**
	 * Name of the filter for excluding empty commits.
	 */
	private static final String EXCLUDE_EMPTY_COMMITS = "exclude-empty-commits";

	/**
	 * If empty, all commit types are included in the result.
	 */
	@Parameter(description = "The commit types to show or hide. If omitted, commits for all types are returned.")
	@QueryParam(COMMIT_TYPES)
	protected Set<ECommitType> commitTypes;

	/**
	 * The commit attribute to filter by.
	 */
	@Parameter(description = "The commit attribute to filter by.")
	@QueryParam(COMMIT_ATTRIBUTE)
	@DefaultValue("IS_ANY_COMMIT")
	protected ECommitAttribute commitAttribute;

	/**
	 * Whether to exclude commits on other branches.
	 */
	@Parameter(description = "Option whether to filter out commits, that belong to other branches.")
	@QueryParam(EXCLUDE_OTHER_BRANCHES)
	protected boolean excludeOtherBranches;

	/**
	 * Whether to exclude empty commits.
	 */
	@Parameter(description = "Option whether to filter out commits, that are empty.")
	@QueryParam(EXCLUDE_EMPTY_COMMITS)
	protected boolean excludeEmptyCommits;

	/** The current branch name, used to exclude commits of other branches. Not part of the user interface. */
	@Hidden
	protected String filteringBranchName;

	public RepositoryLogFilterBase(Set<ECommitType> commitTypes, ECommitAttribute commitAttribute,
								   boolean excludeOtherBranches, boolean excludeEmptyCommits, String filteringBranchName) {
		// Stores the set it is given, not a copy; RepositoryLogFilter adds to this set later, so
		// callers must pass a mutable set.
		this.commitTypes = commitTypes;
		this.commitAttribute = commitAttribute;
		this.excludeOtherBranches = excludeOtherBranches;
		this.excludeEmptyCommits = excludeEmptyCommits;
		this.filteringBranchName = filteringBranchName;
	}

	public RepositoryLogFilterBase() {
		// necessary for JAX-RS.
	}

	/**
	 * Removes all log entries whose commit types do not intersect with {@link #commitTypes}.
	 */
	protected <T extends IRepositoryLogEntry> void removeCommitsFromUnmatchedTypes(Collection<T> relevantEntries) {
		// Null entries are kept by this step, not removed; an entry is removed when none of its
		// commit types is among commitTypes.
		relevantEntries.removeIf(logEntry -> logEntry != null
				&& CollectionUtils
				.intersectionSet(commitTypes, logEntry.getCommitTypes()).isEmpty());
	}

	/**
	 * Removes all log entries from the given log, that do not belong to the current branch.
	 */
	protected <T extends IRepositoryLogEntry> void excludeCommitsOfOtherBranches(Collection<T> logEntries) {
		if (!excludeOtherBranches) {
			return;
		}
		// filteringBranchName must be set before this runs, either through the constructor or
		// through setFilteringOptions.
		logEntries.removeIf(logEntry -> !logEntry.getCommit().isOnBranch(filteringBranchName));
	}

	/**
	 * Removes all empty log entries from the given log.
	 */
	protected <T extends IRepositoryLogEntry> void excludeEmptyCommits(Collection<T> logEntries) {
		if (!excludeEmptyCommits) {
			return;
		}
		// Only runs when the empty-commits query flag is set.
		logEntries.removeIf(IRepositoryLogEntry::isEmpty);
	}
}
