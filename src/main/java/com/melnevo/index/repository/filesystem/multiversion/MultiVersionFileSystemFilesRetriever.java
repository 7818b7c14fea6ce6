/*
 * Points the file system files retriever at a single revision directory: the latest one on the
 * default branch of a multi-version input directory. The superclass receives the server option
 * index and the configuration, and this class changes only how the input directory is resolved.
 */
package com.melnevo.index.repository.filesystem.multiversion;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.filesystem.FileSystemFilesRetriever;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/** See {@link IFilesRetriever} for the multi version file system repository. */
public final class MultiVersionFileSystemFilesRetriever extends FileSystemFilesRetriever {

	/** See {@link FileSystemFilesRetriever}. */
	public MultiVersionFileSystemFilesRetriever(@NonNull ServerOptionIndex serverOptionIndex,
			@NonNull ConnectorConfiguration connectorConfiguration) {
		super(serverOptionIndex, connectorConfiguration);
	}

	/**
	 * Returns the directory of the latest revision on the default branch, or an empty optional if there is no such
	 * revision directory.
	 */
	@Override
	protected Optional<String> getInputDirectory(ConnectorConfiguration connectorConfiguration) throws RepositoryException {
		// Both options are required here, so a missing input directory or default branch name
		// throws a NullPointerException.
		String inputDirectory = Objects.requireNonNull(connectorConfiguration.getOptionValue("Input directory"));
		String defaultBranchName = Objects.requireNonNull(connectorConfiguration.getOptionValue("Default branch name"));
		List<String> directoryNames =
				MultiVersionFileSystemRepositoryConnectorDescriptor.getRevisionDirectoryNames(new File(inputDirectory));
		// An input directory without revision directories yields an empty result instead of an
		// error.
		if (directoryNames.isEmpty()) {
			return Optional.empty();
		}
		// Any directory name that does not match the revision pattern throws a
		// RepositoryException.
		List<MultiVersionFileSystemCommit> allCommits =
				CollectionUtils.mapWithException(directoryNames, name -> new MultiVersionFileSystemCommit(name,
						defaultBranchName));

		// Only each commit's primary branch is compared, so a directory that names the default
		// branch just as a merge parent is skipped.
		List<MultiVersionFileSystemCommit> filteredCommits =
				CollectionUtils.filter(allCommits, commit -> defaultBranchName.equals(commit.getBranchName()));

		if (filteredCommits.isEmpty()) {
			return Optional.empty();
		}

		// Commits compare by timestamp alone: with default branch master, directories 1800, 2000
		// and feature:2500 under /data resolve to /data/2000.
		MultiVersionFileSystemCommit latestCommit = Collections.max(filteredCommits);
		return Optional.of(StringUtils.ensureEndsWith(inputDirectory, "/") + latestCommit.getDirectoryName());
	}
}
