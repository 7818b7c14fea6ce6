package com.melnevo.index.repository.retrievers;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.RepositoryException;

import java.util.List;

import org.jspecify.annotations.NullMarked;

@NullMarked
public interface ICommitMessagesRetriever {

	/**
	 * Upper bound on the number of messages fetchCommitMessages returns per branch.
	 */
	int COMMIT_MESSAGE_AMOUNT = 10;

	/**
	 * Retrieves a list of the first 10 commit messages from the given branch.
	 *
	 * @param branch Branch whose commit messages should be retrieved
	 * @return List of commit messages
	 */
	List<String> fetchCommitMessages(String branch) throws RepositoryException, ProjectConfigurationException;
}
