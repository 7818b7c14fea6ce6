/*
 * Starts backup exports and routes to sub-resources for single export jobs and export summaries. A
 * POST resolves the projects to include, checks backup permissions for them and for global data,
 * derives a timestamped ID and a target path, stores a BackupExportStatus under that ID in the
 * global BackupExportStatusIndex, schedules a BackupExportTrigger job with the ID as its
 * parameter, writes an audit entry and returns the ID. The deprecated POST variant turns two
 * include flags into exclude options and delegates to the current one. GET projects lists the
 * projects the caller may back up that are not being deleted.
 */
package com.melnevo.service.admin.backup;

import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupExportStatusIndex;
import com.melnevo.index.backup.write.BackupExportTrigger;
import com.melnevo.index.backup.write.EBackupExportExcludeOptions;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to export Melnevo data as a Melnevo backup.
 */
@Path("api/backups/export")
public class BackupExportService extends ApiBase {

	/**
	 * Used to initialize manually constructed job services so that JAX-RS injects their context
	 * fields.
	 */
	@Context
	ResourceContext context;

	/**
	 * Deprecated variant: both extra form flags default to true, meaning included, and only a
	 * false value changes the export.
	 */
	@POST
	@RequiresNoPermission(description = "The user needs to have the permission to export global data provided the backup contains any and the permission to backup project data for all projects contained in the backup.")
	@io.swagger.v3.oas.annotations.Operation(summary = "Export backup.", description = "Triggers the creation of a backup and returns its ID.", tags = "Backup", responses = {
			@ApiResponse(responseCode = "403", description = "The user is authenticated, but does not have the necessary permissions to access the endpoint."),
			@ApiResponse(responseCode = "400", description = "include-projects param has to be empty if include-all-visible-projects is set to true") })
	@PublicApi(since = EMelnevoVersion.VERSION_6_1_0, deprecatedSince = EMelnevoVersion.VERSION_2024_8_0)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public String createBackupWithIncludeParameters(@BeanParam BackupExportParameters exportParameters,
													@FormParam("include-pending-external-upload-sessions") @DefaultValue("true") boolean includePendingExternalUploadSessions,
													@FormParam("include-git-labeling-info") @DefaultValue("true") boolean includeGitLabelingInfo)
			throws StorageException {
		// Each flag sent as false adds one exclude option; with both left at true the set stays
		// empty and nothing is excluded.
		Set<EBackupExportExcludeOptions> exportExcludeOptions = new HashSet<>();
		if (!includePendingExternalUploadSessions) {
			exportExcludeOptions.add(EBackupExportExcludeOptions.EXTERNAL_ANALYSIS_SESSIONS);
		}
		if (!includeGitLabelingInfo) {
			exportExcludeOptions.add(EBackupExportExcludeOptions.GIT_LABELING);
		}
		// Stored on the parameters because createBackup reads exclusions only from there.
		exportParameters.setExportExcludeOptions(exportExcludeOptions);
		return createBackup(exportParameters);
	}

	/**
	 * No permission is declared on the endpoint; the permissions that apply depend on the request
	 * content and are checked in the body.
	 */
	@POST
	@RequiresNoPermission(description = "The user needs to have the permission to export global data provided the backup contains any and the permission to backup project data for all projects contained in the backup.")
	@io.swagger.v3.oas.annotations.Operation(summary = "Export backup.", description = "Triggers the creation of a backup and returns its ID.", tags = "Backup", responses = {
			@ApiResponse(responseCode = "403", description = "The user is authenticated, but does not have the necessary permissions to access the endpoint."),
			@ApiResponse(responseCode = "400", description = "include-projects param has to be empty if include-all-visible-projects is set to true") })
	@PublicApi(since = EMelnevoVersion.VERSION_2024_8_0)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public String createBackup(@BeanParam BackupExportParameters exportParameters) throws StorageException {
		// Resolved first, since both the permission check and the ID depend on the final project
		// set; this may fail with a 400.
		Set<PublicProjectId> includedProjects = getIncludedProjects(exportParameters);
		boolean includeGlobalData = exportParameters.isIncludeGlobalData();
		var permissions = getPermissions();
		// Runs before anything is stored or scheduled, so a refused request leaves no status entry
		// and no job behind.
		permissions.checkBackupPermissions(includeGlobalData, includedProjects);

		String backupPath = exportParameters.getBackupPath();
		String id = determineId(includeGlobalData, includedProjects);
		// An empty path falls back to a temporary-file target; an existing directory gets the ID
		// appended.
		backupPath = buildBackupPath(backupPath, id);

		BackupExportOptions exportOptions = new BackupExportOptions().setExportGlobalData(includeGlobalData)
				.setBackupTarget(backupPath);

		includedProjects.forEach(exportOptions::addIncludedProject);
		exportOptions.setExportExcludeOptions(exportParameters.getExportExcludeOptions());
		exportParameters.getExternalUploadExportOption().forEach(exportOptions::addExternalUploadExportOption);

		// The scheduled job receives only the ID, not the options; the options are stored here
		// under that same ID.
		openGlobalIndex(BackupExportStatusIndex.class).setStatus(id, new BackupExportStatus(exportOptions));

		// Runs as an external job on the maintenance project; the ID is both the job parameter and
		// part of the scheduling reason.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(),
				JobDescriptor.forMaintenanceProject().withPrivilegedTrigger(BackupExportTrigger.class)
						.withSchedulingReason("Scheduled due to backup export '" + id + "'." + "").withParameter(id)
						.build());

