package com.melnevo.index.external;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * This class can be inherited by index classes for external uploads to avoid boilerplate code. This is not mandatory;
 * feel free to implement the interface on your own.
 */
public abstract class ExternalUploadIndexBase<COMMIT extends Serializable> extends IndexBase
		implements IProjectIndex {

	/** The key used for storing the commit info. The value is the serialized commit info. */
	protected static final String COMMIT_KEY = "#-#commit#-#";

	protected ExternalUploadIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Returns the commit info for the current upload batch.
	 */
	@SuppressWarnings("unchecked") // The cast "(COMMIT)" is unchecked due to type erasure
	public @Nullable COMMIT getCommitInfo() throws StorageException {
		// Returns null when no commit info was stored, assuming deserialize maps missing bytes to
		// null.
		return (COMMIT) StorageUtils.deserialize(store.getWithString(COMMIT_KEY));
	}

	/**
	 * Sets the commit info for the current upload batch.
	 */
	public void setCommitInfo(COMMIT commitInfo) throws StorageException {
		// Overwrites the commit info of the previous upload batch under the same key.
		store.putWithString(COMMIT_KEY, StorageUtils.serialize(commitInfo));
	}

	/**
	 * Loads the commit info of the given commits from the given branching layer.
	 */
	public static <COMMIT extends Serializable> List<COMMIT> loadCommitInfos(
			CommitLayeringBranchingLayer branchingLayer, List<CommitDescriptor> commits) throws StorageException {
		// Each commit becomes a branch name and timestamp pair, so one value is read per commit in
		// the given order.
		PairList<String, Long> keys = new PairList<>();
		commits.forEach(commit -> keys.add(commit.getBranchName(), commit.getTimestamp()));
		List<byte[]> values = branchingLayer.getValues(keys, StringUtils.stringToBytes(COMMIT_KEY));
		return StorageUtils.deserializeValues(values);
	}
}
