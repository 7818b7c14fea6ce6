/*
 * Extends a repository log entry with the author resolved through alias lookup and with the full
 * commit descriptor including its parents. One constructor copies every field of an existing
 * entry, while the JSON constructor fills the fields that are not serialized with defaults. In
 * both paths the parent's commit is taken from the parented commit, so the two cannot disagree.
 * Equality and hashing combine the parent's result with the two added fields.
 */
package com.melnevo.service.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.UserInfo;
import org.solmerio.engine.index.shared.ECommitType;
import com.melnevo.index.repository.RepositoryLogEntry;

import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** A repository log entry with resolved user infos. */
@IndexValueClass
public class UserResolvedRepositoryLogEntry extends RepositoryLogEntry {

	private static final long serialVersionUID = 1L;

	/**
	 * Serialized under its field name and holds the resolved author, which may be an unresolved
	 * UserInfo carrying only the raw author name.
	 */
	@JsonProperty
	private final UserInfo resolvedAuthor;

	/** The commit of this entry including its parent information. */
	@JsonProperty("commit")
	private final ParentedCommitDescriptor parentedCommit;

	/** Creates a resolved entry from the given entry, commit and author. */
	public UserResolvedRepositoryLogEntry(RepositoryLogEntry gitRepositoryLogEntry,
			ParentedCommitDescriptor parentedCommitDescriptor, UserInfo resolvedAuthor) {
		// Every field is copied from the given entry except the commit, which comes from the
		// descriptor instead.
		super(gitRepositoryLogEntry.getRevision(), parentedCommitDescriptor.getCommit(),
				gitRepositoryLogEntry.getMessage(), gitRepositoryLogEntry.getAuthor(),
				gitRepositoryLogEntry.getEmail(), gitRepositoryLogEntry.getNumAddedFiles(),
				gitRepositoryLogEntry.getNumChangedFiles(), gitRepositoryLogEntry.getNumDeletedFiles(),
				gitRepositoryLogEntry.getConnectorIdentifier(), gitRepositoryLogEntry.getCommitTypes(),
				gitRepositoryLogEntry.getUploadTimestamp());
		this.parentedCommit = parentedCommitDescriptor;
		this.resolvedAuthor = resolvedAuthor;
	}

	/** Deserialization constructor */
	@JsonCreator
	public UserResolvedRepositoryLogEntry(@JsonProperty UserInfo resolvedAuthor, @JsonProperty String revision,
			@JsonProperty ParentedCommitDescriptor commit, @JsonProperty String message,
			@JsonProperty String author, @JsonProperty("repositoryIdentifier") String connectorIdentifier,
			@JsonProperty Set<ECommitType> commitTypes, @JsonProperty @Nullable Long uploadTimestamp) {
		// JSON carries no email or file counts, so email is null and the three counts are zero; a
		// null commit fails here with a NullPointerException.
		super(revision, commit.getCommit(), message, author, null, 0, 0, 0, connectorIdentifier, commitTypes,
				uploadTimestamp);
		this.parentedCommit = commit;
		this.resolvedAuthor = resolvedAuthor;
	}

	public UserInfo getResolvedAuthor() {
		return resolvedAuthor;
	}

	public ParentedCommitDescriptor getParentedCommit() {
		return parentedCommit;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The instanceof check also accepts subclasses.
		if (!(o instanceof UserResolvedRepositoryLogEntry)) {
			return false;
		}
		// The parent's fields must match before the author and the parented commit are compared.
		if (!super.equals(o)) {
			return false;
		}
		UserResolvedRepositoryLogEntry that = (UserResolvedRepositoryLogEntry) o;
		return Objects.equals(resolvedAuthor, that.resolvedAuthor) && Objects.equals(parentedCommit,
				that.parentedCommit);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal entries get equal hash codes.
		return Objects.hash(super.hashCode(), resolvedAuthor, parentedCommit);
	}

	protected boolean canEqual(Object o) {
		return o instanceof UserResolvedRepositoryLogEntry;
	}

	@Override
	public String toString() {
		// Appends the resolved author and the parented commit to the parent's text.
		return super.toString() + " resolved Author: " + resolvedAuthor + " parented Commit: " + parentedCommit;
	}
}
