package org.solmerio.engine.persistence.store.branched;

import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * View of a branched store that writes into one commit (created on the first write, with the given or else the
 * previous commit of its branch as parent) and reads the newest state of the commit's branch.
 */
public class BranchCommitInsertingStore implements IStore {

	/** The branching layer. */
	private final BranchCommitInfoBasedBranchingLayerBase layer;

	/** The name of the commit written. */
	private final byte[] commitName;

	/** The name of the parent commit, or {@code null} to use the previous commit of the branch. */
	private final byte @Nullable [] parentCommitName;

	/** The branch of the commit. */
	private final String branch;

	/** Creates the view of the raw store. */
	public BranchCommitInsertingStore(IStore rawStore, byte[] commitName, byte @Nullable [] parentCommitName) {
		this(new CommitLayeringBranchingLayer(rawStore, new PlainCommitLayeringDataLayout()), commitName,
				parentCommitName);
	}

	/** Creates the view. */
	BranchCommitInsertingStore(BranchCommitInfoBasedBranchingLayerBase layer, byte[] commitName,
			byte @Nullable [] parentCommitName) {
		this.layer = layer;
		this.commitName = commitName;
		this.parentCommitName = parentCommitName;
		this.branch = BranchCommitInfoBasedBranchingLayerBase.parseCommitName(commitName).getFirst();
	}

	@Override
	public byte @Nullable [] get(byte[] key) throws StorageException {
		return layer.read(branch, Long.MAX_VALUE, key);
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		layer.write(commitName, parentCommitName, key, value);
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		layer.write(commitName, parentCommitName, key, PlainCommitLayeringDataLayout.tombstone());
	}

	@Override
	public void scan(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) throws StorageException {
		layer.scan(branch, Long.MAX_VALUE, beginKey, endKey, callback);
	}

	@Override
	public Lock obtainLock(String name) {
		return layer.rawStore.obtainLock(name);
	}
}
