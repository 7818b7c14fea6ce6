/*
 * Checks a quality report before use and gathers every problem instead of stopping at the first.
 * It checks that the name is present, that a default project exists and was analyzed, and that the
 * report starts no earlier than the project's first commit and ends after it starts.
 * validateReportOrThrow supplies project storage through a lookup that returns null on failure and
 * turns any collected errors into one BadRequestException.
 */
package com.melnevo.service.reports;

import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.QualityArtifactProfile;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Validates report data. */
public class ReportValidator {

	/** The report to be validated */
	private final QualityReport report;

	/** Constructor */
	public ReportValidator(QualityReport report) {
		this.report = report;
	}

	/** Validates the report and throws if it is invalid. */
	public void validateReportOrThrow(IndexLayer indexLayer) throws StorageException, BadRequestException {
		// The accessor resolves the project to its primary public id before opening storage; a
		// StorageException there becomes null, which validateReportProjectSetting reports as a
		// missing or inaccessible project.
		List<String> validationErrors = validateReport(
				project -> {
					try {
						return indexLayer.openProjectStorageSystem(indexLayer.resolveToPrimaryPublicProjectId(project));
					} catch (StorageException e) {
						return null;
					}
				}
		);
		if (!validationErrors.isEmpty()) {
			// All messages are joined with ", " into a single response text.
			throw new BadRequestException(String.join(", ", validationErrors));
		}
	}

	private List<String> validateReport(Function<IProjectId, ProjectStorageSystem> storageSystemAccessor)
			throws StorageException {
		List<String> errors = new ArrayList<>();

		// An empty or null name is rejected.
		if (StringUtils.isEmpty(report.getMetaInfo().getName())) {
			errors.add("Report name can not be empty");
		}

		QualityArtifactProfile reportProfile = report.getQualityArtifactProfile();
		// The start timestamp is read before the default project check because both the project
		// check and the end-date check need it; this requires the profile to have a baseline.
		long startTimestamp = reportProfile.getBaselineWithType().getTimestamp();
		if (reportProfile.getDefaultProjectSetting() == null) {
			errors.add("No default project set");
		} else {
			errors.addAll(validateReportProjectSetting(reportProfile, startTimestamp, storageSystemAccessor));
		}

		// The end must be strictly later; equal start and end timestamps are also rejected.
		if (startTimestamp >= reportProfile.getEndWithType().getTimestamp()) {
			errors.add("Report end date has to be after the start date.");
		}
		return errors;
	}

	private static List<String> validateReportProjectSetting(
			QualityArtifactProfile reportProfile,
			long startTimestamp,
			Function<IProjectId, ProjectStorageSystem> storageSystemAccessor) throws StorageException {
		List<String> errors = new ArrayList<>();

		PublicProjectId projectId = reportProfile.getDefaultProjectSetting().getProjectId();
		// A null result stands for a project that is missing or cannot be opened.
		ProjectStorageSystem projectStorage = storageSystemAccessor.apply(projectId);
		if (projectStorage == null) {
			errors.add("Project with id " + projectId + " cannot be found or accessed");
		} else {
			// Opening the repository log index may throw StorageException, which propagates to the
			// caller instead of becoming a message.
			RepositoryLogIndex repoLogIndex = projectStorage.openProjectIndex(RepositoryLogIndex.class, null);
			long timestampOfFirstCommit = repoLogIndex.getOldestTimestamp();
			// The code treats an oldest timestamp of Long.MAX_VALUE as no analyzed commit yet, so
			// the start-date comparison is skipped.
			if (timestampOfFirstCommit == Long.MAX_VALUE) {
				errors.add("Cannot create report for project " + projectId + " until first commit is analyzed.");
			} else if (startTimestamp < timestampOfFirstCommit) {
				errors.add("Report start cannot be before first commit to project on "
						+ DateTimeUtils.getUiFormattedDateString(timestampOfFirstCommit));
			}
		}
		return errors;
	}
}
