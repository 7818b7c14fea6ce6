/*
 * Accepts a multipart form posted to import-backup and reads the backup path and four checkbox
 * options from it. It passes them, together with every uploaded part named "backup", to
 * BackupImportService.importBackup and returns the result as plain text. A supplied function turns
 * each part into an InputStream. A ServiceCallException is rethrown as StorageException, the only
 * checked exception the endpoint declares.
 */
package com.melnevo.service.admin.backup.legacy;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.backup.read.BackupImportOptions;
import com.melnevo.service.admin.backup.BackupImportService;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * REST service to import a backup.
 */
@Hidden
@LegacyApi
@Path("import-backup")
public class LegacyBackupImportService extends ApiBase {

	/**
	 * This name may occur several times; getFields returns every part with it, and each one goes
	 * to the import.
	 */
	private static final String BACKUP_PARAMETER = "backup";
	private static final String BACKUP_PATH_PARAMETER = "backup-path";
	private static final String ENABLE_SHADOW_MODE = "shadow-mode";
	private static final String SKIP_PROJECT_CREATION = "skip-new-projects";
	private static final String SKIP_PROJECT_VALIDATION = "skip-project-validation";
	/**
	 * Unlike the other flags, this one is inverted before use, because the options store whether
	 * to import global data.
	 */
	private static final String SKIP_GLOBAL_DATA_IMPORT = "skip-global-data-import";

	/**
	 * Imports data into the server from a single zip file.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response importBackup(FormDataMultiPart body) throws StorageException {

		// A missing path field becomes an empty string, the same default the export endpoint uses.
		String backupPath = Optional.ofNullable(body.getField(BACKUP_PATH_PARAMETER)).map(FormDataBodyPart::getValue)
				.orElse("");

		try {
			// Each part's content is read as an InputStream only when the import service applies
			// the function to that part.
			return LegacyApiUtils.plainText(BackupImportService.importBackup(serviceInfo.getIndexLayer(),
					parseParameters(body), backupPath, null, body.getFields(BACKUP_PARAMETER),
					bodyPart -> bodyPart.getValueAs(InputStream.class)));
		} catch (ServiceCallException e) {
			// Wrapping keeps the original failure as the cause.
			throw new StorageException(e);
		}
	}

	private static BackupImportOptions parseParameters(FormDataMultiPart body) {
		// Reuses the export endpoint's parsing, so a flag is on only for "on" or "true" in any
		// case, and a missing field means off.
		boolean enableShadowMode = LegacyBackupExportService.getCheckboxParameter(body.getField(ENABLE_SHADOW_MODE));
		boolean skipProjectCreation = LegacyBackupExportService.getCheckboxParameter(body.getField(SKIP_PROJECT_CREATION));
		boolean skipProjectValidation = LegacyBackupExportService.getCheckboxParameter(body.getField(SKIP_PROJECT_VALIDATION));
		boolean skipGlobalDataImport = LegacyBackupExportService.getCheckboxParameter(body.getField(SKIP_GLOBAL_DATA_IMPORT));
		// Example: with no skip-global-data-import field, skipGlobalDataImport is false, so
		// setImportGlobalData(true) is set and global data is imported.
		return new BackupImportOptions().setSkipNewProjects(skipProjectCreation).setSkipValidation(skipProjectValidation)
				.setImportGlobalData(!skipGlobalDataImport).setEnableShadowMode(enableShadowMode);
	}
}
