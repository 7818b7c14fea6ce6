/*
 * Carries, for JSON output, an analysis profile's name, the time and number of its latest version,
 * the languages it configures, and the profile version that each referencing project uses. The
 * project-to-code-scope map and the permissions flag come from the shared base class. The
 * history-based constructor reads the latest version and delegates to the full constructor. The
 * per-project versions start empty and are filled afterwards, one project at a time, through the
 * setter.
 */
package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileVersionedIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.ListMap;
import org.jspecify.annotations.Nullable;

/** Details on the usage of an analysis profile */
public class  AnalysisProfileUsageInfoWithProjects extends AnalysisProfileWithProjectsBase {
	@JsonProperty public final String analysisProfileName;
	@JsonProperty private final Long analysisProfileLastChanged;
	@JsonProperty private final Integer analysisProfileVersion;
	@JsonProperty private final Set<ELanguage> configuredLanguages = EnumSet.noneOf(ELanguage.class);
	/**
	 * Filled only by setReferencedProjectAnalysisProfileVersion; projects whose version is unknown
	 * are absent rather than mapped to null.
	 */
	@JsonProperty private final Map<PublicProjectId, Integer> analysisProfileVersionByProjectId = new HashMap<>();

	/**
	 * This constructor does not touch configuredLanguages, so that field serializes as an empty
	 * set.
	 */
	public AnalysisProfileUsageInfoWithProjects(String analysisProfileName,
			ListMap<PublicProjectId, CodeScopeName> codeScopesByReferencedProjectsInfos,
			boolean projectsMissingBecauseOfPermissions, Long analysisProfileLastChanged, int analysisProfileVersion) {
		super(codeScopesByReferencedProjectsInfos, projectsMissingBecauseOfPermissions);
		this.analysisProfileName = analysisProfileName;
		this.analysisProfileLastChanged = analysisProfileLastChanged;
		this.analysisProfileVersion = analysisProfileVersion;
	}

	public AnalysisProfileUsageInfoWithProjects(String analysisProfileName,
			ListMap<PublicProjectId, CodeScopeName> codeScopesByReferencedProjectsInfos,
			boolean projectsMissingBecauseOfPermissions,
			AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory history,
			Set<ELanguage> configuredLanguages) {
		// Takes both the timestamp and the version number from the same latest entry of the
		// history; a history with versions 1 to 3 yields lastEdited and versionNumber of version
		// 3.
		this(analysisProfileName, codeScopesByReferencedProjectsInfos, projectsMissingBecauseOfPermissions,
				history.getLatestVersion().lastEdited(), history.getLatestVersion().versionNumber(), configuredLanguages);
	}

	public AnalysisProfileUsageInfoWithProjects(String analysisProfileName,
			ListMap<PublicProjectId, CodeScopeName> codeScopesByReferencedProjectsInfos,
			boolean projectsMissingBecauseOfPermissions, Long analysisProfileLastChanged, int analysisProfileVersion,
			Set<ELanguage> configuredLanguages) {
		super(codeScopesByReferencedProjectsInfos, projectsMissingBecauseOfPermissions);
		this.analysisProfileName = analysisProfileName;
		this.analysisProfileVersion = analysisProfileVersion;
		this.analysisProfileLastChanged = analysisProfileLastChanged;
		// The given languages are added into the class's own EnumSet, so later changes to the
		// caller's set do not alter this object.
		this.configuredLanguages.addAll(configuredLanguages);
	}

	public void setReferencedProjectAnalysisProfileVersion(PublicProjectId projectId,
			@Nullable Integer analysisProfileVersion) {
		// A null version is dropped without changing the map; calling again for the same project
		// with a non-null version replaces the earlier value.
		if (analysisProfileVersion != null) {
			this.analysisProfileVersionByProjectId.put(projectId, analysisProfileVersion);
		}
	}
}
