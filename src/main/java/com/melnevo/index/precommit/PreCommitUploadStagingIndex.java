package com.melnevo.index.precommit;

import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.lang.SilentAutoClosable;

/**
 * Stages the pre-commit uploads until the {@link PreCommitUploadChangeRetriever} processes them. The store is branched:
 * read at the branch and timestamp of an upload, it holds the {@link PreCommitUploadCommit} of that upload.
 */
@Index(name = PreCommitUploadStagingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.NO_ROLLBACK }, valueClasses = PreCommitUploadCommit.class)
public class PreCommitUploadStagingIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "pre-commit-staging";

	/** The key of the commit info of the upload. */
	private static final String COMMIT_INFO_KEY = "commit-info";

	private final ValueIndex<PreCommitUploadCommit> commitInfo;

	/** Constructor. */
	public PreCommitUploadStagingIndex(IStore store) {
		super(store);
		commitInfo = ValueIndex.forSerializable(store);
	}

	/** Returns the staged upload, {@code null} if there is none. */
	public @Nullable PreCommitUploadCommit getCommitInfo() throws StorageException {
		return commitInfo.getValue(COMMIT_INFO_KEY);
	}

	/**
	 * Obtains the lock of the staging index of the project, which serializes staging uploads and processing them.
	 * Closing the returned object releases the lock.
	 */
	public static SilentAutoClosable obtainLock(ILockProvider lockProvider, PublicProjectId projectId) {
		Lock lock = lockProvider.obtainLock(INDEX_NAME + "-" + projectId);
		lock.lock();
		return lock::unlock;
	}
}
