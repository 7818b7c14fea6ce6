package com.melnevo.index.backup.write;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.BackupStatusBase;

import java.util.Optional;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Status describing an export process of a Backup to an external file. */
@IndexValueClass
public class BackupExportStatus extends BackupStatusBase {

	/**
	 * Kept at 1 so stored statuses stay readable; change it only if the serialized form changes
	 * incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/** Options describing the backup. */
	@JsonProperty
	private final BackupExportOptions backupExportOptions;

	/** Constructor. */
	@JsonCreator
	public BackupExportStatus(@JsonProperty BackupExportOptions backupExportOptions) {
		// The initial message holds until the export reports progress.
		super("Waiting for backup export to start...");
		this.backupExportOptions = backupExportOptions;
	}

	/** Returns options describing the backup. */
	public BackupExportOptions getBackupExportOptions() {
		return backupExportOptions;
	}

	/**
	 * Delegates to the options, so a status names a project only when the export covers exactly
	 * that one project and no global data.
	 */
	@Override
	public Optional<PublicProjectId> getSingleProjectId() {
		return backupExportOptions.getSingleProjectId();
	}

}
