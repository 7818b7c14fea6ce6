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
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface describing the API for the service and worker log project-level
 * service
 */
public interface ProjectLogServiceApi<SHORT_LOG extends ShortLogEntryBase, DETAIL_LOG extends DetailedLogEntryBase> {

	/** The description for the delete_log_entries operation */
	public static final String DELETE_LOG_ENTRIES_DESCRIPTION = "Deletes all log entries in the specified project that match the applied filters.";

	/** The description for the project parameter */
	public static final String PROJECT_PARAMETER_DESCRIPTION = "The project where the logs originate (\"##maintenance##\" for the maintenance project).";

	/**
	 * Returns all (short) log entries of this type.
	 * 
	 * @param project                The project where the logs originate.
	 * @param logFilteringParameters The filters to apply.
	 */
	@GET
	@RequiresGlobalPermission({ EGlobalPermission.VIEW_SYSTEM_STATUS })
	public ShortLogResponse<SHORT_LOG> getAllShortLogs(
			@PathParam("project") @Parameter(description = PROJECT_PARAMETER_DESCRIPTION) PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters) throws StorageException;

	/**
	 * Returns all detailed log entry data related to the short log entry
	 * identified by the given timestamp.
	 * 
	 * @param project   The project where the logs originate.
	 * @param timestamp The timestamp for which to retrieve the detailed log entry.
	 */
	@GET
	@Path("details/{timestamp}")
	@RequiresGlobalPermission({ EGlobalPermission.VIEW_SYSTEM_STATUS })
	public DETAIL_LOG getDetailedLog(
			@PathParam("project") @Parameter(description = PROJECT_PARAMETER_DESCRIPTION) PublicProjectId project,
			@PathParam("timestamp") @Parameter(description = "The timestamp for which to retrieve the detailed log entry") long timestamp)
			throws StorageException;

	/**
	 * Returns the frequencies of the various log types (calculated over all log
	 * entries).
	 * 
	 * @param project The project where the logs originate.
	 */
	@GET
	@Path("frequencies")
	@RequiresGlobalPermission({ EGlobalPermission.VIEW_SYSTEM_STATUS })
	public List<ProjectLogLevelFrequencies> getLogFrequencies(@PathParam("project") @Parameter(description = PROJECT_PARAMETER_DESCRIPTION)  PublicProjectId project)
			throws StorageException;

	/**
	 * Downloads the log entries as a text file.
	 * 
	 * @param maxChars (optional, default=0) Maximum number of characters that can
	 *                 be downloaded.
	 * @param project  The project where the logs originate.
	 * @return text file containing a limited or filtered selection of all log
	 *         messages
	 */
	@GET
	@Path("download")
	@Produces("text/plain")
	@RequiresGlobalPermission({ EGlobalPermission.VIEW_SYSTEM_STATUS })
	public Response downloadLog(
			@PathParam("project") @Parameter(description = PROJECT_PARAMETER_DESCRIPTION) PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters,
			@QueryParam("maxChars") @DefaultValue("0") int maxChars) throws StorageException;

	/**
	 * Deletes all logs entries that match the passed filter.
	 */
	@DELETE
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteLogEntries(
			@PathParam("project") @Parameter(description = PROJECT_PARAMETER_DESCRIPTION)PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters) throws StorageException;
}
