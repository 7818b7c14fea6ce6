/*
 * REST endpoints start database backup imports from a server path, uploaded files or a remote
 * instance, and list the projects a remote user may back up. Each import builds
 * BackupImportOptions, adds one or more import URIs and stores a BackupImportStatus under a fresh
 * UUID in the global BackupImportStatusIndex. It then schedules a privileged BackupImportTrigger
 * job on the maintenance project, with that UUID as the job parameter. Remote calls go through a
 * Retrofit client after a check of the remote's API version, and remote failures are mapped to
 * HTTP errors. Queries about a single import and about summaries are handed to subresources.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.utils.HttpRequestUtils;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.backup.read.BackupImportOptions;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupImportStatusIndex;
import com.melnevo.index.backup.read.BackupImportTrigger;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.logging.ICriticalEventLogger;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.version.Version;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import retrofit2.Call;

/**
 * API for triggering and retrieving information about database backup imports.
 */
@Path("api/backups/import")
public class BackupImportService extends ApiBase {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Injected by JAX-RS and used to initialize per-import subresources so that they receive their
	 * own injections.
	 */
	@Context
	ResourceContext context;

	@Context
	private ICriticalEventLogger criticalEventLogger;

	/**
	 * Schedules the asynchronous import of a database backup and returns the ID of the job that was created.
	 * <p>
	 * The ID points to a {@link BackupImportJobService} instance.
	 *
	 * @param backupImportParameters Parameters making up the overall backup import
	 * @return The ID of the triggered backup job
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	@Operation(summary = "Import backup.",
			description = "Triggers the import of a backup and returns the job ID.",
			tags = "Backup"
	)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@PublicApi(since = EMelnevoVersion.VERSION_6_1_0)
	public String importBackup(
			@BeanParam BackupImportParameters backupImportParameters
	) throws StorageException, ServiceCallException {
		// Shadow mode, skip flags and the finding lookup URL come straight from the form; the URI
		// list stays empty until the static importBackup fills it.
		BackupImportOptions backupImportOptions = createBackupImportOptions(
				backupImportParameters.isEnableShadowMode(),
				backupImportParameters.isSkipNewProjects(),
				backupImportParameters.isSkipProjectValidation(),
				backupImportParameters.isSkipGlobalDataImport(),
				backupImportParameters.getFindingLookupUrl()
		);
		// Each multipart part is read as a stream; an empty remote URL yields null credentials, so
		// only the backup path or the uploads are used.
		String backup = importBackup(
				getIndexLayer(), backupImportOptions,
				backupImportParameters.getBackupPath(),
				getRemoteInstanceCredentials(
						backupImportParameters.getRemoteUrl(),
						backupImportParameters.getRemoteUser(),
						backupImportParameters.getAccessToken()
				), backupImportParameters.getBackup(),
				formDataBodyPart -> formDataBodyPart.getValueAs(InputStream.class)
		);

		// Reached only when scheduling did not throw, so a failed import logs no critical event.
		this.criticalEventLogger.logCriticalEventMessage(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID, "Backup import event");

		return backup;
	}

	/**
	 * Imports a backup from a remote Melnevo instance.
	 * <p>
	 * It triggers the export on the remote Melnevo instance and schedules the import of that export.
	 *
	 * @param parameters Parameters for the remote import.
	 * @return The ID of the triggered backup import job.
	 */
	@POST
	@Path("remote")
	@Operation(summary = "Import backup from remote.",
			description = "Triggers the import and export of a backup and returns the job ID.",
			tags = "Backup"
	)
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_8_0)
	public String importBackupFromRemote(
			RemoteImportParameters parameters
	) throws StorageException {
		// Unlike the form endpoint, a remote URL is mandatory here; an empty one fails with 400
		// before anything is logged.
		InstanceCredentials credentials = getRequiredRemoteInstanceCredentials(
				parameters.remoteUrl(), parameters.remoteUser(),
				parameters.accessToken()
		);
		// The audit entry is written before the URL is parsed, so requests rejected just below are
		// still recorded.
		AuditLogs.remoteBackupImportRequested(credentials.getMelnevoUrl());

		URI findingLookupUrl;
		try {
			// The remote instance URL also serves as the finding lookup URL; a value that is not a
			// valid URI becomes a 400.
			findingLookupUrl = new URI(parameters.remoteUrl());
		} catch (URISyntaxException e) {
			throw new BadRequestException("Invalid remote URL: " + parameters.remoteUrl(), e);
		}
		var backupImportOptions = createBackupImportOptions(
				parameters.enableShadowMode(), parameters.skipNewProjects(),
				parameters.skipProjectValidation(), parameters.skipGlobalDataImport(), findingLookupUrl
		);

		// Requires the remote to offer at least API version 2024.8.0 and returns the ID of the
		// export it started there.
		String exportId = triggerRemoteExport(credentials, parameters);
		URI importUri = URI
				.create(StringUtils.ensureEndsWith("ts+" + credentials.getMelnevoUrl(), "/"))
				.resolve("api/v2024.8/backups/export/")
				.resolve(exportId);
		backupImportOptions.addImportUri(importUri);
		backupImportOptions.setInstanceCredentials(credentials);

		String backupId = UUID.randomUUID().toString();
		BackupImportStatus backupSummary = new BackupImportStatus(backupImportOptions);
		// Stored before scheduling so the ID passed to the trigger already has a status entry.
		writeBackupSummary(backupId, backupSummary, getIndexLayer());
		scheduleBackupImportTrigger(backupId, getIndexLayer());

		this.criticalEventLogger.logCriticalEventMessage(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID, "Backup import event");

		return backupId;
	}

	private String triggerRemoteExport(
			InstanceCredentials credentials, RemoteImportParameters parameters
	) throws StorageException {
		Set<PublicProjectId> includedProjects = resolveIncludedProjects(parameters);
		// Export is limited to the resolved set when new projects are skipped or a selection was
		// given; otherwise all visible remote projects are included and the resolved set is empty.
		boolean restrictToProjects = parameters.skipNewProjects() || parameters.includedProjects() != null;
		try {
			var backupExportService = createVerifiedRemoteClient(credentials, EMelnevoVersion.VERSION_2024_8_0);
			// The six option lists are parallel: entry i of each comes from the i-th
			// ExternalDataExportOption. Global data is exported unless the import skips it.
			return executeServiceCall(backupExportService.exportWithOptions(
					!parameters.skipGlobalDataImport(),
					!restrictToProjects,
					includedProjects,
					mapParametersToUploadsOptions(parameters, ExternalDataExportOption::granularity),
					mapParametersToUploadsOptions(parameters, ExternalDataExportOption::target),
					mapParametersToUploadsOptions(parameters, ExternalDataExportOption::exportOptionDate),
					mapParametersToUploadsOptions(parameters, ExternalDataExportOption::branchPattern),
					mapParametersToUploadsOptions(parameters, ExternalDataExportOption::partitionPattern),
					mapParametersToUploadsOptions(parameters, ExternalDataExportOption::projectPattern),
					parameters.exportExcludeOptions()
			));
		} catch (ServiceCallException e) {
			// A failed remote call, whether the version check or the export, becomes an HTTP error
			// here.
			throw remoteCallFailed(e);
		}
	}

	/**
	 * Returns the projects stored by the remote Melnevo instance that the given user may back up.
	 */
	@POST
	@Path("remote/projects")
	@Operation(summary = "Get remote projects.",
			description = "Returns the projects of the remote instance whose data the given user may back up.",
			tags = "Backup"
	)
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@PublicApi(since = EMelnevoVersion.VERSION_2026_8_0)
	public List<ProjectInfo> getRemoteProjects(
			@FormParam("remote-url") @Parameter(description = "The URL of the remote Melnevo instance.")
			String remoteUrl,
			@FormParam("remote-user")
			@Parameter(description = "The user on the remote instance. Defaults to the current local user if empty.")
			String remoteUser,
			@FormParam("remote-access-token") @Parameter(description = "The access token of the remote user.")
			String accessToken
	) throws StorageException {
		InstanceCredentials credentials = getRequiredRemoteInstanceCredentials(remoteUrl, remoteUser, accessToken);
		AuditLogs.remoteBackupProjectsListed(credentials.getMelnevoUrl());

		try {
			// Listing projects needs the remote to offer at least API version 2026.8.0.
			var remoteApi = createVerifiedRemoteClient(credentials, EMelnevoVersion.VERSION_2026_8_0);
			return executeServiceCall(remoteApi.getBackupProjects());
		} catch (ServiceCallException e) {
			throw remoteCallFailed(e);
		}
	}

	/**
	 * Remote 4xx statuses pass through unchanged, so a remote 401 stays 401; any other status,
	 * including 5xx or a missing status of 0, becomes a local 400.
	 */
	private static WebApplicationException remoteCallFailed(ServiceCallException e) {
		String message = "The call to the remote Melnevo instance failed: " + describeRemoteFailure(e);
		boolean clientError = Response.Status.Family.familyOf(e.getStatusCode()) == Response.Status.Family.CLIENT_ERROR;
		return clientError ? new WebApplicationException(message, e, e.getStatusCode()) : new BadRequestException(message, e);
	}

	private static String describeRemoteFailure(ServiceCallException e) {
		// Prefers a message extracted from the remote's error page, then "code message" such as
		// 503 Service Unavailable, then the exception text or an empty string.
		String remoteMessage = HttpRequestUtils.extractMessageFromExceptionPage(StringUtils.emptyIfNull(e.getResponseBody()));
		if (remoteMessage != null) {
			return remoteMessage;
		}
		if (e.getStatusCode() != 0) {
			return e.getStatusCode() + " " + e.getStatusMessage();
		}
		return StringUtils.emptyIfNull(e.getMessage());
	}

	private InstanceCredentials getRequiredRemoteInstanceCredentials(
			String remoteUrl, String remoteUser, String accessToken
	) throws StorageException {
		InstanceCredentials credentials = getRemoteInstanceCredentials(remoteUrl, remoteUser, accessToken);
		// The override below returns null for an empty URL, and this method turns that null into a
		// rejection.
		if (credentials == null) {
			throw new BadRequestException("No remote URL given.");
		}
		return credentials;
	}

	private static IRemoteBackupExportApi createVerifiedRemoteClient(
			InstanceCredentials credentials, EMelnevoVersion minimumRemoteVersion
	) throws ServiceCallException {
		IRemoteBackupExportApi backupExportService;
		try {
			// A malformed URL surfaces as IllegalArgumentException while the client is built and
			// is reported as 400 naming the URL; the version check then runs before the caller's
			// own remote call.
			backupExportService = createRemoteClient(credentials);
		} catch (IllegalArgumentException e) {
			throw new BadRequestException("Invalid remote URL '" + credentials.getMelnevoUrl() + "': " + e.getMessage(), e);
		}
		verifyRemoteMelnevoVersion(backupExportService, minimumRemoteVersion.toVersionObject());
		return backupExportService;
	}

	private static IRemoteBackupExportApi createRemoteClient(InstanceCredentials credentials) {
		// Authenticates with the remote user name and access token and logs interactions to this
		// class's logger.
		return Retrofit.builder(credentials.getMelnevoUrl())
				.withBasicNTLMAuthentication(credentials.getUsername(), credentials.getApiToken())
				.withInteractionLogger(LOGGER)
				.create(IRemoteBackupExportApi.class);
	}

	private Set<PublicProjectId> resolveIncludedProjects(RemoteImportParameters parameters) throws StorageException {
		Set<PublicProjectId> selectedProjects = parameters.includedProjects();
		// When new projects are not skipped, the caller's selection is used as given, or an empty
		// set when none was given.
		if (!parameters.skipNewProjects()) {
			return CollectionUtils.emptyIfNull(selectedProjects);
		}

		ProjectIndex index = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		// Copied into a new set before retainAll narrows it. Example: local {A, B} and selected
		// {B, C} give {B}; with no selection all local primary projects are kept.
		Set<PublicProjectId> localProjects = new HashSet<>(index.getAllPrimaryPublicProjectIds());
		if (selectedProjects != null) {
			localProjects.retainAll(selectedProjects);
		}
		return localProjects;
	}

	private static <T> List<T> mapParametersToUploadsOptions(
			RemoteImportParameters parameters, Function<ExternalDataExportOption, T> mapper
	) {
		// Projects one field out of every export option while keeping list order, so the resulting
		// lists line up by index.
		return parameters.externalDataExportOptions().stream().map(mapper).toList();
	}

	/**
	 * Same as {@link #importBackup(BackupImportParameters)} but with more parameters and engine internal types.
	 */
	@VisibleForTesting
	public static <T> String importBackup(
			IndexLayer indexLayer, BackupImportOptions backupImportOptions,
			String backupPath, @Nullable InstanceCredentials remoteCredentials, List<T> backups,
			Function<T, InputStream> streamProvider
	) throws StorageException, ServiceCallException {
		// A non-empty backup path takes precedence over uploads; remote credentials add a further
		// URI, so one import can combine a local and a remote source.
		appendImportUrls(
				backupPath, backups, streamProvider, backupImportOptions, indexLayer);
		appendRemoteInstance(
				remoteCredentials, backupImportOptions);

		String backupId = UUID.randomUUID().toString();
		BackupImportStatus backupSummary = new BackupImportStatus(backupImportOptions);
		// Stored before scheduling so the ID passed to the trigger already has a status entry.
		writeBackupSummary(backupId, backupSummary, indexLayer);
		scheduleBackupImportTrigger(backupId, indexLayer);

		AuditLogs.backupImported(backupId);

		return backupId;
	}

	private static void scheduleBackupImportTrigger(String backupId, IndexLayer indexLayer) throws StorageException {
		// Runs as an external job on the maintenance project with a privileged trigger; the backup
		// ID is the only job parameter.
		ISchedulerCommunicator.getInstance()
				.scheduleExternalJob(
						indexLayer, JobDescriptor.forMaintenanceProject()
								.withPrivilegedTrigger(BackupImportTrigger.class)
								.withSchedulingReason("Scheduled due to backup import '" + backupId + "'.")
								.withParameter(backupId)
								.build()
				);
	}

	/**
	 * Adds the given backupPath or backups as targets to backupImportOptions.
	 */
	private static <T> void appendImportUrls(
			String backupPath, List<T> backups,
			Function<T, InputStream> streamProvider, BackupImportOptions backupImportOptions,
			IndexLayer indexLayer
	) throws StorageException {
		// With neither a path nor an upload list, nothing is added here.
		if (!StringUtils.isEmpty(backupPath)) {
			// Existing local paths become file URIs, everything else is parsed as a URI.
			if (new File(backupPath).exists()) {
				backupImportOptions.addImportUri(new File(backupPath).toURI());
			} else {
				// URI.create throws IllegalArgumentException for a string that is neither an
				// existing file nor a valid URI.
				backupImportOptions.addImportUri(URI.create(backupPath));
			}
			return;
		}

		if (backups == null) {
			return;
		}

		TemporaryFileIndex fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);
		try {
			// Uploaded backup files are deleted after importing.
			backupImportOptions.setDeleteAfterImport(true);
			for (T backup : backups) {
				// Each upload gets its own temporary file name in the global file index, and its
				// URI is added only after its copy completed.
				String outputFilename = fileIndex.getTemporaryFileName();
				try (InputStream inputStream = streamProvider.apply(backup);
					 OutputStream outputStream = fileIndex.writeFile(outputFilename)) {
					FileSystemUtils.copy(inputStream, outputStream);
					backupImportOptions.addImportUri(TemporaryFileIndexBackupTarget.buildURI(outputFilename));
				}
			}
		} catch (IOException e) {
			// An I/O failure while reading or writing any upload aborts the request with 500
			// before a status is stored.
			throw new InternalServerErrorException("Fatal error during backup import: " + e.getMessage(), e);
		}
	}

	/**
	 * Adds the remote instance for import as target to backupImportOptions.
	 */
	private static void appendRemoteInstance(
			@Nullable InstanceCredentials remoteCredentials, BackupImportOptions backupImportOptions
	) throws ServiceCallException {
		// Runs only for non-null credentials with a non-empty URL; otherwise the options are left
		// unchanged.
		if (remoteCredentials != null && !StringUtils.isEmpty(remoteCredentials.getMelnevoUrl())) {
			IRemoteBackupExportApi backupExportService = createRemoteClient(remoteCredentials);
			// This path needs the remote to offer at least API version 8.5.0.
			verifyRemoteMelnevoVersion(backupExportService, EMelnevoVersion.VERSION_8_5_0.toVersionObject());

			// Requests a full export: global data, all visible projects, pending external upload
			// sessions and git labeling info.
			String backupId = executeServiceCall(backupExportService.export(true, true, true, true));

			URI importUri = URI
					.create(StringUtils.ensureEndsWith("ts+" + remoteCredentials.getMelnevoUrl(), "/"))
					.resolve("api/v6.1/backups/export/")
					.resolve(backupId);
			backupImportOptions.addImportUri(importUri);
			backupImportOptions.setInstanceCredentials(remoteCredentials);
		}
	}

	private static void verifyRemoteMelnevoVersion(
			IRemoteBackupExportApi backupExportService, Version minimumRequiredVersion
	) throws ServiceCallException {
		// Compares the remote's highest supported API version; for example a maximum of 2024.8.0
		// passes a 2024.8.0 minimum but fails a 2026.8.0 minimum.
		Version remoteServerVersion = executeServiceCall(backupExportService.getMelnevoVersion()).getMaxApiVersion();
		if (!remoteServerVersion.isGreaterOrEqual(minimumRequiredVersion)) {
			throw new BadRequestException(
					("Remote Melnevo instance must be at least version %s but was %s"
							.formatted(minimumRequiredVersion, remoteServerVersion)));
		}
	}

	/**
	 * Writes the initial summary for the backup, indicating the backup is currently running.
	 */
	private static void writeBackupSummary(
			String id, BackupImportStatus backupSummary, IndexLayer indexLayer
	) throws StorageException {
		indexLayer.openGlobalIndex(BackupImportStatusIndex.class).setStatus(id, backupSummary);
	}

	private static BackupImportOptions createBackupImportOptions(
			boolean enableShadowMode, boolean skipNewProjects, boolean skipProjectValidation, boolean skipGlobalDataImport,
			@Nullable URI findingLookupUrl
	) {
		// The skip flag is inverted because the options record whether global data is imported.
		return new BackupImportOptions()
				.setSkipNewProjects(skipNewProjects)
				.setSkipValidation(skipProjectValidation)
				.setImportGlobalData(!skipGlobalDataImport)
				.setEnableShadowMode(enableShadowMode)
				.setFindingLookupURL(findingLookupUrl);
	}

	/**
	 * Subresource for a single backup import triggered via {@link #importBackup(BackupImportParameters)}.
	 */
	@Path("{backupId}")
	public BackupImportJobService getJobService(
			@Parameter(description = "The backup ID.", required = true) @PathParam("backupId") String backupId
	) {
		// initResource lets JAX-RS inject the subresource's context fields, which plain
		// construction would not do.
		return context.initResource(new BackupImportJobService(backupId));
	}

	/**
	 * Returns REST resource for querying backup import summaries
	 */
	@Path("summary")
	public Class<BackupImportSummaryService> getSummariesService() {
		// Returning the class lets the JAX-RS runtime create and inject the summary resource
		// itself.
		return BackupImportSummaryService.class;
	}

	@Override
	protected @Nullable InstanceCredentials getRemoteInstanceCredentials(
			String remoteUrl, String remoteUserName, String remoteAccessToken
	) throws StorageException {
		// An empty URL means no remote source and yields null without consulting the base class.
		if (StringUtils.isEmpty(remoteUrl)) {
			return null;
		}
		return super.getRemoteInstanceCredentials(remoteUrl, remoteUserName, remoteAccessToken);
	}

	private static <T> @NonNull T executeServiceCall(Call<T> call) throws ServiceCallException {
		// An empty result is reported as 502 Bad Gateway, so callers always get a non-null value.
		return Retrofit.executeServiceCall(call).orElseThrow(() -> new WebApplicationException(
				"Invalid response from the remote Melnevo instance.", Response.Status.BAD_GATEWAY));
	}
}
