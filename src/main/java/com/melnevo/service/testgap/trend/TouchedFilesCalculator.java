package com.melnevo.service.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Class encapsulating all logic to calculate touched resources and newly covered methods. */
class TouchedFilesCalculator {

	private final NewlyCoveredMethodsIndex newlyCoveredMethodsIndex;

	private final RepositoryLogFileIndex logFileIndex;
	private final List<String> partitions;
	private final String sourcePathPrefix;

	public TouchedFilesCalculator(NewlyCoveredMethodsIndex newlyCoveredMethodsIndex,
			RepositoryLogFileIndex logFileIndex,
			List<String> partitions, String sourcePathPrefix) {
		this.newlyCoveredMethodsIndex = newlyCoveredMethodsIndex;
		this.logFileIndex = logFileIndex;
		this.partitions = partitions;
		this.sourcePathPrefix = sourcePathPrefix;
	}

	/**
	 * Returns all files below the source path prefix that were touched in the given commit.
	 */
	public List<String> calculateTouchedFilesForCodeCommit(CommitDescriptor commit) throws StorageException {
		// Only log entries below the source path prefix are considered; an empty prefix matches
		// all paths in the commit.
		List<RepositoryLogFileEntry> logFileEntries = logFileIndex
				.getEntriesByCommitAndPath(commit, sourcePathPrefix);
		return CollectionUtils.map(logFileEntries, entry -> entry.getUniformPath().toString());
	}

	/** Returns the locations that have newly been covered at the given commit. */
	public Set<MethodLocation> calculateNewlyCoveredMethodsForCommit(CommitDescriptor commit) throws StorageException {
		// Only coverage from the configured partitions counts toward the newly covered methods.
		Set<MethodLocation> methodLocations = newlyCoveredMethodsIndex
				.getNewlyCoveredMethodLocations(commit, partitions);
		// Newly covered methods are filtered by the same prefix, so touched files and covered
		// methods cover the same part of the repository.
		return methodLocations.stream()
				.filter(location -> location.getUniformPath().toString().startsWith(sourcePathPrefix))
				.collect(Collectors.toSet());
	}
}
