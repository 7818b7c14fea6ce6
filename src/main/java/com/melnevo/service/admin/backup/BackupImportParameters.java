package com.melnevo.service.admin.backup;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.jspecify.annotations.Nullable;

/** Parameters used when importing backups. */
public class BackupImportParameters {

	/**
	 * Several parts may be uploaded under the same backup field name.
	 */
	@Parameter(description = "The backups to import.")
	@ArraySchema(schema = @io.swagger.v3.oas.annotations.media.Schema(type = "string", format = "binary"))
	@FormDataParam("backup")
	private List<FormDataBodyPart> backup;

	@Parameter(description = "Path to the backup")
	@FormDataParam("backup-path")
	private String backupPath;

	/**
	 * The flags are boxed so an absent form field stays null; the getters turn null into false.
	 */
	@Parameter(description = "Whether to enable shadow mode right after import.")
	@FormDataParam("shadow-mode")
	private Boolean enableShadowMode;

	@Parameter(description = "Whether to skip new projects and only import backup data into existing projects.")
	@FormDataParam("skip-new-projects")
	private Boolean skipNewProjects;

	@Parameter(description = "Whether to skip the project validation on import")
	@FormDataParam("skip-project-validation")
	private Boolean skipProjectValidation;

	@Parameter(description = "Whether to skip importing global data")
	@FormDataParam("skip-global-data-import")
	private Boolean skipGlobalDataImport;

	@Parameter(description = "Path to the instance")
	@FormDataParam("remote-url")
	private String remoteUrl;

	@Parameter(description = "Remote user")
	@FormDataParam("remote-user")
	private String remoteUser;

	@Parameter(description = "Remote user access token")
	@FormDataParam("remote-access-token")
	private String accessToken;

	@Parameter(description = "Finding Lookup URL")
	@FormDataParam("finding-lookup-url")
	private @Nullable URI findingLookupUrl;

	/** Returns the backup bodies to import. */
	public List<FormDataBodyPart> getBackup() {
		return backup;
	}

	/** Sets the backup bodies to import. */
	public void setBackup(List<FormDataBodyPart> backup) {
		this.backup = backup;
	}

	/** Returns the path to the backup. */
	public String getBackupPath() {
		return backupPath;
	}

	/** Sets the path to the backup. */
	public void setBackupPath(String backupPath) {
		this.backupPath = backupPath;
	}

	/**
	 * Returns whether shadow mode should be enabled directly after import.
	 */
	public boolean isEnableShadowMode() {
		return Optional.ofNullable(enableShadowMode).orElse(false);
	}

	/**
	 * Sets whether shadow mode should be enabled directly after import.
	 */
	public void setEnableShadowMode(boolean enableShadowMode) {
		this.enableShadowMode = enableShadowMode;
	}

	/**
	 * Returns whether new projects should be skipped during import. If projects should be skipped, only data for
	 * projects already present in the system will be imported.
	 */
	public boolean isSkipNewProjects() {
		return Optional.ofNullable(skipNewProjects).orElse(false);
	}

	/** Returns whether project validation should be skipped during import. */
	public boolean isSkipProjectValidation() {
		return Optional.ofNullable(skipProjectValidation).orElse(false);
	}

	/** Sets whether project validation should be skipped during import. */
	public void setSkipProjectValidation(boolean skipProjectValidation) {
		this.skipProjectValidation = skipProjectValidation;
	}

	/** Indicates whether importing global data from the backup should be skipped. */
	public boolean isSkipGlobalDataImport() {
		return Optional.ofNullable(skipGlobalDataImport).orElse(false);
	}

	/** Toggle whether importing global data from the backup should be skipped. */
	public void setSkipGlobalDataImport(boolean skipGlobalDataImport) {
		this.skipGlobalDataImport = skipGlobalDataImport;
	}

	/** The path to the remote instance housing the backup */
	public String getRemoteUrl() { return remoteUrl; }

	/**
	 * The remote URL, user and token are stored as given; nothing here checks that they are
	 * complete.
	 */
	public void setRemoteUrl(String remoteUrl) { this.remoteUrl = remoteUrl; }

	/** The user used to authenticate against the remote instance */
	public String getRemoteUser() { return remoteUser; }

	public void setRemoteUser(String remoteUser) { this.remoteUser = remoteUser; }

	/** An access token for the remote instance */
	public String getAccessToken() { return accessToken; }

	public void setAccessToken(String accessToken) { this.accessToken = accessToken; }

	/**
	 * Returns null both when the field is absent and when an empty URI string was submitted, so
	 * callers need only a null check.
	 */
	@Nullable
	public URI getFindingLookupUrl() {
		if (findingLookupUrl == null || StringUtils.isEmpty(findingLookupUrl.toASCIIString())) {
			return null;
		}
		return findingLookupUrl;
	}
}
