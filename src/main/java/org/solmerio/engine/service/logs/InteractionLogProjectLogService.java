/*
 * Offers the same interaction-log operations as the global service, limited to the project named
 * in the path api/projects/{project}/logs/interaction. Each endpoint calls
 * openInteractionLogIndex. That method has LogServiceUtils.determineIndexForProject pick a single
 * index for the project, pairs it with the project id and wraps it for the matching
 * LogServiceUtils call. The download file name is borrowed from the global service's
 * package-private constant. Detail lookups always fail with a BadRequestException, and nothing is
 * cached between requests.
 */
package org.solmerio.engine.service.logs;

import com.melnevo.core.logging.AuditLogs;
import com.melnevo.service.framework.logging.LogFilteringParameters;
import com.melnevo.service.framework.logging.LogIndexesWrapper;
import com.melnevo.service.framework.logging.LogServiceUtils;
import com.melnevo.service.framework.logging.ProjectLogLevelFrequencies;
import com.melnevo.service.framework.logging.ShortLogResponse;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ShortInteractionLog;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Project interaction logs service.
 */
@Path("api/projects/{project}/logs/interaction")
public class InteractionLogProjectLogService extends ApiBase
		implements ProjectLogServiceApi<ShortInteractionLog, DetailedWorkerLog> {

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all interaction logs", description = "Returns a list of all interaction short logs.", tags = {
			"Logging" }, operationId = "getProjectInteractionLogs")
	public ShortLogResponse<ShortInteractionLog> getAllShortLogs(PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters) throws StorageException {
		// The path is the same wrapper-based one as the global endpoint, but the wrapper holds
		// just one project/index pair.
		return LogServiceUtils.getShortLogs(logFilteringParameters, openInteractionLogIndex(project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get interaction detail log", description = "Returns the detailed interaction log entry for the given timestamp.", tags = {
			"Logging" }, operationId = "getProjectInteractionLog")
	public DetailedWorkerLog getDetailedLog(PublicProjectId project, long timestamp) throws StorageException {
		// Both the project and the timestamp are ignored; the request always ends in an HTTP 400
		// response without touching any index.
		throw new BadRequestException("Loading detailed entries is not implemented for interaction logs.");
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get interaction log frequencies", description = "Returns the frequencies of the various interaction log types (i.e. INFO/WARN/ERROR).", tags = {
			"Logging" }, operationId = "getProjectInteractionLogFrequencies")
	public List<ProjectLogLevelFrequencies> getLogFrequencies(PublicProjectId project) throws StorageException {
		// The frequencies are taken only from the single index chosen for this project.
		return LogServiceUtils.obtainFrequencies(openInteractionLogIndex(project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download interaction logs", description = "Returns a file download of all interaction logs.", tags = {
			"Logging" }, operationId = "downloadProjectInteractionLogs")
	public Response downloadLog(PublicProjectId project, LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// This reads the package-private constant of InteractionLogGlobalLogService, which only
		// works because both classes share a package; renaming or moving either breaks this line.
		return LogServiceUtils.createLogDownload(InteractionLogGlobalLogService.INTERACTION_LOG_FILENAME,
				logFilteringParameters, maxChars, openInteractionLogIndex(project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Delete interaction logs", description = "Deletes all log entries in the specified project that match the applied filters.", tags = {
			"Logging" }, operationId = "deleteProjectInteractionLogs")
	public void deleteLogEntries(PublicProjectId project, LogFilteringParameters logFilteringParameters)
			throws StorageException {
		// Deletion is limited by the filters and by the one index opened for the project.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openInteractionLogIndex(project));
		// The audit call runs only after the deletion returns, and it records the project id
		// alongside the log kind.
		AuditLogs.projectLogDeletion("interaction logs", project);
	}

	/**
	 * Builds a one-element PairList whose key is the requested project id. Its value is the index
	 * returned by determineIndexForProject, which gets two factories: one opens the global
	 * interaction log index from the layer, and the other opens the project-specific index for a
	 * project id. Which factory is used is decided inside LogServiceUtils.
	 */
	private LogIndexesWrapper<ShortInteractionLog, DetailedWorkerLog> openInteractionLogIndex(
			PublicProjectId projectId) throws StorageException {

		// serviceInfo is inherited from ApiBase, just as getIndexLayer() is in the global service.
		IndexLayer indexLayer = serviceInfo.getIndexLayer();

		PairList<PublicProjectId, LogIndexBase<ShortInteractionLog, DetailedWorkerLog>> workerLogIndexes = PairList
				.from(projectId,
						LogServiceUtils.determineIndexForProject(projectId, indexLayer,
								layer -> LogServiceUtils.getGlobalInteractionLogIndex(layer),
								(layer, projId) -> LogServiceUtils.getProjectInteractionLogIndex(layer, projId)));

		return new LogIndexesWrapper<>(workerLogIndexes);
	}
}
