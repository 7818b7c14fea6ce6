/*
 * Wraps a user-resolved repository log entry together with file churn, finding churn, an alert
 * count, linked issues and an optional external link, so all of them travel as one
 * Jackson-serialized value. Ordering and the repository-log-entry accessors all pass through to
 * the wrapped entry, leaving the extra fields as payload only.
 */
package org.solmerio.engine.service.shared.data;

import com.melnevo.service.user.UserResolvedRepositoryLogEntry;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.model.MelnevoIssueStatus;
import com.melnevo.index.tracking.FindingChurnCount;

import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import com.melnevo.index.repository.RepositoryLogFileChurn;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.IRepositoryLogEntry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;

/**
 * A repository log entry with additional information
 */
public record ExtendedRepositoryLogEntry(@JsonProperty("logEntry") UserResolvedRepositoryLogEntry logEntry,
					 @JsonProperty("fileChurnCount") RepositoryLogFileChurn fileChurnCount,
					 @JsonProperty("findingChurnCount") FindingChurnCount findingChurnCount,
					 @JsonProperty("alertsCount") int alertsCount,
					 @JsonProperty("linkedIssues") List<MelnevoIssueStatus> linkedIssues,
					 @JsonProperty("externalLink") @Nullable String externalLink) implements Comparable<ExtendedRepositoryLogEntry>, IRepositoryLogEntry {

	/**
	 * The compact constructor does no checking, so Jackson binds each component by its property
	 * name and null components are stored as given.
	 */
	@JsonCreator
	public ExtendedRepositoryLogEntry {
	}

	@Override
	public int compareTo(@NonNull ExtendedRepositoryLogEntry o) {
		// Only the wrapped entry decides order; two entries with the same log entry but different
		// churn or alerts compare as equal.
		return logEntry.compareTo(o.logEntry);
	}

	@Override
	public ParentedCommitDescriptor getCommit() {
		return logEntry.getCommit();
	}

	public String getRevision() {
		return logEntry.getRevision();
	}

	public String getAuthor() {
		return logEntry.getAuthor();
	}

	public @Nullable String getEmail() {
		return logEntry.getEmail();
	}

	/**
	 * These file counts come from the wrapped log entry, not from fileChurnCount, which is the
	 * source toString uses.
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

	@Override
	public String toString() {
		// Concatenation prints a null email or message as "null", but fileChurnCount must be
		// non-null because its getters are called here.
		return logEntry.getRevision() + " " + logEntry.getCommit() + " " + logEntry.getAuthor() + " " + logEntry.getEmail()
				+ " " + logEntry.getMessage() + " " + fileChurnCount.getNumAddedFiles() + " add " + fileChurnCount.getNumChangedFiles()
				+ " change " + fileChurnCount.getNumDeletedFiles() + " delete " + fileChurnCount.getNumMovedFiles() + " moved "
				+ fileChurnCount.getNumCopiedFiles() + " copied";
	}
}
