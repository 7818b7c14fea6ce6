package com.melnevo.ide.commons.vcs;

import java.util.List;
import java.util.Optional;

/** A local working copy of a version control system. */
public interface ICheckout extends AutoCloseable {

	/** Returns the branch that is checked out, if it can be told. */
	Optional<String> getCheckedOutBranch() throws CheckoutException;

	/** Returns at most the given number of revisions, the newest first. */
	List<RevisionDescriptor> getMostRecentRevisions(int limit) throws CheckoutException;

	/** Returns the files changed since the given revision, committed or not. */
	ChangeSet getChanges(RevisionDescriptor sinceRevision) throws CheckoutException;

	/** Releases the resources of the checkout. */
	@Override
	void close() throws CheckoutException;
}
