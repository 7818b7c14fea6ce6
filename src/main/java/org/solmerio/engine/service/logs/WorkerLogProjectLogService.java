/*
 * Serves worker log endpoints scoped to the project named in the request path, mirroring the
 * cross-project worker log endpoints. Each handler builds a fresh wrapper through
 * openWorkerLogIndexes and passes it, with the filters, timestamp or character limit, to the
 * matching LogServiceUtils call. That helper first has LogServiceUtils pick a global or
 * per-project worker log index for the project, then fetches digest indexes keyed by that project.
 * A deletion is audited with the project name.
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
import java.util.Map;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.WorkerLogDigestIndexBase;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The REST service for accessing worker logs for specific projects
 */
@Path("api/projects/{project}/logs/worker")
public class WorkerLogProjectLogService extends ApiBase
		implements ProjectLogServiceApi<ShortWorkerLog, DetailedWorkerLog> {

	/** {@inheritDoc} */
	@Operation(operationId = "getProjectWorkerLogs", summary = "Get all worker logs", description = "Returns a list of all worker short logs.", tags = { "Logging" })
	@Override
	public ShortLogResponse<ShortWorkerLog> getAllShortLogs(PublicProjectId project,
			LogFilteringParameters logFilteringParameters) throws StorageException {
		// Only the index chosen for this project is searched, together with its digest index, not
		// the full worker log set.
		return LogServiceUtils.getShortLogs(logFilteringParameters, openWorkerLogIndexes(project));
	}

	/** {@inheritDoc} */
	@Operation(operationId = "getProjectWorkerLog", summary = "Get worker detail log", description = "Returns the detailed worker log entry for the given timestamp.", tags = { "Logging" })
	@Override

	public DetailedWorkerLog getDetailedLog(PublicProjectId project, long timestamp) throws StorageException {
		// The timestamp lookup is confined to the single wrapped worker log index.
		return LogServiceUtils.getDetailedLogEntry(openWorkerLogIndexes(project), timestamp);
	}

	/** {@inheritDoc} */
	@Operation(operationId = "getProjectWorkerLogFrequencies", summary = "Get worker log frequencies", description = "Returns the frequencies of the various worker log types (i.e. INFO/WARN/ERROR).", tags = { "Logging" })
	@Override
	public List<ProjectLogLevelFrequencies> getLogFrequencies(PublicProjectId project) throws StorageException {
		// Frequencies cover only the index chosen for this project.
		return LogServiceUtils.obtainFrequencies(openWorkerLogIndexes(project));
	}

	/** {@inheritDoc} */
	@Operation(operationId = "downloadProjectWorkerLogs", summary = "Download worker logs", description = "Returns a file download of all worker logs.", tags = { "Logging" })
	@Override
	public Response downloadLog(PublicProjectId project, LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// Borrows the global worker service's filename prefix, which relies on that constant
		// staying visible within this package.
		return LogServiceUtils.createLogDownload(WorkerLogGlobalLogService.WORKER_LOG_FILENAME, logFilteringParameters, maxChars, openWorkerLogIndexes(project));
	}

	/** {@inheritDoc} */
	@Operation(operationId = "deleteProjectWorkerLogs", summary = "Delete worker logs", description = DELETE_LOG_ENTRIES_DESCRIPTION, tags = { "Logging" })
	@Override
	public void deleteLogEntries(PublicProjectId project, LogFilteringParameters logFilteringParameters)
			throws StorageException {
		// The audit entry below is written only when this deletion returns without a
		// StorageException.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openWorkerLogIndexes(project));
		AuditLogs.projectLogDeletion("worker logs", project);
	}

	/** Opens all indexes for the worker logs */
	private LogIndexesWrapper<ShortWorkerLog, DetailedWorkerLog> openWorkerLogIndexes(PublicProjectId project)
			throws StorageException {
		// The same IndexLayer feeds both the log index choice and the digest lookup, so the two
		// come from one source.
		IndexLayer indexLayer = serviceInfo.getIndexLayer();
		// Given a global getter and a per-project getter, determineIndexForProject returns the
		// index for this project, which is paired with the project itself; the per-project getter
		// is passed as an explicitly typed lambda.
		var workerLogIndexes = PairList.from(project,
				LogServiceUtils.determineIndexForProject(project, indexLayer, LogServiceUtils::getGlobalWorkerLogIndex,
						(IndexLayer layer, IProjectId projectId) -> LogServiceUtils.getProjectWorkerLogIndex(layer,
								projectId)));
		// Because the pairs were built with the request's project first, extractFirstList yields
		// the PublicProjectId keys of this map.
		Map<PublicProjectId, WorkerLogDigestIndexBase> workerLogDigestIndexes = LogServiceUtils
				.getDigestIndexesForProjects(indexLayer, workerLogIndexes.extractFirstList());
		// The log index pairs and the digest map go in together, matching the shape the global
		// worker service builds.
		return new LogIndexesWrapper<>(workerLogIndexes, workerLogDigestIndexes);
	}

}
