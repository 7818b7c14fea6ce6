package org.solmerio.engine.index.repository;

import java.util.regex.Pattern;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;

/** Synchronizes {@link RepositoryLogIndex} to {@link RepositoryCommitTaskMappingIndex}. */
public class RepositoryCommitTaskMappingSynchronizer extends RepositoryCommitMappingSynchronizerBase {

	/** Index for mapping between commits and task descriptors. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryCommitTaskMappingIndex changeByTaskIndex;

	/** Matches task IDs of the form <code>TS#123</code> in commit messages. */
	private static final Pattern TASK_REGEX = Pattern.compile("TS#[ :]*(\\d+)");

	/** {@inheritDoc} */
	@Override
	protected RepositoryCommitMappingIndexBase getIndex() {
		// This index is declared read-write here, while the log index in the base class is only
		// read.
		return changeByTaskIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected Pattern getPattern() {
		return TASK_REGEX;
	}

}
