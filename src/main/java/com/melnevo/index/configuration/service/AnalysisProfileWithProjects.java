/*
 * Pairs a full analysis profile with the projects and code scopes that reference it, adding the
 * profile as a JSON property on top of the shared base fields.
 */
package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.ListMap;

/** Wrapper for an analysis profile with the list of projects that use it. */
public class AnalysisProfileWithProjects extends AnalysisProfileWithProjectsBase {

	/**
	 * Serialized next to the base class's project map and permissions flag, so the JSON carries
	 * the whole profile rather than only its name.
	 */
	@JsonProperty private final AnalysisProfile analysisProfile;

	public AnalysisProfileWithProjects(AnalysisProfile analysisProfile,
			ListMap<PublicProjectId, CodeScopeName> codeScopesByReferencedProjectsInfos,
			boolean projectsMissingBecauseOfPermissions) {
		super(codeScopesByReferencedProjectsInfos, projectsMissingBecauseOfPermissions);
		this.analysisProfile = analysisProfile;
	}
}
