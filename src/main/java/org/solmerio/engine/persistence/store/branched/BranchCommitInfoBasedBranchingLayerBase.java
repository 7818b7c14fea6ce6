/*
 * Implements branched, versioned storage on one raw store. Each write lands under branch, key and
 * commit timestamp; commit infos record parents, a head key tracks each branch's newest commit,
 * and a fork key names the commit a branch split from. Reads walk the lineage, the branch and then
 * each branch it forked from with the timestamp capped at the fork, and the first segment holding
 * a version of the key decides. The views from openStore call read, scan and write; commit
 * creation and rollback take the same raw-store lock named "branching", so they do not interleave.
 */
package org.solmerio.engine.persistence.store.branched;

import static org.solmerio.engine.persistence.store.branched.PlainCommitLayeringDataLayout.TIMESTAMP_LENGTH;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Branching layer that keeps a {@link BranchCommitInfo} per commit and the values written per commit, in the layout of
 * {@link PlainCommitLayeringDataLayout}.
 */
public abstract class BranchCommitInfoBasedBranchingLayerBase implements IBranchingLayer {

	/** The raw store. */
	protected final IStore rawStore;

	/** Constructor. */
	protected BranchCommitInfoBasedBranchingLayerBase(IStore rawStore) {
		this.rawStore = rawStore;
	}

	/** Returns the name of the commit. */
	public static byte[] createCommitName(String branchName, long timestamp) {
		return PlainCommitLayeringDataLayout.createCommitName(branchName, timestamp);
	}

	/** Returns branch and timestamp of the commit name. */
	public static Pair<String, Long> parseCommitName(byte[] commitName) {
		return PlainCommitLayeringDataLayout.parseCommitName(commitName);
	}

	/** Returns the raw key of the commit info of the named commit. */
	public static byte[] commitKey(byte[] commitName) {
		return PlainCommitLayeringDataLayout.commitKey(commitName);
	}

	/** Whether the named commit exists in the raw store. */
	public static boolean commitExists(byte[] commitName, IStore rawStore) throws StorageException {
		return rawStore.get(commitKey(commitName)) != null;
	}

	/** Returns the raw keys naming the newest commit of each branch. */
	public static List<byte[]> getHeadKeys(IStore rawStore) throws StorageException {
		return StorageUtils.listKeysStartingWith(PlainCommitLayeringDataLayout.headPrefix(), rawStore);
	}

	@Override
	public IStore openStore(HistoryAccessOption option) {
		// Reading views are fixed at getTimestampOrMax. A writing view gets the commit name plus
		// the explicit parent's name, or null so that ensureCommit picks the branch's previous
		// commit as parent.
		if (!option.isWriteMode()) {
			return new BranchCommitReadingStore(this, option.getBranchName(), option.getTimestampOrMax());
		}
		Pair<String, Long> parent = option.getExplicitParentCommit();
		byte[] parentName = parent == null ? null : createCommitName(parent.getFirst(), parent.getSecond());
		return new BranchCommitInsertingStore(this, createCommitName(option.getBranchName(), option.getTimestamp()),
				parentName);
	}

	/** Returns the segments (branch and newest timestamp) that make up the state of the branch at the timestamp. */
	private List<Pair<String, Long>> lineage(String branch, long timestamp) throws StorageException {
		// Each step follows the fork key, capping the timestamp at the fork commit's timestamp, or
		// moves to UNBRANCHED when there is none. The visited set stops the walk at the first
		// repeated branch, which also ends fork cycles. Example: b read at 100 and forked at
		// main@50, main having no fork key and neither being UNBRANCHED, gives (b,100), (main,50),
		// (UNBRANCHED,50).
		List<Pair<String, Long>> segments = new ArrayList<>();
		Set<String> visited = new HashSet<>();
		String currentBranch = branch;
		long currentTimestamp = timestamp;
		while (visited.add(currentBranch)) {
			segments.add(new Pair<>(currentBranch, currentTimestamp));
			byte[] fork = rawStore.get(PlainCommitLayeringDataLayout.forkKey(currentBranch));
			if (fork != null) {
				Pair<String, Long> forkCommit = parseCommitName(fork);
				currentBranch = forkCommit.getFirst();
				currentTimestamp = Math.min(currentTimestamp, forkCommit.getSecond());
			} else {
				currentBranch = HistoryAccessOption.UNBRANCHED;
			}
		}
		return segments;
	}

