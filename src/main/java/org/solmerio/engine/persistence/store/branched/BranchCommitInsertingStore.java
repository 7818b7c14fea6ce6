package org.solmerio.engine.persistence.store.branched;

import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * View of a branched store that writes into one commit (created on the first write, with the given or else the
 * previous commit of its branch as parent) and reads the newest state of the commit's branch, or the state of the
 * given parent while the branch has no commit yet.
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
		Pair<String, Long> state = readState();
		return layer.read(state.getFirst(), state.getSecond(), key);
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
		Pair<String, Long> state = readState();
		layer.scan(state.getFirst(), state.getSecond(), beginKey, endKey, callback);
	}

	/** Returns branch and timestamp of the state read: the given parent while the branch has no commit yet. */
	private Pair<String, Long> readState() throws StorageException {
		if (parentCommitName != null && layer.rawStore.get(PlainCommitLayeringDataLayout.headKey(branch)) == null) {
			return BranchCommitInfoBasedBranchingLayerBase.parseCommitName(parentCommitName);
		}
		return new Pair<>(branch, Long.MAX_VALUE);
	}

	@Override
	public Lock obtainLock(String name) {
		return layer.rawStore.obtainLock(name);
	}
}
