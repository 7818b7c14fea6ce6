/*
 * Immutable record that combines a user-resolved log entry with file churn, finding churn, an
 * alert count, linked issue statuses and an optional external link for JSON output. The
 * IRepositoryLogEntry methods and the extra getters all forward to the wrapped logEntry, so
 * commit, author, email, message and file counts come from it. Ordering is the wrapped entry's
 * ordering.
 */
package com.melnevo.service.commits;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.model.MelnevoIssueStatus;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.IRepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogFileChurn;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.service.user.UserResolvedRepositoryLogEntry;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Provides an extended DTO to enrich {@link UserResolvedRepositoryLogEntry} with additional data.
 */
public record ExtendedRepositoryLogEntry(@JsonProperty UserResolvedRepositoryLogEntry logEntry,
										  @JsonProperty RepositoryLogFileChurn fileChurnCount,
										  @JsonProperty FindingChurnCount findingChurnCount,
										  @JsonProperty int alertsCount, @JsonProperty List<MelnevoIssueStatus> linkedIssues, @JsonProperty @Nullable String externalLink)
		implements Comparable<ExtendedRepositoryLogEntry>, IRepositoryLogEntry {

	/**
	 * Marks the canonical constructor as the Jackson creator; the compact body adds no checks, so
	 * components are stored exactly as passed, including nulls.
	 */
	@JsonCreator
	public ExtendedRepositoryLogEntry {
	}

	@Override
	public int compareTo(@NonNull ExtendedRepositoryLogEntry o) {
		// Only the wrapped entries are compared, so two records whose log entries compare equal
		// get 0 even when their churn, alerts or issues differ.
		return logEntry.compareTo(o.logEntry);
	}

	@Override
	public CommitDescriptor getCommit() {
		return logEntry.getCommit();
	}

	public String getRevision() {
		return logEntry.getRevision();
	}

	@Override
	public String getAuthor() {
		return logEntry.getAuthor();
	}

	public @Nullable String getEmail() {
		return logEntry.getEmail();
	}

	/**
	 * These file counts come from the wrapped log entry, not from fileChurnCount, whose counts
	 * toString reports instead.
	 */
	public int getNumAddedFiles() {
		return logEntry.getNumAddedFiles();
	}

	public int getNumChangedFiles() {
		return logEntry.getNumChangedFiles();
	}

	public int getNumDeletedFiles() {
		return logEntry.getNumDeletedFiles();
	}

	@Override
	public Set<ECommitType> getCommitTypes() {
		return logEntry.getCommitTypes();
	}

	public @Nullable String getMessage() {
		return logEntry.getMessage();
	}

	public @Nullable Long getUploadTimestamp() {
		return logEntry.getUploadTimestamp();
	}

	@Override
	public String toString() {
		// The added, changed, deleted, moved and copied counts are read directly from
		// fileChurnCount, so this call needs fileChurnCount to be non-null.
		return logEntry.getRevision() + " " + logEntry.getCommit() + " " + logEntry.getAuthor() + " "
				+ logEntry.getEmail() + " " + logEntry.getMessage() + " " + fileChurnCount.getNumAddedFiles() + " add "
				+ fileChurnCount.getNumChangedFiles() + " change " + fileChurnCount.getNumDeletedFiles() + " delete "
				+ fileChurnCount.getNumMovedFiles() + " moved " + fileChurnCount.getNumCopiedFiles() + " copied";
	}

	@JsonProperty
	public UserResolvedRepositoryLogEntry logEntry() {
		return logEntry;
	}

	@JsonProperty
	public RepositoryLogFileChurn fileChurnCount() {
		return fileChurnCount;
	}

	@JsonProperty
	public FindingChurnCount findingChurnCount() {
		return findingChurnCount;
	}

	@JsonProperty
	public int alertsCount() {
		return alertsCount;
	}

	@JsonProperty
	public List<MelnevoIssueStatus> linkedIssues() {
		return linkedIssues;
	}

	@JsonProperty
	public @Nullable String externalLink() {
		return externalLink;
	}
}
