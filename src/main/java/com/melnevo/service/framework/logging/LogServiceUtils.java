package com.melnevo.service.framework.logging;

import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.ai.DetailedAiLog;
import com.melnevo.core.log.ai.GlobalAiLogIndex;
import com.melnevo.core.log.ai.ProjectAiLogIndex;
import com.melnevo.core.log.ai.ShortAiLog;
import com.melnevo.core.log.interaction.GlobalInteractionLogIndex;
import com.melnevo.core.log.js.ShortJavaScriptErrorLog;
import com.melnevo.index.service_log.CriticalEventLogIndex;
import com.melnevo.index.service_log.ServiceLogIndex;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.CriticalEventShortWorkerLog;
import com.melnevo.index.service_log.JavaScriptErrorIndex;

import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.GlobalWorkerLogDigestIndex;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectCriticalEventLogIndex;
import org.solmerio.engine.index.core.ProjectInteractionLogIndex;
import org.solmerio.engine.index.core.ProjectJavaScriptErrorLogIndex;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogDigestIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogDigestIndexBase;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ShortInteractionLog;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Opens the log indexes (each kind of log has a global index for the logs that belong to no project and one index
 * per project) and reads, filters, downloads and deletes their entries for the log services.
 */
public final class LogServiceUtils {

	private LogServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the global service log index. */
	public static LogIndexBase<ShortServiceLog, DetailedServiceLog> getGlobalServiceLogIndex(IndexLayer indexLayer)
			throws StorageException {
		return indexLayer.openGlobalIndex(ServiceLogIndex.class);
	}

