package com.melnevo.index.backup.write;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Options describing which data the backup to export contains. */
@IndexValueClass
public class BackupExportOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/** If true, global information is included in the backup. */
	@JsonProperty
	private boolean exportGlobalData = false;

	/** If true, all projects are included in the backup. */
	@JsonProperty
	private boolean includeAllProjects = false;

	/** If includeAllProjects == false, this specifies the projects to include in this export. */
	@JsonProperty
	private final Set<PublicProjectId> includedProjects = new HashSet<>();

	/** If true, an encryption key specific to this Melnevo instance is used for the backup. */
	@JsonProperty
	private boolean useLocalCryptoKey = false;

	/** The target to copy this backup to. */
	@JsonProperty
	private String backupTarget;

	/**
	 * Replaced wholesale by the setter, so callers share the set they pass in rather than a copy.
	 */
	@JsonProperty
	private Set<EBackupExportExcludeOptions> exportExcludeOptions = new HashSet<>();

	/** Options for uploading recent (non-image) data to external services. */
	@JsonProperty
	private final List<ExternalUploadExportOption> externalUploadExportOptions = new ArrayList<>();

	/** If true, global information is included in the backup. */
	public boolean isExportGlobalData() {
		return exportGlobalData;
	}

	/** Returns true if the given project is included in the backup. */
	public boolean isProjectIncluded(PublicProjectId project) {
		// Any project passes once includeAllProjects is set, even one never added to
		// includedProjects.
		return includeAllProjects || includedProjects.contains(project);
	}

	public String getBackupTarget() {
		return backupTarget;
	}

	/**
	 * If true, global information is included in the backup.
	 * 
	 */
	public BackupExportOptions setExportGlobalData(boolean value) {
		this.exportGlobalData = value;
		return this;
	}

	/**
	 * Includes all projects in the backup.
	 * 
	 */
	public BackupExportOptions setIncludeAllProjects(boolean value) {
		this.includeAllProjects = value;
		return this;
	}

	/**
	 * Includes the given project in the backup.
	 * 
	 */
	public BackupExportOptions addIncludedProject(PublicProjectId id) {
		this.includedProjects.add(id);
		return this;
	}

	/**
	 * Returns all projects that should always be included in this backup. {@link #includeAllProjects} overrides
	 * this setting.
	 */
	public Set<PublicProjectId> getAllIncludedProjects() {
		// Callers see a read-only view, so projects can only be added through addIncludedProject.
		return CollectionUtils.asUnmodifiable(includedProjects);
	}

	public Set<EBackupExportExcludeOptions> getExportExcludeOptions() {
		return this.exportExcludeOptions;
	}

	public void setExportExcludeOptions(Set<EBackupExportExcludeOptions> exportExcludeOptions) {
		this.exportExcludeOptions = exportExcludeOptions;
	}

	/**
	 * Sets the target to copy this backup to.
	 *
	 */
	public BackupExportOptions setBackupTarget(String backupTarget) {
		this.backupTarget = backupTarget;
		return this;
	}

	/**
	 * Returns the ID of the single project covered by this export, if the export covers exactly one project and no
	 * global data.
	 */
	public Optional<PublicProjectId> getSingleProjectId() {
		// Global data or all projects means the export spans more than one scope, so no single
		// project is reported even if exactly one was added.
		if (isExportGlobalData() || includeAllProjects || includedProjects.size() != 1) {
			return Optional.empty();
		}
		// Exactly one element remains here, so any element is that project.
		return Optional.of(CollectionUtils.getAny(includedProjects));
	}

	/** Options for uploading recent (non-image) data to external services. */
	public List<ExternalUploadExportOption> getExternalUploadExportOptions() {
		// Returns the live list; changes made through it alter these options.
		return externalUploadExportOptions;
	}

	/** Adds an external upload export option. */
	public void addExternalUploadExportOption(ExternalUploadExportOption rule) {
		this.externalUploadExportOptions.add(rule);
	}
}
