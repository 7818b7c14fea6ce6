package com.melnevo.index.merge_request;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

import com.google.common.hash.Hashing;
import com.melnevo.index.repository.MergeBaseInfo;

/**
 * Caches computed {@link MergeBaseInfo}s of source and target commits under a key, so that services can reuse a merge
 * base computed by an earlier request.
 */
@Index(name = MergeBaseCacheIndex.NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = MergeBaseInfo.class)
public class MergeBaseCacheIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "merge-base-cache";

	/** Constructor. */
	public MergeBaseCacheIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the merge base info of the given source and target commits and returns the key under which it is stored.
	 * The key depends only on the two commits.
	 */
	public String insertMergeParentInfoFor(MergeBaseInfo mergeBaseInfo, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws StorageException {
		String key = createKey(sourceCommit, targetCommit);
		store.putWithString(key, StorageUtils.serialize(mergeBaseInfo));
		return key;
	}

	/** Returns the merge base info stored under the given key. */
	public Optional<MergeBaseInfo> getMergeParentInfo(String key) throws StorageException {
		return Optional.ofNullable((MergeBaseInfo) StorageUtils.deserialize(store.getWithString(key)));
	}

	private static String createKey(CommitDescriptor sourceCommit, CommitDescriptor targetCommit) {
		return Hashing.sha256().hashString(sourceCommit.toServiceCallFormat() + "->" + targetCommit.toServiceCallFormat(),
				StandardCharsets.UTF_8).toString();
	}
}
