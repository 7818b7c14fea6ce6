/*
 * Exposes the registry's backups over HTTP at api/import-wizard to callers holding the BACKUP
 * global permission, returning them as a list ordered by title.
 */
package com.melnevo.service.project.wizard;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** Endpoints to fetch startable projects for the import wizard. */
@Path("api/import-wizard")
public class ImportWizardService extends ApiBase {

	/** Returns a list of available backups that can be restored. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	@Operation(summary = "Get available sample projects", description = "Returns a list of sample projects that can be used as starting point.", tags = {
			"Project" })
	public List<Backup> getBackupsForImportWizard() {
		// Copies the registry's values into a new list sorted by title, so the response order does
		// not depend on the HashMap's iteration order.
		return ImportWizardRegistry.getAvailableBackups().values().stream()
				.sorted(Comparator.comparing(Backup::title))
				.toList();
	}

	/**
	 * backup holds either an absolute local backup.zip path or the TOML's backupUrl, depending on
	 * which registry method created the entry.
	 */
	public record Backup(@JsonProperty String title, @JsonProperty String description,
						 @JsonProperty String backup, @JsonProperty List<ELanguage> languages,
						 @JsonProperty @Nullable String logo,
						 @JsonProperty ImportWizardRegistry.EProjectType projectType) {
	}

}
