package org.solmerio.engine.persistence.store.branched;

import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** Read-only view of a branched store: the state of a branch at a timestamp. */
public class BranchCommitReadingStore implements IStore {

	/** The branching layer. */
	private final BranchCommitInfoBasedBranchingLayerBase layer;

	/** The branch read. */
	private final String branch;

	/** The timestamp read at. */
	private final long timestamp;

	/** Creates the view of the state at the named commit of the raw store. */
	public BranchCommitReadingStore(IStore rawStore, byte[] commitName) {
		this(new CommitLayeringBranchingLayer(rawStore, new PlainCommitLayeringDataLayout()), commitName);
	}

	/** Creates the view of the state at the named commit. */
	private BranchCommitReadingStore(BranchCommitInfoBasedBranchingLayerBase layer, byte[] commitName) {
		this(layer, BranchCommitInfoBasedBranchingLayerBase.parseCommitName(commitName));
	}

	/** Creates the view of the state at the commit. */
	private BranchCommitReadingStore(BranchCommitInfoBasedBranchingLayerBase layer, Pair<String, Long> commit) {
		this(layer, commit.getFirst(), commit.getSecond());
	}

	/** Creates the view of the state of the branch at the timestamp. */
	BranchCommitReadingStore(BranchCommitInfoBasedBranchingLayerBase layer, String branch, long timestamp) {
		this.layer = layer;
		this.branch = branch;
		this.timestamp = timestamp;
	}

	/** Returns the raw key of the value written for the key in the named commit. */
	public static byte[] commitEntryKey(byte[] commitName, byte[] key) {
		return PlainCommitLayeringDataLayout.entryKey(commitName, key);
	}

	/** Whether a raw value marks the removal of the key. */
	public static boolean isTombStone(byte[] rawValue) {
		return PlainCommitLayeringDataLayout.isTombStone(rawValue);
	}

	/**
	 * Returns the value a raw value written in a commit stands for. In the plain layout, values are stored directly, so
	 * this is the raw value itself.
	 */
	public static byte[] resolveDataReference(byte[] rawValue, IStore rawStore) {
		return rawValue;
	}

	@Override
	public byte @Nullable [] get(byte[] key) throws StorageException {
		return layer.read(branch, timestamp, key);
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		throw new StorageException("Cannot write to a store that reads a past state of branch " + branch);
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		throw new StorageException("Cannot write to a store that reads a past state of branch " + branch);
	}

	@Override
	public void scan(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) throws StorageException {
		layer.scan(branch, timestamp, beginKey, endKey, callback);
	}

	@Override
	public Lock obtainLock(String name) {
		return layer.rawStore.obtainLock(name);
	}
}
