/*
 * Keeps staged finding-exclusion uploads, each keyed by its own commit, in a simple key/value
 * index over the given store. Keys are serialized in a compact branch/timestamp form and values
 * with Java serialization. Callers store an upload with setExternalUpload and read one back by
 * commit or list every commit; getCommitInfo picks the greatest commit under the descriptor's
 * natural order and loads its upload. runLocked runs work under a lock named by a fixed suffix,
 * and obtainStoreLock asks the same wrapped store for locks by any suffix.
 */
package com.melnevo.index.blacklisting;

import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.index.ICommitDescriptorSerializer;
import com.melnevo.index.external.ExternalUploadIndexValueRetriever;
import com.melnevo.index.external.IExternalUploadIndex;
import com.melnevo.index.external.update.EExternalUploadType;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IMountableStorageIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.jspecify.annotations.Nullable;

/**
 * Stores finding exclusions as {@link FindingBlacklistCommit} objects per commit.
 */
@Index(name = FindingBlacklistStagingIndex.INDEX_NAME, options = {EStorageOption.BACKUP, EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK, EStorageOption.CROSS_PROJECT_MOUNTABLE, EStorageOption.COMMIT_ISOLATED}, valueClasses = FindingBlacklistCommit.class)
public class FindingBlacklistStagingIndex implements IMountableStorageIndex, IExternalUploadIndex<FindingBlacklistCommit> {

	public static final String INDEX_NAME = "finding-blacklist-staging";
	// Suffix of the lock that runLocked takes on the wrapped store; passing this same string to
	// obtainStoreLock requests a lock of the same name from that store.
	private static final String LOCK_SUFFIX = "update";

	private final SimpleCrudIndex<CommitDescriptor, FindingBlacklistCommit> findingBlacklistIndex;

	public FindingBlacklistStagingIndex(IStore store) {
		findingBlacklistIndex = new SimpleCrudIndex<>(store, ICommitDescriptorSerializer.BranchTimestamp.COMPACT,
				ISerializer.forSerializable());
	}

	public static ExternalUploadIndexValueRetriever<FindingBlacklistCommit> valueRetriever(ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Opens this index and the commit tree named for finding-exclusion uploads from the same
		// project storage, then lets this index build the retriever over that tree.
		return projectStorageSystem.openProjectIndex(FindingBlacklistStagingIndex.class, null).valueRetriever(projectStorageSystem.openProjectIndex(CommitTreeIndex.class, EExternalUploadType.FINDING_EXCLUSION.getCommitTreeName(), null));
	}

	@Override
	public Set<CommitDescriptor> getCommits() throws StorageException {
		// Wraps the index keys in a new HashSet, so the caller gets its own set to iterate or
		// change without touching the index.
		return new HashSet<>(findingBlacklistIndex.getKeys());
	}

	@Override
	public Optional<FindingBlacklistCommit> tryGetExternalUpload(CommitDescriptor commit) throws StorageException {
		return findingBlacklistIndex.get(commit);
	}

	public void setExternalUpload(FindingBlacklistCommit externalUpload) throws StorageException {
		// The key comes from the upload itself, so storing a second upload for the same commit
		// replaces the first.
		findingBlacklistIndex.put(externalUpload.getCommit(), externalUpload);
	}

	public <T extends Exception> void runLocked(RunnableWithException<T> lockedOperation) throws T {
		findingBlacklistIndex.runLocked(LOCK_SUFFIX, lockedOperation);
	}

	public Lock obtainStoreLock(String suffix) {
		return findingBlacklistIndex.getWrappedStore().obtainLock(suffix);
	}

	/**
	 * Returns the most recently staged upload (the one with the latest commit), or {@code null} if nothing is
	 * staged.
	 */
	public @Nullable FindingBlacklistCommit getCommitInfo() throws StorageException {
		// An empty index gives an empty stream, and max then returns an empty Optional.
		Optional<CommitDescriptor> latest = getCommits().stream().max(Comparator.naturalOrder());
		if (latest.isEmpty()) {
			return null;
		}
		// If the latest commit has no stored value when read, null is returned just as for an
		// empty index.
		return tryGetExternalUpload(latest.get()).orElse(null);
	}

}
