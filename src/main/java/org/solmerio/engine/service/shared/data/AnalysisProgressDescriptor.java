package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;

/**
 * Contains progress information about a revision analysis job. This contains the
 * information of the {@link RevisionAnalysisProgress} along with additional
 * information from the {@link RepositoryLogEntry}
 */
public class AnalysisProgressDescriptor {

	/**
	 * Amount of work already completed for this revision, copied from the progress at construction
	 * time.
	 */
	@JsonProperty("workDone")
	public final int workDone;
	/**
	 * Amount of work still outstanding; together with workDone this gives the job's progress
	 * fraction.
	 */
	@JsonProperty("workOpen")
	public final int workOpen;

	/** The repository identifier. */
	@JsonProperty("repositoryIdentifier")
	public final String repositoryIdentifier;

	/** The revision. */
	@JsonProperty("revision")
	public final String revision;

	/** The branch name. */
	@JsonProperty("branchName")
	public final String branchName;

	/** The commit timestamp. */
	@JsonProperty("timestamp")
	public final long timestamp;

	/** Creates a new progress of a revision analysis job. */
	public AnalysisProgressDescriptor(RevisionAnalysisProgress singleProgress, RepositoryLogEntry logEntry) {
		// Work counters and branch/timestamp come from the progress object, while repository and
		// revision come from the log entry, so both arguments must describe the same commit.
		workDone = singleProgress.getWorkDone();
		workOpen = singleProgress.getWorkOpen();
		repositoryIdentifier = logEntry.getRepositoryIdentifier();
		revision = logEntry.getRevision();
		branchName = singleProgress.getCommit().getBranchName();
		timestamp = singleProgress.getCommit().getTimestamp();
	}
}
