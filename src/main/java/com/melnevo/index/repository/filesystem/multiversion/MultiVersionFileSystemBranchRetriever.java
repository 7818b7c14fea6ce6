/*
 * Lists the branch names found in a multi-version file system input directory. It parses each
 * revision directory name into a MultiVersionFileSystemCommit and collects the branch of that
 * commit's primary revision.
 */
package com.melnevo.index.repository.filesystem.multiversion;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.retrievers.IBranchRetriever;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NullMarked;

@NullMarked
public class MultiVersionFileSystemBranchRetriever implements IBranchRetriever {

	private final ConnectorConfiguration connectorConfiguration;

	public MultiVersionFileSystemBranchRetriever(ConnectorConfiguration connectorConfiguration) {
		this.connectorConfiguration = connectorConfiguration;
	}

	@Override
	public Set<String> fetchBranches() throws RepositoryException {
		// Reads the same option key that the file system descriptor exposes as its input
		// directory. A missing value throws a NullPointerException here.
		String inputDirectory = Objects.requireNonNull(connectorConfiguration.getOptionValue("Input directory"));
		List<String> directoryNames =
				MultiVersionFileSystemRepositoryConnectorDescriptor.getRevisionDirectoryNames(new File(inputDirectory));

		if (directoryNames.isEmpty()) {
			return new HashSet<>();
		}

		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		// A directory name that does not match the revision pattern makes the commit constructor
		// throw a RepositoryException, which aborts the whole fetch.
		List<MultiVersionFileSystemCommit> allCommits =
				CollectionUtils.mapWithException(directoryNames, name -> new MultiVersionFileSystemCommit(name,
						defaultBranchName));
		// Merge parents are ignored and duplicates collapse: with default branch master,
		// directories 1800 and feature:1700_hotfix:1600 give {master, feature}.
		return allCommits.stream().map(MultiVersionFileSystemCommit::getBranchName).collect(Collectors.toSet());
	}
}
