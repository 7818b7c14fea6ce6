package com.melnevo.index.backup.read;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.index.backup.EBackupStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents the current state of a running backup import.
 */
@IndexValueClass
public class BackupImportStatus extends BackupStatusBase {

	private static final long serialVersionUID = 1L;

	/** All projects that we want to import and their individual progress. */
	@JsonProperty
	private final List<ImportProgress> projectProgress = new ArrayList<>();

	/** Options used for the import. */
	@JsonProperty
	private final BackupImportOptions backupImportOptions;

	/** Holds all project ids which have or will be imported. */
	@JsonProperty
	private final Set<PublicProjectId> importedProjects = new HashSet<>();

	/**
	 * List of project ids which have updated data in this import (will also return true when a project will only
	 * receive cleanup).
	 */
	@JsonProperty
	private final Set<InternalProjectId> updatedProjects = new HashSet<>();

	/** Creates the object with initial status message. */
	@JsonCreator
	public BackupImportStatus(@JsonProperty BackupImportOptions backupImportOptions) {
		// The shared status starts with a waiting message until the importer reports real
		// progress.
		super("Waiting for backup import to start...");
		this.backupImportOptions = backupImportOptions;
	}

	/** Returns the backup import options. */
	public BackupImportOptions getBackupImportOptions() {
		return backupImportOptions;
	}

	/**
	 * Returns the import progress of all projects.
	 */
	public List<ImportProgress> getProjectProgress() {
		// The mutable backing list is returned; getOrCreateProjectStatus appends to it without
		// locking, so concurrent callers can add two entries for one project.
		return projectProgress;
	}

	@Override
	public Optional<PublicProjectId> getSingleProjectId() {
		// Import can affect multiple projects --> single ID makes no sense
		return Optional.empty();
	}

	/** Status object for a single project import. */
	@IndexValueClass
	public static class ImportProgress implements Serializable {

		/** {@link #serialVersionUID} */
		private static final long serialVersionUID = 1L;

		/** The project. */
		@JsonProperty
		private final PublicProjectId project;

		/** The current status of the import for the current project. */
		@JsonProperty
		private EBackupStatus status = EBackupStatus.IN_PROGRESS;

		/** The current phase of the import for the current project. */
		@JsonProperty
		private String statusMessage = "Importing...";

		/**
		 * The logs for this backup transport. We use these to log warnings or issues
		 * that appear during a backup import.
		 */
		@JsonProperty
		private final List<LoggingEventTransport> logs = new ArrayList<>();

		/**
		 * True if we already logged that we have some unconfigured checks that should
		 * be shown to the users after an import.
		 */
		@JsonIgnore
		private boolean loggedUnconfiguredCheck = false;

		@JsonCreator
		public ImportProgress(@JsonProperty PublicProjectId project) {
			this.project = project;
		}

		/** Returns the project for this import progress. */
		public PublicProjectId getProject() {
			return project;
		}

		/** Returns the status for this import. */
		public synchronized EBackupStatus getStatus() {
			return status;
		}

		/** Sets the status for this import. */
		public synchronized void setStatus(EBackupStatus status) {
			this.status = status;
		}

		/** Returns the status message for this import. */
		public synchronized String getStatusMessage() {
			return statusMessage;
		}

		/** Sets the status message for this import. */
		public synchronized void setStatusMessage(String statusMessage) {
			// Every status message is also kept as an INFO log entry, so the log holds the full
			// history of phases while the field holds only the latest.
			info(statusMessage);
			this.statusMessage = statusMessage;
		}

		/**
		 * Returns a list of {@link LoggingEventTransport} for this backup that contains
		 * informational messages & warnings.
		 */
		public synchronized List<LoggingEventTransport> getLogs() {
			// A copy is returned under the lock so callers can iterate while other threads keep
			// logging.
			return new ArrayList<>(logs);
		}

		/** Mark the import as failed with a given message. */
		public synchronized void setFailed(String message) {
			// The error is logged before the message is overwritten, so the log keeps the message
			// without the "Import failed!" prefix.
			error(message);
			status = EBackupStatus.FAILURE;
			statusMessage = "Import failed! " + message;
		}

		/**
		 * Add an error to this backup.
		 *
		 * @param message the message to add.
		 */
		public synchronized void error(String message) {
			logs.add(LoggingEventTransport.of(message, ELogLevel.ERROR));
		}

		/**
		 * Adds a warning for this backup.
		 *
		 * @param message the message to add.
		 */
		public synchronized void warn(String message) {
			logs.add(LoggingEventTransport.of(message, ELogLevel.WARN));
		}

		/**
		 * Adds an info for this backup.
		 *
		 * @param message the message to add.
		 */
		public synchronized void info(String message) {
			logs.add(LoggingEventTransport.of(message, ELogLevel.INFO));
		}

		/**
		 * Logs that unconfigured checks are present in the backup that the user should
		 * be
		 * informed of.
		 */
		public synchronized void logUnconfiguredCheck(String analysisProfile, String checkReadableName,
				String analysisGroupName) {
			// The explanatory header warning is written once per project, before the first check
			// line; every call after that adds only its own check line.
			if (!loggedUnconfiguredCheck) {
				loggedUnconfiguredCheck = true;

				warn(
						"The backup contains analysis profiles that were last edited with an older version of "
								+ "Melnevo. There are new checks available in this version that "
								+ "could be enabled in the imported analysis profiles. Following is a list of new checks that "
								+ "could be enabled (via Projects -> Analysis Profiles).");
			}

			warn("New check available for analysis profile '" + analysisProfile + "': '" + checkReadableName + "'" +
					" in analysis group '" + analysisGroupName + "'");
		}
	}

	/** Sets state to finished. */
	public void finish() {
		// A FAILURE already set on the whole import is kept; otherwise the overall status is the
		// largest project status in the enum's declaration order, and SUCCESS when no project was
		// tracked.
		if (getStatus() != EBackupStatus.FAILURE) {
			setStatus(projectProgress.stream().map(ImportProgress::getStatus)
					.max(Comparator.naturalOrder()).orElse(EBackupStatus.SUCCESS));
		}
		// The message is set even after a failure, replacing any earlier failure text on the
		// overall status.
		setStatusMessage("Backup import finished");
	}

	/** Declare a project to have been imported. */
	public void addImportedProject(PublicProjectId projectId) {
		importedProjects.add(projectId);
	}

	/** Returns the projects that have been imported so far (may be empty). */
	public Set<PublicProjectId> getImportedProjects() {
		// A read-only view of the live set, so later additions still show through it.
		return CollectionUtils.asUnmodifiable(importedProjects);
	}

	public void addUpdatedProject(InternalProjectId projectId) {
		updatedProjects.add(projectId);
	}

	public boolean isUpdatedProject(InternalProjectId projectId) {
		return updatedProjects.contains(projectId);
	}

	public UnmodifiableSet<InternalProjectId> getUpdateProjects() {
		return CollectionUtils.asUnmodifiable(updatedProjects);
	}

	/** Returns existing project status or creates a new one. */
	public ImportProgress getOrCreateProjectStatus(PublicProjectId projectId) {
		// Matches by equals on the public id; the first match wins, so one id gets one progress
		// entry as long as calls are not concurrent.
		return projectProgress.stream().filter(progress -> projectId.equals(progress.project)).findFirst()
				.orElseGet(() -> {
					ImportProgress progress = new ImportProgress(projectId);
					projectProgress.add(progress);
					return progress;
				});
	}

}