	/** Returns the service log index of the given project. */
	public static LogIndexBase<ShortServiceLog, DetailedServiceLog> getProjectServiceLogIndex(IndexLayer indexLayer,
			IProjectId projectId) throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectServiceLogIndex.class, projectId);
	}

	/** Returns the global critical event log index. */
	public static LogIndexBase<ShortCriticalEventLog, DetailedServiceLog> getGlobalCriticalEventLogIndex(
			IndexLayer indexLayer) throws StorageException {
		return indexLayer.openGlobalIndex(CriticalEventLogIndex.class);
	}

	/** Returns the critical event log index of the given project. */
	public static LogIndexBase<ShortCriticalEventLog, DetailedServiceLog> getProjectCriticalEventLogIndex(
			IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectCriticalEventLogIndex.class, projectId);
	}

	/** Returns the global interaction log index. */
	public static LogIndexBase<ShortInteractionLog, DetailedWorkerLog> getGlobalInteractionLogIndex(
			IndexLayer indexLayer) throws StorageException {
		return indexLayer.openGlobalIndex(GlobalInteractionLogIndex.class);
	}

	/** Returns the interaction log index of the given project. */
	public static LogIndexBase<ShortInteractionLog, DetailedWorkerLog> getProjectInteractionLogIndex(
			IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectInteractionLogIndex.class, projectId);
	}

	/** Returns the global worker log index. */
	public static LogIndexBase<ShortWorkerLog, DetailedWorkerLog> getGlobalWorkerLogIndex(IndexLayer indexLayer)
			throws StorageException {
		return indexLayer.openGlobalIndex(WorkerLogIndex.class);
	}

	/** Returns the worker log index of the given project. */
	public static ProjectWorkerLogIndex getProjectWorkerLogIndex(IndexLayer indexLayer, IProjectId projectId)
			throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class, projectId);
	}

	/** Returns the worker log index of the project of the given storage system. */
	public static ProjectWorkerLogIndex getProjectWorkerLogIndex(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(ProjectWorkerLogIndex.class, null);
	}

	/** Returns the global index of the critical events of workers. */
	public static LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog> getGlobalCriticalEventWorkerLogIndex(
			IndexLayer indexLayer) throws StorageException {
		return indexLayer.openGlobalIndex(CriticalEventWorkerLogIndex.class);
	}

	/** Returns the index of the critical events of the workers of the given project. */
	public static LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog> getProjectCriticalEventWorkerLogIndex(
			IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectCriticalEventWorkerLogIndex.class, projectId);
	}

	/** Returns the global JavaScript error log index. */
	public static LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> getGlobalJavaScriptErrorLogIndex(
			IndexLayer indexLayer) throws StorageException {
		return indexLayer.openGlobalIndex(JavaScriptErrorIndex.class);
	}

	/** Returns the JavaScript error log index of the given project. */
	public static LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> getProjectJavaScriptErrorLogIndex(
			IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectJavaScriptErrorLogIndex.class, projectId);
	}

	/** Returns the global AI log index. */
	public static LogIndexBase<ShortAiLog, DetailedAiLog> getGlobalAiLogIndex(IndexLayer indexLayer)
			throws StorageException {
		return indexLayer.openGlobalIndex(GlobalAiLogIndex.class);
	}

	/** Returns the AI log index of the given project. */
	public static LogIndexBase<ShortAiLog, DetailedAiLog> getProjectAiLogIndex(IndexLayer indexLayer,
			IProjectId projectId) throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectAiLogIndex.class, projectId);
	}

	/** Returns the global and all project service log indexes. */
	public static PairList<PublicProjectId, LogIndexBase<ShortServiceLog, DetailedServiceLog>> getAllServiceLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		return getAllIndexes(indexLayer, LogServiceUtils::getGlobalServiceLogIndex,
				LogServiceUtils::getProjectServiceLogIndex);
	}

	/** Returns the global and all project critical event log indexes. */
	public static PairList<PublicProjectId, LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>> getAllCriticalEventLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		return getAllIndexes(indexLayer, LogServiceUtils::getGlobalCriticalEventLogIndex,
				LogServiceUtils::getProjectCriticalEventLogIndex);
	}

	/** Returns the global and all project interaction log indexes. */
	public static PairList<PublicProjectId, LogIndexBase<ShortInteractionLog, DetailedWorkerLog>> getAllInteractionLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		return getAllIndexes(indexLayer, LogServiceUtils::getGlobalInteractionLogIndex,
				LogServiceUtils::getProjectInteractionLogIndex);
	}

	/** Returns the global and all project worker log indexes. */
	public static PairList<PublicProjectId, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> getAllWorkerLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		return getAllIndexes(indexLayer, LogServiceUtils::getGlobalWorkerLogIndex,
				LogServiceUtils::getProjectWorkerLogIndex);
	}

	/** Returns the global and all project indexes of the critical events of workers. */
	public static PairList<PublicProjectId, LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog>> getAllCriticalWorkerLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		return getAllIndexes(indexLayer, LogServiceUtils::getGlobalCriticalEventWorkerLogIndex,
				LogServiceUtils::getProjectCriticalEventWorkerLogIndex);
	}

	/** Returns the global and all project JavaScript error log indexes. */
	public static PairList<PublicProjectId, LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>> getAllJavaScriptErrorLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		return getAllIndexes(indexLayer, LogServiceUtils::getGlobalJavaScriptErrorLogIndex,
				LogServiceUtils::getProjectJavaScriptErrorLogIndex);
	}

	/** Returns the global and all project AI log indexes. */
	public static PairList<PublicProjectId, LogIndexBase<ShortAiLog, DetailedAiLog>> getAllAiLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		return getAllIndexes(indexLayer, LogServiceUtils::getGlobalAiLogIndex, LogServiceUtils::getProjectAiLogIndex);
	}

	/**
	 * Returns the global index (under the maintenance project, whose logs it holds) and the index of each project.
	 */
	private static <I> PairList<PublicProjectId, I> getAllIndexes(IndexLayer indexLayer,
			FunctionWithException<IndexLayer, I, StorageException> globalIndexGetter,
			BiFunctionWithException<IndexLayer, IProjectId, I, StorageException> projectIndexGetter)
			throws StorageException {
		PairList<PublicProjectId, I> indexes = new PairList<>();
		indexes.add(new PublicProjectId(SchedulingConstants.MAINTENANCE_PROJECT_NAME), globalIndexGetter.apply(indexLayer));
		for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
			indexes.add(project.getPrimaryPublicId(), projectIndexGetter.apply(indexLayer, project.getInternalId()));
		}
		return indexes;
	}

	/**
	 * Returns the log index of the given project: the global index for the maintenance project, whose logs it holds,
	 * the project's own index otherwise.
	 */
	public static <I> I determineIndexForProject(PublicProjectId project, IndexLayer indexLayer,
			FunctionWithException<IndexLayer, I, StorageException> globalIndexGetter,
			BiFunctionWithException<IndexLayer, IProjectId, I, StorageException> projectIndexGetter)
			throws StorageException {
		if (SchedulingConstants.isMaintenance(project)) {
			return globalIndexGetter.apply(indexLayer);
		}
		return projectIndexGetter.apply(indexLayer, project);
	}

	/** Returns the worker log digest indexes of the given projects, the global one for the maintenance project. */
	public static Map<PublicProjectId, WorkerLogDigestIndexBase> getDigestIndexesForProjects(IndexLayer indexLayer,
			List<PublicProjectId> projects) throws StorageException {
		Map<PublicProjectId, WorkerLogDigestIndexBase> digestIndexes = new HashMap<>();
		for (PublicProjectId project : projects) {
			digestIndexes.put(project, determineIndexForProject(project, indexLayer,
					layer -> layer.openGlobalIndex(GlobalWorkerLogDigestIndex.class),
					(layer, projectId) -> layer.openNonHistorizedProjectIndex(ProjectWorkerLogDigestIndex.class,
							projectId)));
		}
		return digestIndexes;
	}

	/** Returns the entries of the given indexes that match the given parameters, at most the maximum number. */
	public static <S extends ShortLogEntryBase, D extends DetailedLogEntryBase> ShortLogResponse<S> getShortLogs(
			LogFilteringParameters parameters, LogIndexesWrapper<S, D> indexes) throws StorageException {
		List<S> entries = getMatchingEntries(parameters, indexes);
		int totalMatches = entries.size();
		if (parameters.getMaxResults() > 0 && entries.size() > parameters.getMaxResults()) {
			entries = new ArrayList<>(entries.subList(0, parameters.getMaxResults()));
		}
		return new ShortLogResponse<>(totalMatches, entries, indexes.haveLogsBeenTruncated());
	}

	/**
	 * Returns the entries of the given indexes that match the given parameters. A start timestamp after the end
	 * timestamp selects the same range, but with the newest entries first.
	 */
	private static <S extends ShortLogEntryBase, D extends DetailedLogEntryBase> List<S> getMatchingEntries(
			LogFilteringParameters parameters, LogIndexesWrapper<S, D> indexes) throws StorageException {
		boolean newestFirst = parameters.getStartTimestamp() > parameters.getEndTimestamp();
		long start = Math.min(parameters.getStartTimestamp(), parameters.getEndTimestamp());
		long end = Math.max(parameters.getStartTimestamp(), parameters.getEndTimestamp());
		List<S> entries;
		if (parameters.isCollapseRepeatedEntries()) {
			entries = indexes.getCollapsedEntries(parameters.getMinLogLevel(), start, end,
					parameters.getOldestTimestamp(), newestFirst);
		} else {
			entries = indexes.getEntries(parameters.getMinLogLevel(), start, end, newestFirst);
		}
		if (parameters.getFilterRegex() == null || parameters.getFilterRegex().isEmpty()) {
			return entries;
		}
		Pattern pattern = Pattern.compile(parameters.getFilterRegex());
		List<S> result = new ArrayList<>();
		for (S entry : entries) {
			if (matches(entry, pattern, parameters.isSearchDetailedLogs(), indexes) == parameters.isIncludeMatches()) {
				result.add(entry);
			}
		}
		return result;
	}

	/** Returns whether the given entry (or, if requested, its detailed log) matches the given pattern. */
	private static <S extends ShortLogEntryBase, D extends DetailedLogEntryBase> boolean matches(S entry,
			Pattern pattern, boolean searchDetailedLog, LogIndexesWrapper<S, D> indexes) throws StorageException {
		if (entry.matches(pattern)) {
			return true;
		}
		if (!searchDetailedLog) {
			return false;
		}
		D detailedLog = getDetailedLogEntry(indexes, entry.getTimestamp());
		return detailedLog != null && detailedLog.matches(pattern);
	}

	/** Returns the detailed log with the given timestamp from the given indexes, {@code null} if there is none. */
	public static <S extends ShortLogEntryBase, D extends DetailedLogEntryBase> @Nullable D getDetailedLogEntry(
			LogIndexesWrapper<S, D> indexes, long timestamp) throws StorageException {
		for (LogIndexBase<S, D> index : indexes.getAllIndexes()) {
			D detailedLog = index.getDetailedLog(timestamp);
			if (detailedLog != null) {
				return detailedLog;
			}
		}
		return null;
	}

	/** Returns the detailed log with the given identifier from the given indexes, {@code null} if there is none. */
	public static <S extends ShortLogEntryBase, D extends DetailedLogEntryBase> @Nullable D getDetailedLogEntry(
			LogIndexesWrapper<S, D> indexes, LogEntryIdentifier identifier) throws StorageException {
		return indexes.getDetailedLog(identifier);
	}

	/** Returns the numbers of entries by level for each of the given indexes. */
	public static <S extends ShortLogEntryBase, D extends DetailedLogEntryBase> List<ProjectLogLevelFrequencies> obtainFrequencies(
			LogIndexesWrapper<S, D> indexes) throws StorageException {
		List<ProjectLogLevelFrequencies> frequencies = new ArrayList<>();
		PairList<PublicProjectId, LogIndexBase<S, D>> projectsAndIndexes = indexes.getAllProjectsAndIndexes();
		for (int i = 0; i < projectsAndIndexes.size(); i++) {
			frequencies.add(new ProjectLogLevelFrequencies(projectsAndIndexes.getFirst(i),
					projectsAndIndexes.getSecond(i).getLogLevelFrequencies()));
		}
		return frequencies;
	}

	/**
	 * Returns a text file download of the entries of the given indexes that match the given parameters, one entry
	 * per line, each cut to the given maximum number of characters (if positive).
	 */
	public static <S extends ShortLogEntryBase, D extends DetailedLogEntryBase> Response createLogDownload(
			String fileName, LogFilteringParameters parameters, int maxChars, LogIndexesWrapper<S, D> indexes)
			throws StorageException {
		StringBuilder content = new StringBuilder();
		for (S entry : getMatchingEntries(parameters, indexes)) {
			String line = entry.getFormattedLogEntry();
			if (maxChars > 0 && line.length() > maxChars) {
				line = line.substring(0, maxChars);
			}
			content.append(line).append('\n');
		}
		return Response.ok(content.toString().getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8")
				.header("Content-Disposition", "attachment; filename=\"" + fileName + "\"").build();
	}

	/** Deletes the entries of the given indexes that match the given parameters. */
	public static <S extends ShortLogEntryBase, D extends DetailedLogEntryBase> void deleteLogEntries(
			LogFilteringParameters parameters, LogIndexesWrapper<S, D> indexes) throws StorageException {
		indexes.deleteLogEntries(getMatchingEntries(parameters, indexes));
	}
}
