package com.melnevo.index.gitbridge.abap;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import com.melnevo.index.repository.sap.abapsystem.importer.SapVersion;

/** What importing ABAP exports into the Git repository achieved. Instances are immutable. */
public class UpdateResult {

	/** Time of the last commit, if any commit was performed. */
	private final @Nullable Instant commitTime;

	private final boolean coverageOutdated;

	private final boolean fullExportProcessed;

	private final @Nullable SapVersion sapVersion;

	private UpdateResult(@Nullable Instant commitTime, boolean coverageOutdated, boolean fullExportProcessed,
			@Nullable SapVersion sapVersion) {
		this.commitTime = commitTime;
		this.coverageOutdated = coverageOutdated;
		this.fullExportProcessed = fullExportProcessed;
		this.sapVersion = sapVersion;
	}

	/** Result of an import without changes. */
	public static UpdateResult nothingUpdated() {
		return new UpdateResult(null, false, false, null);
	}

	/** Result of an import without commits. */
	public static UpdateResult create(boolean coverageOutdated) {
		return new UpdateResult(null, coverageOutdated, false, null);
	}

	/**
	 * Result of an import whose last commit has the given time, kept in whole seconds as Git records it (and as the
	 * analysis of the commit reports it).
	 */
	public static UpdateResult create(boolean coverageOutdated, Instant commitTime) {
		return new UpdateResult(commitTime.truncatedTo(ChronoUnit.SECONDS), coverageOutdated, false, null);
	}

	/** Returns this result, marked as coming from a full export. */
	public UpdateResult withFullExportProcessed() {
		return new UpdateResult(commitTime, coverageOutdated, true, sapVersion);
	}

	/** Returns this result with the versions the SAP system reported. */
	public UpdateResult withSapVersion(SapVersion sapVersion) {
		return new UpdateResult(commitTime, coverageOutdated, fullExportProcessed, sapVersion);
	}

	/** Returns whether anything was committed. */
	public boolean isAnyCommitPerformed() {
		return commitTime != null;
	}

	/** Returns the time of the last commit, if anything was committed. */
	public Optional<Instant> getCommitTime() {
		return Optional.ofNullable(commitTime);
	}

	/** Returns whether the coverage in the repository is older than the export or missing. */
	public boolean isCoverageOutdated() {
		return coverageOutdated;
	}

	/** Returns whether a full export was imported. */
	public boolean isFullExportProcessed() {
		return fullExportProcessed;
	}

	/** Returns the versions the SAP system reported, if known. */
	public Optional<SapVersion> getSapVersion() {
		return Optional.ofNullable(sapVersion);
	}
}
