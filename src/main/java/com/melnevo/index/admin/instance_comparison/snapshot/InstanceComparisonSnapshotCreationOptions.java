package com.melnevo.index.admin.instance_comparison.snapshot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Parameters for the creation of an instance comparison snapshot.
 */
@IndexValueClass
public class InstanceComparisonSnapshotCreationOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These names are the JSON keys of the field and the creator parameter, so both sides must use
	 * the same constant or the value is lost on reading.
	 */
	private static final String PROJECTS_OR_ALIASES_PROPERTY = "projectsOrAliases";
	private static final String DETAILED_SNAPSHOT_PROPERTY = "detailed";

	@JsonProperty
	private final String username;

	@JsonProperty(PROJECTS_OR_ALIASES_PROPERTY)
	private final List<PublicProjectId> projectIds;

	@JsonProperty
	private final @Nullable String projectInclusionPattern;

	@JsonProperty
	private final @Nullable String projectExclusionPattern;

	@JsonProperty
	private final long endTimestamp;

	@JsonProperty(DETAILED_SNAPSHOT_PROPERTY)
	private final boolean detailedSnapshot;

	@JsonProperty
	private final @Nullable String branchName;

	/**
	 * endTimestamp is a boxed Long that is unboxed on assignment, so a missing JSON value throws a
	 * NullPointerException here.
	 */
	@JsonCreator
	public InstanceComparisonSnapshotCreationOptions(@JsonProperty String username,
													 @JsonProperty(PROJECTS_OR_ALIASES_PROPERTY) @NonNull List<PublicProjectId> projectIds,
													 @JsonProperty @Nullable String projectInclusionPattern,
													 @JsonProperty @Nullable String projectExclusionPattern,
													 @JsonProperty Long endTimestamp,
													 @JsonProperty(DETAILED_SNAPSHOT_PROPERTY) boolean detailedSnapshot,
													 @JsonProperty @Nullable String branchName) {
		this.username = username;
		this.projectIds = projectIds;
		this.projectInclusionPattern = projectInclusionPattern;
		this.projectExclusionPattern = projectExclusionPattern;
		this.endTimestamp = endTimestamp;
		this.detailedSnapshot = detailedSnapshot;
		this.branchName = branchName;
	}

	/** The user creating the task */
	public String getUsername() {
		return username;
	}

	/**
	 * An optional regex string. When provided, only analyze projects matching this inclusion pattern. If this is
	 * {@code null}, all projects will be analyzed.
	 */
	public @Nullable String getProjectInclusionPattern() {
		return projectInclusionPattern;
	}

	/**
	 * An optional regex string. When provided, only analyze projects that do NOT match this exclusion pattern. If this
	 * is {@code null}, no projects will be excluded.
	 */
	public @Nullable String getProjectExclusionPattern() {
		return projectExclusionPattern;
	}

	/**
	 * Timestamp for which to create the instance comparison. Each contribution must take care to pick exactly the most
	 * recent data item before or at that timestamp.
	 */
	public long getEndTimestamp() {
		return endTimestamp;
	}

	/** Returns the {@link #projectIds} filtered via {@link #projectInclusionPattern} and {@link #projectExclusionPattern} */
	public List<PublicProjectId> getFilteredProjectsIds() {
		// A new matcher is built on each call, so the result follows the current patterns and is
		// never cached.
		IncludeExcludeRegexSupport filteringSupport = new IncludeExcludeRegexSupport();
		// Null and empty patterns are both skipped: an empty inclusion pattern keeps every
		// project, not none.
		if (!StringUtils.isEmpty(projectInclusionPattern)) {
			filteringSupport.addIncludePattern(projectInclusionPattern);
		}
		if (!StringUtils.isEmpty(projectExclusionPattern)) {
			filteringSupport.addExcludePattern(projectExclusionPattern);
		}
		// Matching uses the project id's string form. Input order is kept, and an empty project
		// list gives an empty result.
		return CollectionUtils.filter(projectIds, projectId -> filteringSupport.isIncluded(projectId.toString()));
	}

	/** Whether to create a detailed snapshot */
	public boolean isDetailedSnapshot() {
		return detailedSnapshot;
	}

	/** Name of the branch the contributions use. */
	public @Nullable String getBranchName() {
		return branchName;
	}

}