	/** Returns the value of the key in the state of the branch at the timestamp, or {@code null}. */
	byte @Nullable [] read(String branch, long timestamp, byte[] key) throws StorageException {
		for (Pair<String, Long> segment : lineage(branch, timestamp)) {
			byte[] prefix = ByteArrayUtils.concat(PlainCommitLayeringDataLayout.entryPrefix(segment.getFirst()), key);
			// Appending a zero byte to the entry key at the segment's timestamp makes the
			// exclusive end include the version written exactly at that timestamp.
			byte[] end = ByteArrayUtils.concat(
					PlainCommitLayeringDataLayout.entryKey(segment.getFirst(), key, segment.getSecond()), new byte[] { 0 });
			byte[][] newest = new byte[1][];
			rawStore.scan(prefix, end, (rawKey, value) -> {
				// Only raw keys exactly one timestamp longer than the prefix belong to this key;
				// longer keys that merely start with it are skipped. The last match in key order
				// is kept.
				if (rawKey.length == prefix.length + TIMESTAMP_LENGTH) {
					newest[0] = value;
				}
			});
			// The first segment holding any version decides, so a tombstone on a branch hides
			// values of the branches it forked from.
			if (newest[0] != null) {
				return PlainCommitLayeringDataLayout.isTombStone(newest[0]) ? null : newest[0];
			}
		}
		return null;
	}

	/**
	 * Calls the callback, in key order, for all entries with keys from the begin key (inclusive) to the end key
	 * (exclusive, or unbounded if {@code null}) in the state of the branch at the timestamp.
	 */
	void scan(String branch, long timestamp, byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		// The whole result is gathered in memory before any callback. For each key, resolved keeps
		// the value from the nearest segment, and later segments never overwrite it.
		TreeMap<byte[], byte[]> resolved = new TreeMap<>(ByteArrayComparator.INSTANCE);
		for (Pair<String, Long> segment : lineage(branch, timestamp)) {
			byte[] prefix = PlainCommitLayeringDataLayout.entryPrefix(segment.getFirst());
			byte[] rawEnd = endKey == null ? StorageUtils.generatePrefixEndKey(prefix)
					: ByteArrayUtils.concat(prefix, endKey, new byte[] { 0 });
			TreeMap<byte[], Pair<Long, byte[]>> newest = new TreeMap<>(ByteArrayComparator.INSTANCE);
			rawStore.scan(ByteArrayUtils.concat(prefix, beginKey), rawEnd, (rawKey, value) -> {
				long version = PlainCommitLayeringDataLayout.decodeTimestamp(rawKey);
				byte[] key = Arrays.copyOfRange(rawKey, prefix.length, rawKey.length - TIMESTAMP_LENGTH);
				// The raw bounds compare key and timestamp bytes together, so inRange checks the
				// extracted key itself. Versions above the segment's cap and keys already decided
				// are skipped. The greatest version wins by comparison, not by visit order.
				if (version <= segment.getSecond() && !resolved.containsKey(key) && inRange(key, beginKey, endKey)) {
					Pair<Long, byte[]> known = newest.get(key);
					if (known == null || known.getFirst() < version) {
						newest.put(key, new Pair<>(version, value));
					}
				}
			});
			newest.forEach((key, versionAndValue) -> resolved.put(key, versionAndValue.getSecond()));
		}
		for (Map.Entry<byte[], byte[]> entry : resolved.entrySet()) {
			// Tombstones take part in resolution so they hide older values, but they are never
			// passed to the callback.
			if (!PlainCommitLayeringDataLayout.isTombStone(entry.getValue())) {
				callback.callback(entry.getKey(), entry.getValue());
			}
		}
	}

	/** Whether the key lies in the range. */
	private static boolean inRange(byte[] key, byte[] beginKey, byte @Nullable [] endKey) {
		return ByteArrayComparator.INSTANCE.compare(key, beginKey) >= 0
				&& (endKey == null || ByteArrayComparator.INSTANCE.compare(key, endKey) < 0);
	}

