package com.melnevo.service.admin.backup;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.write.EBackupExportExcludeOptions;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.jspecify.annotations.Nullable;

/**
 * Import parameters for {@link BackupImportService#importBackupFromRemote}.
 */
public record RemoteImportParameters(
		@JsonProperty boolean enableShadowMode,
		@JsonProperty boolean skipNewProjects,
		@JsonProperty boolean skipProjectValidation,
		@JsonProperty boolean skipGlobalDataImport,
		@JsonProperty String remoteUrl,
		@JsonProperty String remoteUser,
		@JsonProperty String accessToken,
		@JsonProperty Set<EBackupExportExcludeOptions> exportExcludeOptions,
		@JsonProperty List<ExternalDataExportOption> externalDataExportOptions,
		@JsonProperty @Nullable Set<PublicProjectId> includedProjects
) {
}
