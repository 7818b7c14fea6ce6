/*
 * Describes one retrospective as a quality artifact, adding per-project notes, an optional
 * generated report ID, extra project/branch paths and an optional generatedBy value. The JSON
 * constructor passes an empty notes map to the full constructor, because notes are excluded from
 * JSON; notes are only added through the full constructor or setNote. Both constructors copy the
 * given notes and projects into the object's own final collections. Equality and hashing use only
 * the metadata, the profile and the notes, so reportId, generatedBy and additionalProjects do not
 * affect them.
 */
package com.melnevo.index.quality_report.retrospective;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.QualityArtifactDescriptor;
import com.melnevo.index.quality_report.QualityArtifactMetaInfo;
import com.melnevo.index.quality_report.QualityArtifactProfile;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Represents a snapshot of the quality at a specific point in time, together with per-project notes and the ID of
 * the generated report.
 */
@IndexValueClass(containedInBackup = true)
@SuppressWarnings("unused")
public class Retrospective extends QualityArtifactDescriptor {

	private static final long serialVersionUID = 1L;

	/** Per-project notes. These are excluded from the default Jackson serialization. */
	@JsonIgnore
	private final Map<PublicProjectId, String> notes = new HashMap<>();

	/** Generated report */
	@JsonProperty
	private @Nullable String reportId;

	/**
	 * Final list filled by copying in the constructor. The getter returns this same list, so
	 * callers who change it change the retrospective.
	 */
	@JsonProperty
	private final List<ProjectBranchPath> additionalProjects = new ArrayList<>();

	/**
	 * Nullable value that can be changed through setGeneratedBy and is not part of equality.
	 */
	@JsonProperty
	private @Nullable String generatedBy;

	/**
	 * @param qualityArtifactProfile      Settings of the retrospective, including the default project setting.
	 * @param additionalProjects          Other projects that should be referenced by the retrospective in addition
	 * 									to the default project.
	 */
	@JsonCreator
	public Retrospective(@JsonProperty QualityArtifactMetaInfo metaInfo,
						 @JsonProperty QualityArtifactProfile qualityArtifactProfile,
						 @JsonProperty List<ProjectBranchPath> additionalProjects,
						 @JsonProperty @Nullable String reportId,
						 @JsonProperty @Nullable String generatedBy) {
		this(metaInfo, qualityArtifactProfile, additionalProjects, Collections.emptyMap(), reportId, generatedBy);
	}

	public Retrospective(
			QualityArtifactMetaInfo metaInfo,
			QualityArtifactProfile qualityArtifactProfile,
			List<ProjectBranchPath> additionalProjects, Map<PublicProjectId, String> notes,
			@Nullable String reportId,
			@Nullable String generatedBy) {
		super(metaInfo, qualityArtifactProfile);
		this.reportId = reportId;
		this.generatedBy = generatedBy;
		// Copies the entries instead of keeping the caller's map and list, so later changes to
		// those arguments do not reach this object. This also lets the unmodifiable empty map from
		// the JSON constructor be used.
		this.notes.putAll(notes);
		this.additionalProjects.addAll(additionalProjects);
	}

	public @Nullable String getReportId() {
		return reportId;
	}

	public void setReportId(@Nullable String reportId) {
		this.reportId = reportId;
	}

	/**
	 * Puts the default project first, then each additional project in order, and keeps duplicates;
	 * a default of A with additional A and B gives [A, A, B].
	 */
	public List<PublicProjectId> getReferencedProjects() {
		List<PublicProjectId> referencedProjects = new ArrayList<>();
		referencedProjects.add(getQualityArtifactProfile().getDefaultProjectSetting().getProjectId());
		for (ProjectBranchPath additionalProject : additionalProjects) {
			referencedProjects.add(additionalProject.getProjectId());
		}
		return referencedProjects;
	}

	public List<ProjectBranchPath> getAdditionalProjects() {
		return additionalProjects;
	}

	public @Nullable String getGeneratedBy() {
		return generatedBy;
	}

	public void setGeneratedBy(@Nullable String generatedBy) {
		this.generatedBy = generatedBy;
	}

	public Map<PublicProjectId, String> getNotes() {
		// Read-only view of the live map. Changes go through setNote, which replaces any existing
		// note for the same project.
		return Collections.unmodifiableMap(notes);
	}

	public void setNote(PublicProjectId projectId, String notes) {
		this.notes.put(projectId, notes);
	}

	@Override
	public int hashCode() {
		// Uses the same three parts as equals, so equal retrospectives hash alike. Two
		// retrospectives that differ only in reportId count as equal.
		return Objects.hash(getQualityArtifactProfile(), getMetaInfo(), notes);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Compares exact classes, so an instance of a subclass is never equal to a plain
		// Retrospective.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Retrospective other = (Retrospective) obj;
		return Objects.equals(getMetaInfo(), other.getMetaInfo()) &&
				Objects.equals(getQualityArtifactProfile(), other.getQualityArtifactProfile())
				&& Objects.equals(notes, other.notes);
	}

}
