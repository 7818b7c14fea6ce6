package com.melnevo.service.system;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.runtime.impl.progress.RevisionAnalysisProgress;
import com.melnevo.index.repository.RepositoryLogEntry;

/** Descriptor of ongoing analysis progress. */
public class AnalysisProgressDescriptor {

	/** Amount of work already done. */
	@JsonProperty
	public final int workDone;

	/** Remaining amount of work. */
	@JsonProperty
	public final int workOpen;

	/** The connector identifier */
	@JsonProperty
	public final String connectorIdentifier;

	/** The revision */
	@JsonProperty
	public final String revision;

	/** The branch name */
	@JsonProperty
	public final String branchName;

	/** The timestamp of the commit */
	@JsonProperty
	public final long timestamp;

	/**
	 * Work counts, branch and timestamp come from the progress entry, while connector and revision
	 * come from the log entry, so both must describe the same commit.
	 */
	public AnalysisProgressDescriptor(RevisionAnalysisProgress singleProgress, RepositoryLogEntry logEntry) {
		workDone = singleProgress.workDone();
		workOpen = singleProgress.workOpen();
		connectorIdentifier = logEntry.getConnectorIdentifier();
		revision = logEntry.getRevision();
		branchName = singleProgress.commit().getBranchName();
		timestamp = singleProgress.commit().getTimestamp();
	}
}
