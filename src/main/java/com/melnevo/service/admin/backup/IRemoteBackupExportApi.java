/*
 * Retrofit client for a remote instance's backup endpoints: version query, export start and
 * project listing. Each method targets a fixed versioned API path, so callers check the remote's
 * supported version before using the newer ones.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.service.version.ServiceApiInfo;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.backup.write.EBackupExportExcludeOptions;
import com.melnevo.index.backup.write.EExternalDataExportGranularity;
import com.melnevo.index.backup.write.EExternalDataExportTarget;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface IRemoteBackupExportApi extends IRetrofitApi {
	/**
	 * Starts an export with fixed flags; the returned string is the export ID used to build the
	 * download URI.
	 */
	@POST("api/v6.1/backups/export")
	@FormUrlEncoded
	Call<String> export(
			@Field("backup-global") boolean backupGlobal,
			@Field("include-all-visible-projects") boolean includeAllVisibleProjects,
			@Field("include-pending-external-upload-sessions") boolean includePendingExternalUploadSessions,
			@Field("include-git-labeling-info") boolean includeGitLabelingInfo
	);

	/**
	 * Collection fields are sent as one repeated form field per element, so two projects give two
	 * include-project entries.
	 */
	@POST("api/v2024.8/backups/export")
	@FormUrlEncoded
	Call<String> exportWithOptions(
			@Field("backup-global") boolean backupGlobal,
			@Field("include-all-visible-projects") boolean includeAllVisibleProjects,
			@Field("include-project") Set<PublicProjectId> includedProjects,
			@Field("export-option-granularity") List<EExternalDataExportGranularity> granularities,
			@Field("export-option-target") List<EExternalDataExportTarget> targets,
			@Field("export-option-date") List<String> exportOptionDates,
			@Field("export-option-branch") List<String> branchPatterns,
			@Field("export-option-partition") List<String> partitionPatterns,
			@Field("export-option-project") List<String> projectPatterns,
			@Field("export-exclude-options") Set<EBackupExportExcludeOptions> excludeOptions
	);

	/**
	 * The response carries the highest API version the remote supports, which the import service
	 * compares against a minimum.
	 */
	@GET("api/v5.8/version")
	Call<ServiceApiInfo> getMelnevoVersion();

	/**
	 * Lists the remote projects whose data the authenticated user may back up.
	 */
	@GET("api/v2026.8/backups/export/projects")
	Call<List<ProjectInfo>> getBackupProjects();
}
