package com.melnevo.index.merge_request.voting;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;

/**
 * Runs a vote on a commit and records its outcome in the {@link VotingRecordIndex}: successful votes with the
 * external upload partitions they included, skips whose reason is to be recorded. Failed votes are only logged, so
 * that they are retried.
 */
public class VotingRecorder {

	private static final Logger LOGGER = LogManager.getLogger();

	private final PublicProjectId projectId;

	private final VotingRecordIndex votingRecordIndex;

	private final RepositoryLogIndex repositoryLogIndex;

	private final ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	private final CommitDescriptor commit;

	/** Constructor. */
	public VotingRecorder(PublicProjectId projectId, VotingRecordIndex votingRecordIndex,
			RepositoryLogIndex repositoryLogIndex, ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex,
			CommitDescriptor commit) {
		this.projectId = projectId;
		this.votingRecordIndex = votingRecordIndex;
		this.repositoryLogIndex = repositoryLogIndex;
		this.partitionLastUpdateIndex = partitionLastUpdateIndex;
		this.commit = commit;
	}

	/** Runs the given vote and records its outcome. Only storage failures are passed on. */
	public void record(SupplierWithException<VotingResult, Exception> vote) throws StorageException {
		try {
			VotingResult result = vote.get();
			if (result.votingState() == EVotingState.UNVOTED) {
				return;
			}
			if (result.votingState() == EVotingState.SKIPPED) {
				votingRecordIndex.setVotingRecord(commit,
						VotingRecord.skipped(commit, "No merge request could be voted on for this commit."));
				return;
			}
			VotingRecord record = VotingRecord.successful(result.votingState(), commit,
					"Voted " + result.votingState() + " on revision " + getRevision() + ".",
					partitionLastUpdateIndex.getPartitionsUpdatedWithCommit(commit), result.relevantBuildJobs());
			record.setTimeToVote(result.timeToVote());
			votingRecordIndex.setVotingRecord(commit, record);
		} catch (VotingException.Skipped e) {
			LOGGER.debug("Skipped voting on {} of project {}: {}", commit, projectId, e.getMessage());
			if (e.getReason().shouldBeRecorded()) {
				votingRecordIndex.setVotingRecord(commit, e.getRecord());
			}
		} catch (VotingException.Error | ServiceCallException | ExecutionCanceledException e) {
			LOGGER.error("Voting on {} of project {} failed and will be retried.", commit, projectId, e);
		} catch (StorageException e) {
			throw e;
		} catch (Exception e) {
			throw new StorageException("Voting on " + commit + " of project " + projectId + " failed.", e);
		}
	}

	/** Returns the revision of the voted commit, or the commit itself if it is not in the repository log. */
	private String getRevision() throws StorageException {
		RepositoryLogEntryAggregate entry = repositoryLogIndex.getEntry(commit);
		if (entry == null) {
			return commit.toString();
		}
		return entry.getRevision();
	}

	/**
	 * The outcome of a vote.
	 *
	 * @param votingState       the state of the vote
	 * @param timeToVote        the time from the voting-relevant change to the vote in milliseconds, if known
	 * @param relevantBuildJobs the build jobs the vote waited for
	 */
	public record VotingResult(EVotingState votingState, @Nullable Long timeToVote,
			List<MergeRequestBuildJob> relevantBuildJobs) {
	}
}
