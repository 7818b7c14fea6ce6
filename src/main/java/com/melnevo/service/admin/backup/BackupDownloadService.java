/*
 * Serves a finished backup from the temporary file store as a zip download, chosen by the backup
 * id in the URL path. The request first passes an existence check in the temporary file index. It
 * then passes a permission check built from the export options stored in the backup status index,
 * and then a status check. Only after all three does it stream the stored bytes.
 */
package com.melnevo.service.admin.backup;

import com.google.common.base.Preconditions;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupExportStatusIndex;

import io.swagger.v3.oas.annotations.Operation;

import java.io.InputStream;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.service.framework.util.ResponseUtils;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Allows one to download a backup compressed as a '.zip' file.
 */
@Path("api/backup/download")
public class BackupDownloadService extends ApiBase {

	@GET
	@Path("{backupId}")
	@Operation(summary = "Download backup", description = "Allows downloading a Melnevo backup from the temporary file store.", tags = {
			"Backup",
	})
	@RequiresNoPermission(description = "The user needs to have 'Backup Global Data' when the backup contains global data and 'Backup Project Data' for all projects contained in the backup.")
	public Response getBackup(@PathParam("backupId") String id)
			throws StorageException, ServiceException {
		// An unknown id is reported as 404 here, before the status index is read.
		TemporaryFileIndex fileIndex = openGlobalIndex(TemporaryFileIndex.class, null);
		if (!fileIndex.fileExists(id)) {
			throw new NotFoundException("Unknown backup id: " + id);
		}

		BackupExportStatusIndex exportStatusIndex = openGlobalIndex(BackupExportStatusIndex.class, null);
		BackupExportStatus exportStatus = exportStatusIndex.getValue(id);
		BackupExportOptions exportOptions = exportStatus.getBackupExportOptions();
		// The required rights depend on what was exported: global data and every included project.
		// This check runs before the status checks, so a caller without those rights learns
		// nothing about progress or failure.
		getPermissions().checkBackupPermissions(exportOptions.isExportGlobalData(),
				exportOptions.getAllIncludedProjects());

		if (exportStatus.getStatus() == EBackupStatus.IN_PROGRESS) {
			throw new BadRequestException("The backup is still in progress!");
		} else if (exportStatus.getStatus() == EBackupStatus.FAILURE) {
			throw new BadRequestException("Backup creation failed!");
		}
		// Any status other than the three handled ones fails here with an IllegalStateException.
		Preconditions.checkState(exportStatus.getStatus() == EBackupStatus.SUCCESS);

		// The file is opened only when the response body is written. The try-with-resources closes
		// the stream after the copy, even if the copy fails.
		StreamingOutput streamingOutput = output -> {
			try (InputStream in = fileIndex.readFile(id)) {
				FileSystemUtils.copy(in, output);
			}
		};

		return ResponseUtils.getFileDownloadResponse(streamingOutput, MoreMediaTypes.ZIP_TYPE, id + ".zip");
	}
}
