package com.melnevo.index.repository;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface to resolve revisions to commits and metadata about revisions.
 */
public interface IRevisionResolver {

	/**
	 * Resolves a revision to a full CommitDescriptor. Depending on the implementation, this can be a very expensive
	 * and complex operation. It is recommended to use {@link IRevisionResolver#findRevisionTimestamp(String)} instead
	 * if only the timestamp is needed.
	 *
	 * @param revision
	 *            The revision to look up
	 * @return The {@link CommitDescriptor} corresponding to the given revision or an empty optional if this revision
	 *         can not be found.
	 */
	Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) throws StorageException;

	/**
	 * Finds the time stamp of the given commit. By default, the timestamp is determined via calling
	 * {@link #resolveToCommitDescriptor(String)}.
	 *
	 * @param revision
	 *            The revision for which the time stamp should be determined.
	 * @return The time stamp of that commit or an empty optional if the commit can not be found.
	 */
	default Optional<Long> findRevisionTimestamp(String revision) throws StorageException {
		// An unresolvable revision stays an empty optional rather than an error. Implementations
		// that can read timestamps cheaply should override this to avoid building a full commit
		// descriptor.
		return resolveToCommitDescriptor(revision).map(CommitDescriptor::getTimestamp);
	}
}
