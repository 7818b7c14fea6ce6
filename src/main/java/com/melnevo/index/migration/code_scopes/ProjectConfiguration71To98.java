/*
 * Holds one project's configuration as a Jackson-mapped model for the migration step, with JSON
 * properties read straight from the annotated fields. Both constructors guarantee a non-null
 * internal ID and external storage mapping ID, creating fresh ones when none are supplied. They
 * also route public IDs through setPublicIds so that the list is never empty. Optional parts such
 * as the embedded profile, branching configuration and preselected UI branch stay null until their
 * setters are called, and setDefaultBranchingConfiguration fills the branching part with a
 * two-rule default.
 */
package com.melnevo.index.migration.code_scopes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectBranchingConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ProjectConfiguration71To98 {

	@JsonProperty
	private          String                  name;
	@JsonProperty
	private          InternalProjectId       internalId;
	@JsonProperty
	private final @Nullable   ExternalStorageProjectMappingId externalStorageProjectMappingId;
	@JsonProperty
	private   List<PublicProjectId>    publicIds;
	@JsonProperty
	private @Nullable  IProjectId parentProjectId;
	@JsonProperty
	private @Nullable  String    description;
	@JsonProperty
	private @Nullable  String    profile;
	@JsonProperty
	private @Nullable  AnalysisProfile embeddedProfile;
	@JsonProperty
	private @Nullable  MetricThresholdConfiguration metricThresholdConfiguration;
	@JsonProperty
	private @Nullable ProjectBranchingConfiguration branchingConfiguration;
	@JsonProperty
	private @Nullable  String externalStorageBackend;
	@JsonProperty
	private final     List<ConnectorConfiguration> connectors;
	@JsonProperty
	private           @Nullable String preselectedUIBranch;

	public @Nullable String getPreselectedUIBranch() {
		return preselectedUIBranch;
	}

	public void setPreselectedUIBranch(@Nullable String preselectedUIBranch) {
		this.preselectedUIBranch = preselectedUIBranch;
	}

	/**
	 * Maps the deserialized properties. Description, parent project, metric thresholds and
	 * branching stay null here, and a missing or empty publicIds list fails in setPublicIds.
	 */
	@JsonCreator
	public ProjectConfiguration71To98(@JsonProperty String name, @JsonProperty @Nullable InternalProjectId internalId,
			@JsonProperty @Nullable ExternalStorageProjectMappingId externalStorageProjectMappingId,
			@JsonProperty List<PublicProjectId> publicIds,
			@JsonProperty @Nullable String profile, @JsonProperty @Nullable String externalStorageBackend) {
		connectors = new ArrayList<>();
		this.name = name;
		// requireNonNullElseGet calls the factory only when the argument is null, so IDs present
		// in the input are kept unchanged.
		this.internalId = Objects.requireNonNullElseGet(internalId, InternalProjectId::create);
		this.externalStorageProjectMappingId = Objects.requireNonNullElseGet(externalStorageProjectMappingId,
				ExternalStorageProjectMappingId::create);
		setPublicIds(publicIds);
		this.profile = profile;
		this.externalStorageBackend = externalStorageBackend;
	}

	@VisibleForTesting
	public ProjectConfiguration71To98(String name, PublicProjectId publicId,
			@Nullable String profile) {
		connectors = new ArrayList<>();
		this.name = name;
		internalId = InternalProjectId.create();
		externalStorageProjectMappingId = ExternalStorageProjectMappingId.create();
		externalStorageBackend = null;
		this.profile = profile;
		// List.of yields an immutable one-element list and rejects a null publicId.
		setPublicIds(List.of(publicId));
	}

	/**
	 * Throws IllegalStateException for a null or empty list and leaves the previous value in
	 * place; otherwise it stores the given list object itself.
	 */
	public void setPublicIds(List<PublicProjectId> publicIds) {
		Preconditions.checkState(!CollectionUtils.isNullOrEmpty(publicIds),
				"At least one public ID needs to be provided.");
		this.publicIds = publicIds;
	}

	public void setBranchingConfiguration(@Nullable ProjectBranchingConfiguration branchingConfiguration) {
		this.branchingConfiguration = branchingConfiguration;
	}

	/**
	 * Sets the default branching configuration of this project.
	 */
	public void setDefaultBranchingConfiguration() {
		setBranchingConfiguration(createDefaultBranchingConfiguration());
	}

	/**
	 * Builds a new object on each call, so projects never share one instance. The main, master,
	 * trunk and release branches get "1 year", and the catch-all pattern added after them gets "3
	 * months".
	 */
	private static @NonNull ProjectBranchingConfiguration createDefaultBranchingConfiguration() {
		ProjectBranchingConfiguration branchingConfiguration = new ProjectBranchingConfiguration();
		branchingConfiguration.addBranchConfiguration(
				new ProjectBranchingConfiguration.BranchConfiguration("main|master|trunk|release.*", "1 year"));
		branchingConfiguration.addBranchConfiguration(new ProjectBranchingConfiguration.BranchConfiguration(".*", "3 months"));
		return branchingConfiguration;
	}

	public void setEmbeddedProfile(@Nullable AnalysisProfile embeddedProfile) {
		this.embeddedProfile = embeddedProfile;
	}

	public @Nullable AnalysisProfile getEmbeddedProfile() {
		return embeddedProfile;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setProfile(@Nullable String profile) {
		this.profile = profile;
	}

}
