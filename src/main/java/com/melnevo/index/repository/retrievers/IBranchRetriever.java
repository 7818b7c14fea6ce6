package com.melnevo.index.repository.retrievers;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.RepositoryException;

import java.util.Set;

import org.jspecify.annotations.NullMarked;

/**
 * Implementations are created by BranchesRetrieverFactory, which returns none for connectors
 * without branches.
 */
@NullMarked
public interface IBranchRetriever {

	/**
	 * Retrieves all branches that exist within the repository.
	 *
	 * @return Set of all branches and tags (only localrepository based connectors)
	 */
	Set<String> fetchBranches() throws RepositoryException, ProjectConfigurationException;
}
