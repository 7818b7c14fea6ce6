package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The basic information on a project kept in the project index: its ids, name, parent and state flags.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public class ProjectInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The id under which the project's data is stored. */
	@JsonProperty("internalId")
	private final InternalProjectId internalId;

	/** The id of the project in an external storage backend. */
	@JsonProperty("externalStorageProjectMappingId")
	private final @Nullable ExternalStorageProjectMappingId externalStorageProjectMappingId;

	/** The public ids (the first is the primary one, the others are aliases). */
	@JsonProperty("publicIds")
	private final List<PublicProjectId> publicIds;

	/** The internal id of the parent project, if any. */
	@JsonProperty("parentProjectId")
	private final @Nullable InternalProjectId parentProjectId;

	/** The name of the project. */
	@JsonProperty("name")
	private final String name;

	/** The description of the project. */
	@JsonProperty("description")
	private final @Nullable String description;

	/** When the project was created. */
	@JsonProperty("creationTimestamp")
	private long creationTimestamp;

	/** The branch the UI shows first. */
	@JsonProperty("preselectedUIBranch")
	private final @Nullable String preselectedUIBranch;

	/** The default branch of the project. */
	@JsonProperty("defaultBranch")
	private final @Nullable String defaultBranch;

	/** Whether the project is being deleted. */
	@JsonProperty("deleting")
	private boolean deleting;

	/** Whether the project is being reanalyzed. */
	@JsonProperty("reanalyzing")
	private boolean reanalyzing;

	/** Whether data is being copied into the project. */
	@JsonProperty("copyingData")
	private boolean copyingData;

	/** Whether the configuration of the project was completed (e.g. a child project's parent existed). */
	@JsonProperty("configurationCompleted")
	private boolean configurationCompleted = true;

	/** Constructor. */
	@JsonCreator
	public ProjectInfo(@JsonProperty("internalId") InternalProjectId internalId,
			@JsonProperty("externalStorageProjectMappingId") @Nullable ExternalStorageProjectMappingId externalStorageProjectMappingId,
			@JsonProperty("name") String name, @JsonProperty("publicIds") List<PublicProjectId> publicIds,
			@JsonProperty("parentProjectId") @Nullable InternalProjectId parentProjectId,
			@JsonProperty("description") @Nullable String description,
			@JsonProperty("creationTimestamp") long creationTimestamp,
			@JsonProperty("preselectedUIBranch") @Nullable String preselectedUIBranch,
			@JsonProperty("defaultBranch") @Nullable String defaultBranch) {
		if (publicIds == null || publicIds.isEmpty()) {
			throw new IllegalArgumentException("At least one public ID needs to be provided.");
		}
		this.internalId = Objects.requireNonNull(internalId);
		this.externalStorageProjectMappingId = externalStorageProjectMappingId;
		this.name = name;
		this.publicIds = new ArrayList<>(publicIds);
		this.parentProjectId = parentProjectId;
		this.description = description;
		this.creationTimestamp = creationTimestamp;
		this.preselectedUIBranch = preselectedUIBranch;
		this.defaultBranch = defaultBranch;
	}

	/** Returns the internal id. */
	public InternalProjectId getInternalId() {
		return internalId;
	}

	/** Returns the internal id as string, the key of the project in the project index. */
	@JsonIgnore
	public String getId() {
		return internalId.toString();
	}

	/** Returns the id of the project in an external storage backend. */
	public @Nullable ExternalStorageProjectMappingId getExternalStorageProjectMappingId() {
		return externalStorageProjectMappingId;
	}

	/** Returns all public ids, the primary one first. */
	public List<PublicProjectId> getPublicIds() {
		return List.copyOf(publicIds);
	}

	/** Returns the primary public id. */
	@JsonIgnore
	public PublicProjectId getPrimaryPublicId() {
		return publicIds.get(0);
	}

	/** Returns the primary public id as string (for display and for logs). */
	@JsonIgnore
	public String getProjectAliasOrId() {
		return getPrimaryPublicId().toString();
	}

	/** Returns the first public id after the primary one, if any (the project's alias). */
	@JsonIgnore
	public @Nullable String getAlias() {
		if (publicIds.size() < 2) {
			return null;
		}
		return publicIds.get(1).toString();
	}

	/** Returns the internal id of the parent project. */
	@JsonIgnore
	public Optional<InternalProjectId> getParentProjectId() {
		return Optional.ofNullable(parentProjectId);
	}

	/** Returns the name of the project. */
	public String getName() {
		return name;
	}

	/** Returns the description of the project. */
	public @Nullable String getDescription() {
		return description;
	}

	/** Returns when the project was created. */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/** Sets when the project was created. */
	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	/** Returns the branch the UI shows first. */
	public @Nullable String getPreselectedUIBranch() {
		return preselectedUIBranch;
	}

	/** Returns the default branch of the project. */
	public @Nullable String getDefaultBranch() {
		return defaultBranch;
	}

	/** Whether the project is being deleted. */
	public boolean isDeleting() {
		return deleting;
	}

	/** Sets whether the project is being deleted. */
	public void setDeleting(boolean deleting) {
		this.deleting = deleting;
	}

	/** Whether the project is being reanalyzed. */
	public boolean isReanalyzing() {
		return reanalyzing;
	}

	/** Sets whether the project is being reanalyzed. */
	public void setReanalyzing(boolean reanalyzing) {
		this.reanalyzing = reanalyzing;
	}

	/** Whether the project is being deleted or reanalyzed; its data must not be used then. */
	@JsonIgnore
	public boolean isDeletingOrReanalyzing() {
		return deleting || reanalyzing;
	}

	/** Whether data is being copied into the project. */
	public boolean isCopyingData() {
		return copyingData;
	}

	/** Sets whether data is being copied into the project. */
	public void setCopyingData(boolean copyingData) {
		this.copyingData = copyingData;
	}

	/** Whether the configuration of the project was completed. */
	public boolean isConfigurationCompleted() {
		return configurationCompleted;
	}

	/** Sets whether the configuration of the project was completed. */
	public void setConfigurationCompleted(boolean configurationCompleted) {
		this.configurationCompleted = configurationCompleted;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getProjectAliasOrId() + " (" + internalId + ")";
	}
}
