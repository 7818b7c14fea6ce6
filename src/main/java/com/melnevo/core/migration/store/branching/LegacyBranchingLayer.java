package com.melnevo.core.migration.store.branching;

import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Read access to the branching layer of a store written by older versions, in which the data of each commit is
 * layered over that of its parent commit. Used by migrations that remove the branching layer.
 */
public class LegacyBranchingLayer {

	private final IStore rawStore;

	private final IBranchingLayer branchingLayer;

	/** Constructor. */
	public LegacyBranchingLayer(IStore rawStore) {
		this.rawStore = rawStore;
		this.branchingLayer = IBranchingLayer.create(rawStore);
	}

	/** Returns all commits of the store (as stream whose operations may throw {@link StorageException}). */
	public IStreamWithException<LegacyBranchCommitInfo, StorageException> getCommits() throws StorageException {
		return IStreamWithException.wrap(branchingLayer.getCommitInfos().stream().map(LegacyBranchCommitInfo::new))
				.withException(StorageException.class);
	}

	/** Returns a store with the data visible at the commit of the given name. */
	public IStore createReadingStore(byte[] commitName) {
		return new BranchCommitReadingStore(rawStore, commitName);
	}
}