	/** Writes the value (or a tombstone) for the key in the named commit, creating the commit if needed. */
	void write(byte[] commitName, byte @Nullable [] parentCommitName, byte[] key, byte[] value)
			throws StorageException {
		// The commit info, head and fork keys are set up before the entry is written.
		ensureCommit(commitName, parentCommitName);
		rawStore.put(PlainCommitLayeringDataLayout.entryKey(commitName, key), value);
	}

	/** Creates the named commit if it does not exist yet. */
	private void ensureCommit(byte[] commitName, byte @Nullable [] explicitParent) throws StorageException {
		byte[] commitKey = commitKey(commitName);
		// The unlocked check lets writes to an existing commit skip the lock. It is repeated under
		// the lock because another writer may have created the commit in between.
		if (rawStore.get(commitKey) != null) {
			return;
		}
		// This is the same lock rollback takes. IStore requires every view of the raw store to
		// return the same lock for a name.
		Lock lock = rawStore.obtainLock("branching");
		lock.lock();
		try {
			if (rawStore.get(commitKey) != null) {
				return;
			}
			Pair<String, Long> commit = parseCommitName(commitName);
			String branch = commit.getFirst();
			// The search stops one below the commit's own timestamp, so the commit never finds
			// itself. An explicit parent overrides this previous commit.
			BranchCommitInfo previous = newestCommitOnBranch(branch, commit.getSecond() - 1);
			byte[] parent = explicitParent;
			if (parent == null && previous != null) {
				parent = previous.getCommitName();
			}
			rawStore.put(commitKey, StorageUtils.serialize(new BranchCommitInfo(commitName, parent)));
			byte[] head = rawStore.get(PlainCommitLayeringDataLayout.headKey(branch));
			// The head only moves forward. Example: with head b@200, a new commit b@150 leaves the
			// head at b@200.
			if (head == null || parseCommitName(head).getSecond() < commit.getSecond()) {
				rawStore.put(PlainCommitLayeringDataLayout.headKey(branch), commitName);
			}
			if (previous == null) {
				updateFork(branch, parent);
			}
		} finally {
			lock.unlock();
		}
	}

	/** Records the commit the branch forked from (the parent of its first commit, if on another branch). */
	private void updateFork(String branch, byte @Nullable [] parent) throws StorageException {
		// A parent on another branch marks a fork; a parent on the same branch, or none, clears
		// the key. Example: the first commit of feature with parent main@50 stores main@50 as the
		// fork of feature.
		if (parent != null && !parseCommitName(parent).getFirst().equals(branch)) {
			rawStore.put(PlainCommitLayeringDataLayout.forkKey(branch), parent);
		} else {
			rawStore.remove(PlainCommitLayeringDataLayout.forkKey(branch));
		}
	}

	/** Returns the newest commit of the branch at or before the timestamp, not following forks. */
	private @Nullable BranchCommitInfo newestCommitOnBranch(String branch, long timestamp) throws StorageException {
		byte[] prefix = PlainCommitLayeringDataLayout.commitPrefix(branch);
		// The zero byte after the encoded timestamp includes a commit at exactly that timestamp.
		// The value of the last commit key visited is kept.
		byte[] end = ByteArrayUtils.concat(prefix, PlainCommitLayeringDataLayout.encodeTimestamp(timestamp),
				new byte[] { 0 });
		byte[][] newest = new byte[1][];
		rawStore.scan(prefix, end, (key, value) -> newest[0] = value);
		if (newest[0] == null) {
			return null;
		}
		return StorageUtils.deserialize(newest[0]);
	}

