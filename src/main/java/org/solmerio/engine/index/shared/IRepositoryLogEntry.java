package org.solmerio.engine.index.shared;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/** A commit of a repository log, with the kinds of changes it contains. */
public interface IRepositoryLogEntry {

	/** Returns the commit. */
	CommitDescriptor getCommit();

	/** Returns the revision of the commit. */
	String getRevision();

	/** Returns the commit message, if any. */
	@Nullable
	String getMessage();

	/** Returns the author of the commit. */
	String getAuthor();

	/** Returns the email address of the author, if known. */
	@Nullable
	String getEmail();

	/** Returns the kinds of changes the commit contains. */
	Set<ECommitType> getCommitTypes();

	/** Returns the number of added files. */
	int getNumAddedFiles();

	/** Returns the number of changed files. */
	int getNumChangedFiles();

	/** Returns the number of deleted files. */
	int getNumDeletedFiles();

	/** Returns the time the commit was uploaded, if it is an upload. */
	@Nullable
	Long getUploadTimestamp();

	/** Returns whether the commit adds, changes and deletes no file. */
	default boolean isEmpty() {
		return getNumAddedFiles() == 0 && getNumChangedFiles() == 0 && getNumDeletedFiles() == 0;
	}
}
