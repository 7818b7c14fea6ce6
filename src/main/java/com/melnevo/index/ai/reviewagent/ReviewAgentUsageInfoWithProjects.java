/*
 * Holds one review agent's metadata and the projects that reference it, serialized to JSON through
 * the annotated fields. ReviewAgentUtils creates it in buildUsageInfo, where name, version and
 * last-changed are all null when no agent with the id exists. It then adds each viewable project
 * and sets the permission flag for each hidden one.
 */
package com.melnevo.index.ai.reviewagent;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Info about a review agent and the projects that reference it. Note that the
 * review agent metadata may be <code>null</code> if no review agent with the
 * given id exists.
 */
@NullMarked
public class ReviewAgentUsageInfoWithProjects {

	@JsonProperty
	private final String reviewAgentId;

	@JsonProperty
	private final @Nullable String reviewAgentName;

	@JsonProperty
	private final @Nullable Integer reviewAgentVersion;

	@JsonProperty
	private final @Nullable Long reviewAgentLastChanged;

	/**
	 * Keeps projects in the order they were added, and adding the same id twice leaves a single
	 * entry.
	 */
	@JsonProperty
	private final Set<PublicProjectId> referencedProjectIds = new LinkedHashSet<>();

	/**
	 * ReviewAgentUtils only ever sets this to true, and it does so when the user lacks VIEW
	 * permission on a referencing project.
	 */
	@JsonProperty
	private boolean projectsMissingBecauseOfPermissions = false;

	public ReviewAgentUsageInfoWithProjects(String reviewAgentId, @Nullable String reviewAgentName,
			@Nullable Integer reviewAgentVersion, @Nullable Long reviewAgentLastChanged) {
		this.reviewAgentId = reviewAgentId;
		this.reviewAgentName = reviewAgentName;
		this.reviewAgentVersion = reviewAgentVersion;
		this.reviewAgentLastChanged = reviewAgentLastChanged;
	}

	public void addReferencedProject(PublicProjectId projectId) {
		referencedProjectIds.add(projectId);
	}

	/**
	 * Returns the internal set itself, so any change made through it also changes the serialized
	 * projects.
	 */
	public Set<PublicProjectId> getReferencedProjectIds() {
		return referencedProjectIds;
	}

	public void setProjectsMissingBecauseOfPermissions(boolean projectsMissingBecauseOfPermissions) {
		this.projectsMissingBecauseOfPermissions = projectsMissingBecauseOfPermissions;
	}

	public boolean areProjectsMissingBecauseOfPermissions() {
		return projectsMissingBecauseOfPermissions;
	}
}