	@Override
	public @Nullable BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp)
			throws StorageException {
		for (Pair<String, Long> segment : lineage(branchName, timestamp)) {
			BranchCommitInfo info = newestCommitOnBranch(segment.getFirst(), segment.getSecond());
			if (info != null) {
				return info;
			}
		}
		return null;
	}

	@Override
	public List<BranchCommitInfo> getCommitInfos() throws StorageException {
		return readCommitInfos(PlainCommitLayeringDataLayout.commitPrefix());
	}

	@Override
	public List<BranchCommitInfo> getCommitInfosForBranch(String branchName) throws StorageException {
		return readCommitInfos(PlainCommitLayeringDataLayout.commitPrefix(branchName));
	}

	/** Reads the commit infos with keys starting with the prefix. */
	private List<BranchCommitInfo> readCommitInfos(byte[] prefix) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		rawStore.scan(prefix, (key, value) -> values.add(value));
		return StorageUtils.deserializeValues(values);
	}

	@Override
	public PairList<String, Long> getAllBranchNamesAndTimestamps() throws StorageException {
		byte[] prefix = PlainCommitLayeringDataLayout.commitPrefix();
		PairList<String, Long> result = new PairList<>();
		rawStore.scanKeys(prefix, (key, value) -> {
			Pair<String, Long> commit = parseCommitName(ByteArrayUtils.removePrefix(prefix, key));
			result.add(commit.getFirst(), commit.getSecond());
		});
		return result;
	}

	@Override
	public List<Long> getAllTimestampsForBranch(String branchName) throws StorageException {
		List<Long> timestamps = new ArrayList<>();
		rawStore.scanKeys(PlainCommitLayeringDataLayout.commitPrefix(branchName),
				(key, value) -> timestamps.add(PlainCommitLayeringDataLayout.decodeTimestamp(key)));
		return timestamps;
	}

	@Override
	public @Nullable BranchCommitInfo readCommit(String branchName, long timestamp) throws StorageException {
		return StorageUtils.deserialize(rawStore.get(commitKey(createCommitName(branchName, timestamp))));
	}

	@Override
	public boolean commitExists(CommitDescriptor commit) throws StorageException {
		return commitExists(createCommitName(commit.getBranchName(), commit.getTimestamp()), rawStore);
	}

	@Override
	public List<byte @Nullable []> getValues(PairList<String, Long> branchesAndTimestamps, byte[] key)
			throws StorageException {
		// Reads only the entry written exactly at each branch and timestamp, with no lineage
		// resolution. Results follow the pair order, with null where that commit wrote nothing and
		// tombstones returned as stored.
		List<byte[]> keys = new ArrayList<>(branchesAndTimestamps.size());
		for (int i = 0; i < branchesAndTimestamps.size(); i++) {
			keys.add(PlainCommitLayeringDataLayout.entryKey(branchesAndTimestamps.getFirst(i), key,
					branchesAndTimestamps.getSecond(i)));
		}
		return rawStore.get(keys);
	}

	@Override
	public void rollback(Map<String, Long> timestampByBranch) throws StorageException {
		Lock lock = rawStore.obtainLock("branching");
		lock.lock();
		try {
			for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
				rollbackBranch(entry.getKey(), entry.getValue());
			}
		} finally {
			lock.unlock();
		}
	}

	/** Removes the commits and values of the branch that are newer than the timestamp. */
	private void rollbackBranch(String branch, long timestamp) throws StorageException {
		List<byte[]> toRemove = new ArrayList<>();
		IKeyValueCallback collectNewer = (key, value) -> {
			// One callback serves both scans, so entries and commit infos newer than the timestamp
			// are removed in one batch.
			if (PlainCommitLayeringDataLayout.decodeTimestamp(key) > timestamp) {
				toRemove.add(key);
			}
		};
		rawStore.scanKeys(PlainCommitLayeringDataLayout.entryPrefix(branch), collectNewer);
		rawStore.scanKeys(PlainCommitLayeringDataLayout.commitPrefix(branch), collectNewer);
		rawStore.remove(toRemove);
		// The head is recomputed from the newest remaining commit. If none remain, the head and
		// fork keys are removed too, so the branch's next commit sets its fork again through
		// ensureCommit.
		BranchCommitInfo newest = newestCommitOnBranch(branch, Long.MAX_VALUE);
		if (newest == null) {
			rawStore.remove(PlainCommitLayeringDataLayout.headKey(branch));
			rawStore.remove(PlainCommitLayeringDataLayout.forkKey(branch));
		} else {
			rawStore.put(PlainCommitLayeringDataLayout.headKey(branch), newest.getCommitName());
		}
	}
}
