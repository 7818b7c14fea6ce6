package com.melnevo.index.repository.git.common;

/** The data a {@link CommitVotingTriggerBase} computes for a commit and votes on. */
public interface IVotingInput {
	// marker for the voting input types
}
