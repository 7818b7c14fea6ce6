package com.melnevo.service.commits;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.LongPredicate;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Reads the repository log entries of the history of a commit (including the commits merged into it) in a time range,
 * newest first, resolved and filtered as requested.
 */
final class RepositoryLogIndexUtils {

	private RepositoryLogIndexUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** The entries strictly between the two timestamps. */
	static List<ExtendedRepositoryLogEntry> obtainEntriesBetween(long startTimestamp, long endTimestamp,
			CommitDescriptor commit, RepositoryLogIndexQueryParameters parameters) throws StorageException {
		return obtainEntries(commit, startTimestamp, timestamp -> timestamp < endTimestamp, Integer.MAX_VALUE, false,
				parameters);
	}

	/** The given number of entries that are the next ones after the start timestamp. */
	static List<ExtendedRepositoryLogEntry> obtainEntriesNewer(int entryCount, long startTimestamp,
			CommitDescriptor commit, RepositoryLogIndexQueryParameters parameters) throws StorageException {
		return obtainEntries(commit, startTimestamp, timestamp -> true, entryCount, true, parameters);
	}

	/**
	 * The given number of entries that are the last ones before the end timestamp (or the newest ones if the end
	 * timestamp is -1).
	 */
	static List<ExtendedRepositoryLogEntry> obtainEntriesOlder(int entryCount, long endTimestamp,
			CommitDescriptor commit, RepositoryLogIndexQueryParameters parameters) throws StorageException {
		return obtainEntries(commit, -1, timestamp -> endTimestamp == -1 || timestamp < endTimestamp, entryCount,
				false, parameters);
	}

	/**
	 * The entries of the commits after the start timestamp that pass the end condition and the filter, newest first;
	 * at most the given number, taking the oldest ones if {@code fromOldest} is set, else the newest ones.
	 */
	private static List<ExtendedRepositoryLogEntry> obtainEntries(CommitDescriptor commit, long startTimestamp,
			LongPredicate beforeEnd, int entryCount, boolean fromOldest, RepositoryLogIndexQueryParameters parameters)
			throws StorageException {
		List<CommitDescriptor> commits = CollectionUtils.filter(
				parameters.commitDescriptorIndex().getCommitHistory(commit, Math.max(0, startTimestamp)),
				candidate -> candidate.getTimestamp() > startTimestamp && beforeEnd.test(candidate.getTimestamp()));
		List<RepositoryLogEntryAggregate> aggregates = new ArrayList<>();
		for (RepositoryLogEntryAggregate aggregate : parameters.index().getEntries(commits)) {
			if (aggregate != null) {
				aggregates.add(aggregate);
			}
		}
		List<ExtendedRepositoryLogEntry> entries = new ArrayList<>(parameters.filter().filter(
				parameters.logEntryResolver().resolveRepositoryLogEntryAggregatesAsAggregatedEntries(aggregates, null)));
		entries.sort(Comparator.comparing(ExtendedRepositoryLogEntry::getCommit).reversed());
		if (entries.size() <= entryCount) {
			return entries;
		}
		if (fromOldest) {
			return new ArrayList<>(entries.subList(entries.size() - entryCount, entries.size()));
		}
		return new ArrayList<>(entries.subList(0, entryCount));
	}

	/**
	 * What a query of the repository log needs.
	 *
	 * @param index                 the repository log of the project
	 * @param filter                the filter the entries must pass
	 * @param commitDescriptorIndex the commits of the project
	 * @param logEntryResolver      resolves the entries to the form returned
	 */
	record RepositoryLogIndexQueryParameters(RepositoryLogIndex index, RepositoryLogFilter filter,
			CommitDescriptorIndex commitDescriptorIndex, LogEntryResolver logEntryResolver) {
	}
}