		// Audited after scheduling, so only exports that were actually queued are logged.
		AuditLogs.backupCreated(id);
		return id;
	}

	@GET
	@Path("projects")
	@RequiresNoPermission(description = "The response contains only the projects that the user may back up.")
	@io.swagger.v3.oas.annotations.Operation(summary = "Get backup projects.", description = "Returns the projects whose data the user may include in a backup.", tags = "Backup")
	@PublicApi(since = EMelnevoVersion.VERSION_2026_8_0)
	public List<ProjectInfo> getBackupProjects() throws StorageException {
		List<ProjectInfo> backupProjects = new ArrayList<>();
		for (ProjectInfo project : getProjectsWithBackupPermission()) {
			// Projects being deleted are left out of this list, although getIncludedProjects does
			// not filter them.
			if (!project.isDeleting()) {
				backupProjects.add(project);
			}
		}
		return backupProjects;
	}

	/**
	 * Three cases: without include-all-visible-projects the explicit list is used as is; with it,
	 * a non-empty explicit list is a 400; otherwise every project the user may back up is taken.
	 */
	private Set<PublicProjectId> getIncludedProjects(BackupExportParameters exportParameters) throws StorageException {
		if (!exportParameters.isIncludeAllVisibleProjects()) {
			return exportParameters.getIncludedProjects();
		} else if (!exportParameters.getIncludedProjects().isEmpty()) {
			throw new BadRequestException(
					"include-projects param has to be empty if include-all-visible-projects is set to true");
		} else {
			// Maps the permitted projects to their primary public IDs; the set drops duplicates.
			return new HashSet<>(CollectionUtils.map(getProjectsWithBackupPermission(), ProjectInfo::getPrimaryPublicId));
		}
	}

	/**
	 * Checks BACKUP_DATA per project across all project infos in the index, so the cost grows with
	 * the total number of projects.
	 */
	private List<ProjectInfo> getProjectsWithBackupPermission() throws StorageException {
		ProjectIndex projectIndex = getIndexLayer().openProjectIndex();
		List<ProjectInfo> projects = new ArrayList<>();
		for (var project : projectIndex.getAllProjectInfos()) {
			if (getPermissions().userHasProjectPermission(project.getPrimaryPublicId(),
					EProjectPermission.BACKUP_DATA)) {
				projects.add(project);
			}
		}
		return projects;
	}

	/**
	 * Example: an empty path with ID x gives the temporary-file URI for x; " /data " is trimmed to
	 * /data and, if that directory exists, becomes /data joined with x; a file path or a path not
	 * yet existing is used unchanged as the target.
	 */
	private static String buildBackupPath(String backupPath, String id) {
		if (StringUtils.isEmpty(backupPath)) {
			backupPath = TemporaryFileIndexBackupTarget.buildURI(id).toString();
		} else {
			backupPath = backupPath.trim();
			// Paths.get throws for strings that are no valid local path, such as URIs on some
			// platforms; those strings are kept as given.
			try {
				java.nio.file.Path path = Paths.get(backupPath);
				if (Files.isDirectory(path)) {
					backupPath = FileSystemUtils.concatenatePaths(backupPath, id);
				}
			} catch (InvalidPathException e) {
				// the backup is written to path as it does not represent a valid directory
			}
		}
		return backupPath;
	}

	/**
	 * The prefix is the project ID only for a single-project backup without global data, otherwise
	 * it is melnevo. For example, one project p gives p-backup_<date>.
	 */
	private static String determineId(boolean includeGlobalData, Set<PublicProjectId> includedProjects) {
		String date = LocalDateTime.now().format(BackupLocationInfo.BACKUP_DATE_TIME_FORMATTER);
		String prefix = "melnevo";
		if (includedProjects.size() == 1 && !includeGlobalData) {
			// The set has exactly one element here, so getAny returns that ID; requireNonNull
			// satisfies its nullable return type.
			prefix = Objects.requireNonNull(CollectionUtils.getAny(includedProjects)).toString();
		}

		// For example, global data with any number of projects gives melnevo-backup_ followed by
		// the formatted date.
		return prefix + "-backup" + '_' + date;
	}

	/**
	 * Returns the service for the backup export job.
	 */
	@Path("{backupId}")
	public BackupExportJobService getJobService(
			@Parameter(description = "The backup ID.", required = true) @PathParam("backupId") String backupId) {
		// The job service is built per request with the path ID, so initResource is needed to
		// inject its context.
		return context.initResource(new BackupExportJobService(backupId));
	}

	/**
	 * Returns the service for the summaries of all backup exports.
	 */
	@Path("summary")
	public Class<BackupExportSummaryService> getSummariesService() {
		// Returning the class lets JAX-RS create and inject the summary sub-resource itself.
		return BackupExportSummaryService.class;
	}

}
