package com.melnevo.index.external;

import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index that stages uploads of external data by the commit they were uploaded for, until the analysis processes
 * them.
 *
 * @param <T> the type of the staged uploads
 */
public interface IExternalUploadIndex<T> {

	/** Returns the commits of all staged uploads. */
	Set<CommitDescriptor> getCommits() throws StorageException;

	/** Returns the upload staged for the commit, if any. */
	Optional<T> tryGetExternalUpload(CommitDescriptor commit) throws StorageException;

	/** Returns the upload staged for the commit, or {@code null} if there is none. */
	default @Nullable T getExternalUpload(CommitDescriptor commit) throws StorageException {
		return tryGetExternalUpload(commit).orElse(null);
	}

	/**
	 * Returns a retriever that finds the staged uploads of the nodes of the given commit tree, which holds the upload
	 * commits.
	 */
	default ExternalUploadIndexValueRetriever<T> valueRetriever(CommitTreeIndex commitTreeIndex) {
		return new ExternalUploadIndexValueRetriever<>(this, commitTreeIndex);
	}
}
