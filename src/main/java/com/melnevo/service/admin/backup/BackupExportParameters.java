package com.melnevo.service.admin.backup;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;

import com.melnevo.index.backup.write.EBackupExportExcludeOptions;
import com.melnevo.index.backup.write.EExternalDataExportGranularity;
import com.melnevo.index.backup.write.EExternalDataExportTarget;
import com.melnevo.index.backup.write.ExternalUploadExportOption;

import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.FormParam;

/**
 * The form parameters of a backup export. The external data export options are given as parallel lists (one entry
 * per option in each list).
 */
public class BackupExportParameters {

	@FormParam("backup-global")
	@Parameter(description = "Whether the global data is included.")
	private boolean includeGlobalData;

	@FormParam("include-all-visible-projects")
	@Parameter(description = "Whether all projects the user may back up are included.")
	private boolean includeAllVisibleProjects;

	@FormParam("include-project")
	@Parameter(description = "The projects to include.")
	private Set<PublicProjectId> includedProjects = new HashSet<>();

	@FormParam("backup-path")
	@Parameter(description = "The path or URI to write the backup to; by default the temporary file store.")
	private @Nullable String backupPath;

	@FormParam("export-exclude-options")
	@Parameter(description = "The data left out of the backup.")
	private Set<EBackupExportExcludeOptions> exportExcludeOptions = new HashSet<>();

	@FormParam("export-option-granularity")
	private List<EExternalDataExportGranularity> granularities = new ArrayList<>();

	@FormParam("export-option-target")
	private List<EExternalDataExportTarget> targets = new ArrayList<>();

	@FormParam("export-option-date")
	@Parameter(description = "The dates (yyyy-MM-dd or ms since 1970) before which external data is exported.")
	private List<String> dates = new ArrayList<>();

	@FormParam("export-option-branch")
	private List<String> branchPatterns = new ArrayList<>();

	@FormParam("export-option-partition")
	private List<String> partitionPatterns = new ArrayList<>();

	@FormParam("export-option-project")
	private List<String> projectPatterns = new ArrayList<>();

	/** Returns whether the global data is included. */
	public boolean isIncludeGlobalData() {
		return includeGlobalData;
	}

	/** Sets whether the global data is included. */
	public void setIncludeGlobalData(boolean includeGlobalData) {
		this.includeGlobalData = includeGlobalData;
	}

	/** Returns whether all projects the user may back up are included. */
	public boolean isIncludeAllVisibleProjects() {
		return includeAllVisibleProjects;
	}

	/** Returns the projects to include. */
	public Set<PublicProjectId> getIncludedProjects() {
		return includedProjects;
	}

	/** Sets the projects to include. */
	public void setIncludedProjects(Set<PublicProjectId> includedProjects) {
		this.includedProjects = includedProjects;
	}

	/** Returns the path or URI to write the backup to (empty for the temporary file store). */
	public @Nullable String getBackupPath() {
		return backupPath;
	}

	/** Sets the path or URI to write the backup to. */
	public void setBackupPath(String backupPath) {
		this.backupPath = backupPath;
	}

	/** Returns the data left out of the backup. */
	public Set<EBackupExportExcludeOptions> getExportExcludeOptions() {
		return exportExcludeOptions;
	}

	/** Sets the data left out of the backup. */
	public void setExportExcludeOptions(Set<EBackupExportExcludeOptions> exportExcludeOptions) {
		this.exportExcludeOptions = exportExcludeOptions;
	}

	/** Sets whether the information for labeling Git commits is included. */
	public void setIncludeGitLabelingInfo(boolean includeGitLabelingInfo) {
		setExcluded(EBackupExportExcludeOptions.GIT_LABELING, !includeGitLabelingInfo);
	}

	/** Sets whether the pending external analysis upload sessions are included. */
	public void setIncludePendingExternalUploadSessions(boolean includePendingSessions) {
		setExcluded(EBackupExportExcludeOptions.EXTERNAL_ANALYSIS_SESSIONS, !includePendingSessions);
	}

	private void setExcluded(EBackupExportExcludeOptions option, boolean excluded) {
		Set<EBackupExportExcludeOptions> options = EnumSet.noneOf(EBackupExportExcludeOptions.class);
		options.addAll(exportExcludeOptions);
		if (excluded) {
			options.add(option);
		} else {
			options.remove(option);
		}
		exportExcludeOptions = options;
	}

	/**
	 * Returns the external data export options given by the parallel lists.
	 *
	 * @throws BadRequestException
	 *             if the lists differ in length or a date is invalid
	 */
	public List<ExternalUploadExportOption> getExternalUploadExportOption() {
		int count = granularities.size();
		if (targets.size() != count || dates.size() != count || branchPatterns.size() != count
				|| partitionPatterns.size() != count || projectPatterns.size() != count) {
			throw new BadRequestException("All external data export option parameters must be given for each option.");
		}
		List<ExternalUploadExportOption> options = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			options.add(new ExternalUploadExportOption(granularities.get(i), targets.get(i), parseDate(dates.get(i)),
					branchPatterns.get(i), partitionPatterns.get(i), projectPatterns.get(i)));
		}
		return options;
	}

	/** Parses a date given as ISO date (start of the day in UTC) or as milliseconds since 1970. */
	private static long parseDate(String date) {
		try {
			return Long.parseLong(date.strip());
		} catch (NumberFormatException e) {
			try {
				return LocalDate.parse(date.strip()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
			} catch (DateTimeParseException parseException) {
				throw new BadRequestException("Invalid export option date: " + date, parseException);
			}
		}
	}
}
