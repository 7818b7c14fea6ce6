package com.melnevo.index.repository.git.common.merge_request_statistics;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;

import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;
import com.melnevo.index.repository.git.common.IVotingInput;

/** Collects statistics about the votes on merge requests (e.g. to assess the benefit of the integration). */
public interface IMergeRequestStatisticsCollector {

	/** Records a vote. */
	void logVote(EVotingState votingState);

	/** Records a vote that failed or was skipped. */
	void logVotingException(VotingException exception);

	/** Creates a collector that writes the statistics of the given voting input to the statistics log. */
	static IMergeRequestStatisticsCollector create(IndexLayer indexLayer, InternalProjectId projectId,
			IVotingInput input) {
		Logger logger = LogManager.getLogger(IMergeRequestStatisticsCollector.class);
		return new IMergeRequestStatisticsCollector() {
			@Override
			public void logVote(EVotingState votingState) {
				logger.info("Project {}: voted {} on {}", projectId, votingState, input);
			}

			@Override
			public void logVotingException(VotingException exception) {
				logger.info("Project {}: no vote on {}: {}", projectId, input, exception.getMessage());
			}
		};
	}
}
