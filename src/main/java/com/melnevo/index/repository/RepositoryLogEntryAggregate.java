package com.melnevo.index.repository;

import com.melnevo.core.index.CommitAssociatedObjectBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.IRepositoryLogEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The repository log entries of one commit, one for each connector that contributed to the commit (e.g. several
 * repositories or an external upload). The entry of the primary connector comes first; revision, author and message
 * are those of this entry.
 */
@IndexValueClass
public class RepositoryLogEntryAggregate extends CommitAssociatedObjectBase implements IRepositoryLogEntry {

	private static final long serialVersionUID = 1L;

	/** The entries, primary connector first. */
	private final List<RepositoryLogEntry> entries;

	/** Constructor. The entries must not be empty; the first one is the entry of the primary connector. */
	public RepositoryLogEntryAggregate(CommitDescriptor commit, List<RepositoryLogEntry> entries) {
		super(commit);
		if (entries.isEmpty()) {
			throw new IllegalArgumentException("A repository log entry aggregate needs at least one entry.");
		}
		this.entries = new ArrayList<>(entries);
	}

	/** Returns the entries, primary connector first. */
	public List<RepositoryLogEntry> getAllEntries() {
		return Collections.unmodifiableList(entries);
	}

	/** Returns the entry of the primary connector. */
	public RepositoryLogEntry getPrimaryEntry() {
		return entries.getFirst();
	}

	/** Returns the revision of the primary connector's entry. */
	public String getRevision() {
		return getPrimaryEntry().getRevision();
	}

	/** Returns the author of the primary connector's entry. */
	@Override
	public String getAuthor() {
		return getPrimaryEntry().getAuthor();
	}

	/** Returns the email address of the author of the primary connector's entry. */
	@Override
	public @Nullable String getEmail() {
		return getPrimaryEntry().getEmail();
	}

	/** Returns the commit message of the primary connector's entry. */
	public @Nullable String getMessage() {
		return getPrimaryEntry().getMessage();
	}

	/** Returns the commit types of all entries. */
	@Override
	public Set<ECommitType> getCommitTypes() {
		EnumSet<ECommitType> commitTypes = EnumSet.noneOf(ECommitType.class);
		entries.forEach(entry -> commitTypes.addAll(entry.getCommitTypes()));
		return commitTypes;
	}

	/** Returns the number of files added in all entries. */
	@Override
	public int getNumAddedFiles() {
		return entries.stream().mapToInt(RepositoryLogEntry::getNumAddedFiles).sum();
	}

	/** Returns the number of files changed in all entries. */
	@Override
	public int getNumChangedFiles() {
		return entries.stream().mapToInt(RepositoryLogEntry::getNumChangedFiles).sum();
	}

	/** Returns the number of files deleted in all entries. */
	@Override
	public int getNumDeletedFiles() {
		return entries.stream().mapToInt(RepositoryLogEntry::getNumDeletedFiles).sum();
	}

	/** Returns the upload timestamp of the primary connector's entry. */
	@Override
	public @Nullable Long getUploadTimestamp() {
		return getPrimaryEntry().getUploadTimestamp();
	}

	/** Returns whether an entry of the connector with the given identifier is part of this aggregate. */
	public boolean containsConnectorIdentifier(String connectorIdentifier) {
		return containsConnectorIdentifier(connectorIdentifier::equals);
	}

	/** Returns whether an entry of a connector whose identifier matches the predicate is part of this aggregate. */
	public boolean containsConnectorIdentifier(Predicate<String> connectorIdentifierFilter) {
		return entries.stream().map(RepositoryLogEntry::getConnectorIdentifier).anyMatch(connectorIdentifierFilter);
	}

	/** Returns a copy of this aggregate in which the given entry replaces a former entry of its connector. */
	public RepositoryLogEntryAggregate withEntry(RepositoryLogEntry entry) {
		Predicate<RepositoryLogEntry> ofSameConnector = existing -> existing.getConnectorIdentifier()
				.equals(entry.getConnectorIdentifier());
		int index = CollectionUtils.indexOfFirstMatch(entries, ofSameConnector);
		List<RepositoryLogEntry> newEntries = new ArrayList<>(entries);
		newEntries.removeIf(ofSameConnector);
		newEntries.add(index < 0 ? newEntries.size() : index, entry);
		return new RepositoryLogEntryAggregate(getCommit(), newEntries);
	}

	/**
	 * Returns a single entry that describes the whole commit: revision, message, author and connector of the primary
	 * connector's entry, with the file counts and commit types of all entries.
	 */
	public RepositoryLogEntry toAggregateLogEntryWithPrimaryConnector() {
		RepositoryLogEntry primary = getPrimaryEntry();
		if (entries.size() == 1) {
			return primary;
		}
		int added = 0;
		int changed = 0;
		int deleted = 0;
		for (RepositoryLogEntry entry : entries) {
			added += entry.getNumAddedFiles();
			changed += entry.getNumChangedFiles();
			deleted += entry.getNumDeletedFiles();
		}
		return new RepositoryLogEntry(primary.getRevision(), getCommit(), primary.getMessage(), primary.getAuthor(),
				primary.getEmail(), added, changed, deleted, primary.getConnectorIdentifier(), getCommitTypes(),
				primary.getUploadTimestamp());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RepositoryLogEntryAggregate aggregate && getCommit().equals(aggregate.getCommit())
				&& entries.equals(aggregate.entries);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getCommit(), entries);
	}

	@Override
	public String toString() {
		return getCommit() + ": " + entries;
	}
}
