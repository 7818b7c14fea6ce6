package com.melnevo.index.backup.read;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Import options to use when importing a backup stored via {@link BackupExportOptions}.
 */
@IndexValueClass
public class BackupImportOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The backups URIs we want to import. */
	@JsonProperty
	private final List<String> importUris = new ArrayList<>();

	/**
	 * If set to true, the global data contained in the backup will also be imported.
	 * Useful for importing entire customer instances.
	 */
	@JsonProperty
	private boolean importGlobalData = false;

	/**
	 * If true, the import will only import data for projects which already exist on
	 * the instance. This allows customers to only import (for example) diff data for historical data so they don't need
	 * to re-import the entire backup or fix missing diff data.
	 */
	@JsonProperty
	private boolean skipNewProjects = false;

	/** Skip partition validation for imported stores. */
	@JsonProperty
	private boolean skipValidation = false;

	/** Enable shadow mode for imported projects. */
	@JsonProperty
	private boolean enableShadowMode = false;

	/**
	 * If {@link #enableShadowMode} is set, this determines whether the backup
	 * should be deleted after import.
	 */
	@JsonProperty
	private boolean deleteAfterImport = false;

	/** The instance credentials used for shadow mode afterwards. */
	@JsonProperty
	private @Nullable InstanceCredentials instanceCredentials = null;

	/** The findings lookup url that is used in shadow mode */
	@JsonProperty("findingLookupUrl")
	private @Nullable URI findingLookupURL = null;

	/** Returns true if global data in the backup should be imported. */
	public boolean isImportGlobalData() {
		return importGlobalData;
	}

	/** Returns the import URIs. */
	public List<String> getImportUris() {
		// The list itself is returned, so callers that add to or clear it change these options
		// directly.
		return importUris;
	}

	/** Add an import URI. */
	public BackupImportOptions addImportUri(URI importUri) {
		// Stored as its string form, so the list serializes as plain strings; a null URI throws
		// here.
		importUris.add(importUri.toString());
		return this;
	}

	/** Sets whether global data should be imported. */
	public BackupImportOptions setImportGlobalData(boolean importGlobalData) {
		this.importGlobalData = importGlobalData;
		return this;
	}

	/** Returns whether new projects should be skipped during import. */
	public boolean isSkipNewProjects() {
		return skipNewProjects;
	}

	/** Sets whether to skip new projects. */
	public BackupImportOptions setSkipNewProjects(boolean skipNewProjects) {
		this.skipNewProjects = skipNewProjects;
		return this;
	}

	/**
	 * Whether stores are validated. Validation means that the content key order is
	 * correct and that the partition prefix of the content key matches the
	 * partition key.
	 */
	public boolean isSkipValidation() {
		return skipValidation;
	}

	/** See {@link #isSkipValidation()}. */
	public BackupImportOptions setSkipValidation(boolean skipValidation) {
		this.skipValidation = skipValidation;
		return this;
	}

	/**
	 * Shadow mode decides whether deleteAfterImport, instanceCredentials and the finding lookup
	 * URL are relevant at all.
	 */
	public boolean isEnableShadowMode() {
		return enableShadowMode;
	}

	public BackupImportOptions setEnableShadowMode(boolean shadowMode) {
		this.enableShadowMode = shadowMode;
		return this;
	}

	/**
	 * Only has meaning when shadow mode is enabled; on its own the flag is just stored.
	 */
	public boolean isDeleteAfterImport() {
		return deleteAfterImport;
	}

	public BackupImportOptions setDeleteAfterImport(boolean deleteAfterImport) {
		this.deleteAfterImport = deleteAfterImport;
		return this;
	}

	/**
	 * Returns the instance credentials for the instance the imported projects should be moved to.
	 */
	public @Nullable InstanceCredentials getInstanceCredentials() {
		return instanceCredentials;
	}

	/**
	 * Sets instance credentials
	 */
	public BackupImportOptions setInstanceCredentials(InstanceCredentials instanceCredentials) {
		// No null check here, but the field may still be null when this setter is never called.
		this.instanceCredentials = instanceCredentials;
		return this;
	}

	/**
	 * Set finding lookup url for commit info findings
	 */
	public BackupImportOptions setFindingLookupURL(@Nullable URI findingLookupURL) {
		this.findingLookupURL = findingLookupURL;
		return this;
	}

	/**
	 * Returns the finding lookup url for commit info findings
	 */
	public @Nullable URI getFindingLookupURL() {
		return findingLookupURL;
	}

}
