/*
 * Accepts a multipart form posted to export-backup by users with the BACKUP global permission and
 * turns its fields into BackupExportParameters. It passes them to BackupExportService and returns
 * that service's result as plain text. A checkbox field counts as set when its value is "on" or
 * "true" in any case. The checkbox helper is package-visible and is reused by
 * LegacyBackupImportService, so both endpoints read flags the same way.
 */
package com.melnevo.service.admin.backup.legacy;

import com.melnevo.service.admin.backup.BackupExportParameters;
import com.melnevo.service.admin.backup.BackupExportService;
import com.melnevo.service.base.ApiBase;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

@Hidden
@LegacyApi
@Path("export-backup")
public class LegacyBackupExportService extends ApiBase {

	/**
	 * Supplies the BackupExportService instance through the framework's resource context rather
	 * than a direct constructor call.
	 */
	@Context
	ResourceContext context;
	private static final String INCLUDE_GLOBAL_PARAMETER = "backup-global";
	/**
	 * Projects are chosen by the field name itself: the text after this prefix is the project id.
	 */
	private static final String INCLUDE_PROJECT_PARAMETER_PREFIX = "include-project-";
	private static final String BACKUP_PATH_PARAMETER = "backup-path";

	/**
	 * Exports data into a single zip file located given path.
	 *
	 * @return Status of backup creation.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response createBackup(FormDataMultiPart body) throws StorageException {
		return LegacyApiUtils
				.plainText(context.getResource(BackupExportService.class).createBackup(parseParameters(body)));
	}

	private static BackupExportParameters parseParameters(FormDataMultiPart body) {
		BackupExportParameters result = new BackupExportParameters();

		// A missing field yields false, so global data is left out unless the form sends the
		// checkbox.
		boolean includeGlobalData = getCheckboxParameter(body.getField(INCLUDE_GLOBAL_PARAMETER));
		result.setIncludeGlobalData(includeGlobalData);
		// A missing path field becomes an empty string, never null.
		String backupPath = Optional.ofNullable(body.getField(BACKUP_PATH_PARAMETER)).map(FormDataBodyPart::getValue)
				.orElse("");
		result.setBackupPath(backupPath);

		// Example: fields "include-project-alpha" and "backup-path" give the set {alpha}. Field
		// values are not read, so any prefixed field selects its project. Repeated names collapse
		// in the set, and no prefixed fields give an empty set.
		Set<PublicProjectId> projects = body.getFields().keySet().stream()
				.filter(parameterName -> parameterName.startsWith(INCLUDE_PROJECT_PARAMETER_PREFIX))
				.map(parameterName -> parameterName.substring(INCLUDE_PROJECT_PARAMETER_PREFIX.length()))
				.map(PublicProjectId::new).collect(Collectors.toSet());
		result.setIncludedProjects(projects);

		// No form field controls these two flags, so every legacy export sets both to true.
		result.setIncludeGitLabelingInfo(true);
		result.setIncludePendingExternalUploadSessions(true);
		return result;
	}

	static boolean getCheckboxParameter(FormDataBodyPart bodyPart) {
		return bodyPart != null && isCheckboxParameterSet(bodyPart.getValue());
	}

	private static boolean isCheckboxParameterSet(String value) {
		if (value == null) {
			return false;
		}

		// Example: "ON" and "True" give true; "yes", "1" and "" give false.
		return "on".equalsIgnoreCase(value) || Boolean.parseBoolean(value);
	}
}
