package com.melnevo.service.logs;

import java.util.List;

import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.logging.LogFilteringParameters;
import com.melnevo.service.framework.logging.ProjectLogLevelFrequencies;
import com.melnevo.service.framework.logging.ShortLogResponse;

import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * The endpoints of a kind of logs across all projects (global logs). Implementations add the path and the
 * documentation.
 *
 * @param <SHORT_LOG>
 *            the type of the short log entries
 * @param <DETAIL_LOG>
 *            the type of the detailed log entries
 */
public interface IGlobalLogServiceApi<SHORT_LOG extends ShortLogEntryBase, DETAIL_LOG extends DetailedLogEntryBase> {

	/** Returns the short log entries matching the filters. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	ShortLogResponse<SHORT_LOG> getAllShortLogs(@BeanParam LogFilteringParameters logFilteringParameters)
			throws StorageException;

	/** Returns the detailed log entry with the given identifier. */
	@GET
	@Path("details/{identifier}")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	DETAIL_LOG getDetailedLog(@PathParam("identifier") @Parameter(
			description = "The identifier of the log entry") LogEntryIdentifier logEntryIdentifier)
			throws StorageException;

	/** Returns the frequencies of the log levels. */
	@GET
	@Path("frequencies")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException;

	/** Returns a file download of the log entries matching the filters (at most the given number of characters). */
	@GET
	@Path("download")
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	Response downloadLog(@BeanParam LogFilteringParameters logFilteringParameters,
			@QueryParam("maxChars") @DefaultValue("0") int maxChars) throws StorageException;

	/** Deletes the log entries matching the filters. */
	@DELETE
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	void deleteLogEntries(@BeanParam LogFilteringParameters logFilteringParameters) throws StorageException;
}
