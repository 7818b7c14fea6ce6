package com.melnevo.service.findings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.service.commits.ExtendedRepositoryLogEntry;
import com.melnevo.service.commits.LogEntryResolver;
import com.melnevo.service.commits.RepositoryLogFilter;

/** Utilities for services that report the repository churn (the commits) of a set of commits. */
public final class RepositoryChurnServiceUtils {

	private RepositoryChurnServiceUtils() {
		// utility class
	}

	/**
	 * Returns the repository log entries of the given commits, resolved and filtered by the given filter. Commits
	 * without log entry are skipped.
	 */
	public static List<ExtendedRepositoryLogEntry> getRepositoryLogEntriesForCommits(RepositoryLogFilter filter,
			List<CommitDescriptor> commits, ProjectStorageSystem projectStorageSystem, LogEntryResolver resolver,
			Logger logger) throws StorageException {
		List<RepositoryLogEntryAggregate> entries = new ArrayList<>(
				projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null).getEntries(commits));
		entries.removeIf(Objects::isNull);
		logger.debug("Found {} repository log entries for {} commits", entries.size(), commits.size());
		return filter.filter(resolver.resolveRepositoryLogEntryAggregatesAsAggregatedEntries(entries, null));
	}
}
