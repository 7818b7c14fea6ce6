package com.melnevo.index.repository.retrievers;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.RepositoryException;

import java.util.Collection;

import org.jspecify.annotations.NullMarked;

/**
 * Interface for a component that fetches a list of relevant files from a repository. May throw a
 * {@link RepositoryException} or {@link ProjectConfigurationException}.
 */
@NullMarked
@FunctionalInterface
public interface IFilesRetriever {

	/** Fetches the relevant files for the current repository revision. */
	Collection<String> fetchFiles() throws RepositoryException, ProjectConfigurationException;
}
