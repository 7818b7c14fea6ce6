package org.solmerio.engine.index.shared;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/** A commit of a repository log, with the kinds of changes it contains. */
public interface IRepositoryLogEntry {

	/** Returns the commit. */
	CommitDescriptor getCommit();

	/** Returns the author of the commit. */
	String getAuthor();

	/** Returns the email address of the author, if known. */
	@Nullable
	String getEmail();

	/** Returns the kinds of changes the commit contains. */
	Set<ECommitType> getCommitTypes();
}
