/*
 * Serves service log endpoints scoped to the project named in the request path, mirroring the
 * cross-project service log endpoints. Each handler calls openServiceLogIndexes with that project,
 * which has LogServiceUtils choose between a global and a per-project service log index and wraps
 * the single result. The wrapper then travels with the filters, timestamp or character limit into
 * the matching LogServiceUtils call. Indexes are reopened on every request, and a deletion records
 * an audit entry naming the project.
 */
package org.solmerio.engine.service.logs;

import com.melnevo.core.logging.AuditLogs;
import com.melnevo.service.framework.logging.LogFilteringParameters;
import com.melnevo.service.framework.logging.LogIndexesWrapper;
import com.melnevo.service.framework.logging.LogServiceUtils;
import com.melnevo.service.framework.logging.ProjectLogLevelFrequencies;
import com.melnevo.service.framework.logging.ShortLogResponse;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The REST service for accessing service logs for specific projects
 */
@Path("api/projects/{project}/logs/service")
public class ServiceLogProjectLogService extends ApiBase
		implements ProjectLogServiceApi<ShortServiceLog, DetailedServiceLog> {

	/** {@inheritDoc} */
	@Operation(operationId = "getProjectServiceLogs", summary = "Get all service logs", description = "Returns a list of all service short logs.", tags = { "Logging" })
	@Override
	public ShortLogResponse<ShortServiceLog> getAllShortLogs(PublicProjectId project,
			LogFilteringParameters logFilteringParameters) throws StorageException {
		// Only the index chosen for this project is passed in, not the full set of service log
		// indexes that the global endpoint searches.
		return LogServiceUtils.getShortLogs(logFilteringParameters, openServiceLogIndexes(project));
	}

	/** {@inheritDoc} */
	@Operation(operationId = "getProjectServiceLog", summary = "Get service detail log", description = "Returns the detailed service log entry for the given timestamp.", tags = { "Logging" })
	@Override
	public DetailedServiceLog getDetailedLog(PublicProjectId project, long timestamp) throws StorageException {
		// The timestamp lookup is confined to the one wrapped index for this project.
		return LogServiceUtils.getDetailedLogEntry(openServiceLogIndexes(project), timestamp);
	}

	/** {@inheritDoc} */
	@Operation(operationId = "getProjectServiceLogFrequencies", summary = "Get service log frequencies", description = "Returns the frequencies of the various service log types (i.e. INFO/WARN/ERROR).", tags = { "Logging" })
	@Override
	public List<ProjectLogLevelFrequencies> getLogFrequencies(PublicProjectId project) throws StorageException {
		return LogServiceUtils.obtainFrequencies(openServiceLogIndexes(project));
	}

	/** {@inheritDoc} */
	@Operation(operationId = "downloadProjectServiceLogs", summary = "Download service logs", description = "Returns a file download of all service logs.", tags = { "Logging" })
	@Override
	public Response downloadLog(PublicProjectId project, LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// Reuses the global service's filename prefix, which works only while that constant stays
		// visible within this package; both kinds of download therefore share one prefix.
		return LogServiceUtils.createLogDownload(ServiceLogGlobalLogService.SERVICE_LOG_FILENAME, logFilteringParameters, maxChars, openServiceLogIndexes(project));
	}

	/** {@inheritDoc} */
	@Operation(operationId = "deleteProjectServiceLogs", summary = "Delete service logs", description = DELETE_LOG_ENTRIES_DESCRIPTION, tags = { "Logging" })
	@Override
	public void deleteLogEntries(PublicProjectId project, LogFilteringParameters logFilteringParameters) throws StorageException {
		// The audit entry below is reached only if this deletion returns without throwing.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openServiceLogIndexes(project));
		// The project is recorded with the entry, so per-project deletions can be told apart from
		// global ones.
		AuditLogs.projectLogDeletion("service logs", project);
	}

	/** Opens all indexes for the service logs */
	private LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> openServiceLogIndexes(PublicProjectId project) throws StorageException {
		// determineIndexForProject is given both a global-index getter and a per-project getter
		// and returns the index chosen for this project, which PairList.from pairs with the
		// project. The index layer comes from serviceInfo here, whereas the global services call
		// getIndexLayer().
		return new LogIndexesWrapper<>(PairList.from(project,
				LogServiceUtils.determineIndexForProject(project, serviceInfo.getIndexLayer(), LogServiceUtils::getGlobalServiceLogIndex,
						LogServiceUtils::getProjectServiceLogIndex)));
	}

}
