/*
 * Holds the state shared by analysis-profile views: which code scopes of which projects reference
 * the profile, and whether some referencing projects were left out because of permissions.
 * Subclasses pass both values through this constructor. Only the flag can change after
 * construction, through its setter.
 */
package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.ListMap;

public abstract class AnalysisProfileWithProjectsBase {
	@JsonProperty private final ListMap<PublicProjectId, CodeScopeName> codeScopesByReferencedProjectIds;
	/**
	 * Not final so that callers can set it after construction, for example once they find that
	 * some projects were filtered out.
	 */
	@JsonProperty private boolean projectsMissingBecauseOfPermissions;

	protected AnalysisProfileWithProjectsBase(ListMap<PublicProjectId, CodeScopeName> codeScopesByReferencedProjects,
			boolean projectsMissingBecauseOfPermissions) {
		// Stores a new ListMap built from the argument instead of keeping the caller's instance.
		this.codeScopesByReferencedProjectIds = new ListMap<>(codeScopesByReferencedProjects);
		this.projectsMissingBecauseOfPermissions = projectsMissingBecauseOfPermissions;
	}

	/**
	 * Returns the held map itself, so changes made by the caller show up in later serialization.
	 */
	public ListMap<PublicProjectId, CodeScopeName> getCodeScopesByReferencedProjectIds() {
		return codeScopesByReferencedProjectIds;
	}

	public boolean areProjectsMissingBecauseOfPermissions() {
		return projectsMissingBecauseOfPermissions;
	}

	public void setProjectsMissingBecauseOfPermissions(boolean projectsMissingBecauseOfPermissions) {
		this.projectsMissingBecauseOfPermissions = projectsMissingBecauseOfPermissions;
	}
}
