/*
 * Accepts an ABAP export Zip as a raw byte stream for one SAP connection, writes it into that
 * connection's working files and schedules an incremental synchronization so the import runs right
 * away. The connection is looked up in the server option index first. Unknown connections yield
 * 404, and connections that fetch from the SAP system themselves yield 409, both before anything
 * is written. Saving and scheduling run under a lock keyed by the connection id, and the response
 * body is the file name chosen by the updater.
 */
package com.melnevo.service.admin.sap;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.importer.AbapRepositoryUpdater;
import com.melnevo.index.repository.sap.abapsystem.importer.AbapTriggerUtils;
import com.melnevo.index.repository.sap.abapsystem.importer.InvalidAbapExportZipException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Endpoint to upload an ABAP export Zip file for a particular ABAP SAP connection. The file is stored in the working
 * directory of that connection and an incremental synchronization of the connection is scheduled immediately, so the
 * export is imported without waiting for the configured synchronization schedule.
 */
@Path("api/sap-connections/{sapConfigurationId}/abap-export")
public class AbapExportUploadService extends ApiBase {

	/** Serializes concurrent uploads to the same connection. */
	private static final LocalLockProvider PUBLISH_LOCKS = new LocalLockProvider();

	/**
	 * Both rejection checks run before the lock is taken, so a rejected request never waits on an
	 * upload already in progress for the same connection.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	@Produces(MediaType.TEXT_PLAIN)
	@PublicApi(since = EMelnevoVersion.VERSION_2026_7_0)
	@Operation(summary = "Upload an ABAP export", description = """
			Stores the given ABAP export Zip file in the working directory of the given SAP ABAP connection \
			and immediately schedules an incremental synchronization that imports it, so the export is \
			picked up without waiting for the configured synchronization schedule. \
			Only supported for connections that have "Fetch data from SAP system" disabled, because \
			a connection that fetches on its own manages its own export history.\
			""", tags = {
			"SAP" }, responses = { @ApiResponse(responseCode = "200", description = "The name under which the export was stored."),
					@ApiResponse(responseCode = "400", description = "The uploaded content is not a readable ABAP export Zip file."),
					@ApiResponse(responseCode = "404", description = "No SAP connection configuration found for the given ID."),
					@ApiResponse(responseCode = "409", description = "The SAP connection fetches data from the SAP system itself, "
							+ "so exports cannot be pushed to it.") })
	@RequiresBasicPermission(scope = EBasicPermissionScope.SAP_CONNECTIONS, permissions = EBasicPermission.EDIT, entityPathParameter = "sapConfigurationId")
	public String uploadAbapExport(
			@Parameter(description = "The id of the SAP ABAP connection as configured in the Admin perspective.") @PathParam(
					"sapConfigurationId") String sapConfigurationId,
			@RequestBody(description = "The ABAP export Zip file.", required = true, content = @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM, schema = @Schema(type = "string", format = "binary"))) InputStream zipContent)
			throws StorageException {
		ServerOptionIndex serverOptionsIndex = openGlobalIndex(ServerOptionIndex.class);
		AbapSystemDescription abapSystemDescription = AbapSystemDescription
				.getInstanceFromOptionIndex(sapConfigurationId, serverOptionsIndex);
		// A null description means no configuration exists under this id, which maps to 404.
		if (abapSystemDescription == null) {
			throw new NotFoundException("No SAP connection configuration found for ID '" + sapConfigurationId + "'.");
		}
		// Connections that fetch on their own are refused with 409, and this happens before the
		// request body is read.
		if (abapSystemDescription.fetchFromSapSystem) {
			throw new ClientErrorException(
					"The SAP connection '" + sapConfigurationId
							+ "' fetches data from the SAP system itself. Disable \"Fetch data from SAP system\" to push exports to it.",
					Response.Status.CONFLICT);
		}

		// Keying the lock on the connection id lets uploads to different connections run in
		// parallel. Two uploads to the same connection save and schedule one after the other.
		Lock publishLock = PUBLISH_LOCKS.obtainLock(sapConfigurationId);
		publishLock.lock();
		try {
			// A new updater is built for each request from the connection's clear-coverage setting
			// and the global storage and index layers.
			AbapRepositoryUpdater repositoryUpdater = new AbapRepositoryUpdater(sapConfigurationId,
					abapSystemDescription.clearTestCoverage, serverOptionsIndex, getGlobalStorageSystem(),
					getIndexLayer());
			// Reads the request stream and stores it. An unreadable Zip surfaces here as
			// InvalidAbapExportZipException.
			CanonicalFile storedExport = repositoryUpdater.saveWorkingFile(zipContent);

			// Scheduling only after the save succeeded means the synchronization can find the new
			// file. If saving throws, nothing is scheduled.
			AbapTriggerUtils.scheduleIncrementalSynchronization(getIndexLayer(), sapConfigurationId,
					"Scheduled due to an uploaded ABAP export for SAP system '" + sapConfigurationId + "'.");
			return storedExport.getName();
		} catch (InvalidAbapExportZipException e) {
			// Invalid exports become 400 with the importer's message, while StorageException
			// propagates unchanged.
			throw new BadRequestException(e.getMessage(), e);
		} finally {
			// Unlocking in finally releases the connection's lock on every path, including the 400
			// and storage failures, so later uploads to that connection are not blocked.
			publishLock.unlock();
		}
	}
}
