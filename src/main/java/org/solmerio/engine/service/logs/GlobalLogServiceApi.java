package org.solmerio.engine.service.logs;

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

import java.util.List;

import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides default endpoints definitions for logging operations that are not project-specific.
 *
 * @param <SHORT_LOG>  the type of short log entries that this endpoint handles, extending {@link ShortLogEntryBase}.
 * @param <DETAIL_LOG> the type of detailed log entries that this endpoint handles, extending {@link DetailedLogEntryBase}.
 */
public interface GlobalLogServiceApi<SHORT_LOG extends ShortLogEntryBase, DETAIL_LOG extends DetailedLogEntryBase> {

	/**
	 * Text for delete endpoint descriptions.
	 */
	String DELETE_LOG_ENTRIES_DESCRIPTION = "Deletes all log entries that match the applied filters.";

	/**
	 * Get all short logs
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	ShortLogResponse<SHORT_LOG> getAllShortLogs(@BeanParam LogFilteringParameters logFilteringParameters) throws StorageException;

	/**
	 * Retrieves the detailed (long) log entry for specific short log entry timestamp
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Path("details/{timestamp}")
	DETAIL_LOG getDetailedLog(
			@PathParam("timestamp") @Parameter(description = "The timestamp for which to retrieve the detailed log entry") long timestamp)
			throws StorageException;

	/**
	 * Get log frequencies
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Path("frequencies")
	List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException;

	/**
	 * Returns a file download of all log entries matching the specified filters (up to the specified maximum number of characters).
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("download")
	Response downloadLog(@BeanParam LogFilteringParameters logFilteringParameters,
			@QueryParam("maxChars") @DefaultValue("0") int maxChars) throws StorageException;

	/**
	 * Delete log entries matching the specified filters.
	 */
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@DELETE
	void deleteLogEntries(@BeanParam LogFilteringParameters logFilteringParameters) throws StorageException;
}
