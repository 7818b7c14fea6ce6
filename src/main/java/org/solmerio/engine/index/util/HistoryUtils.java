package org.solmerio.engine.index.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Utils for branch and commit related methods. */
public class HistoryUtils {

	/**
	 * Extract all stored commit descriptors from the given {@link IBranchingLayer}. The returned commit descriptors
	 * are sorted.
	 * 
	 * @throws StorageException
	 *             if something fails during iteration.
	 */
	public static List<ParentedCommitDescriptor> extractCommitDescriptorsFromRawBranchedStore(
			IBranchingLayer rawStore) throws StorageException {
		List<BranchCommitInfo> commitInfos = rawStore.getCommitInfos();
		return CollectionUtils
				.sort(CollectionUtils.map(commitInfos, HistoryUtils::convertToCommitDescriptor));
	}

	/**
	 * Extract all stored commit descriptors for the given branch from the given {@link IBranchingLayer}. The returned
	 * commit descriptors are sorted.
	 * 
	 * @throws StorageException
	 *             if something fails during iteration.
	 */
	public static List<ParentedCommitDescriptor> extractCommitDescriptorsFromRawBranchedStore(
			IBranchingLayer rawStore, String branchName) throws StorageException {
		List<BranchCommitInfo> commitInfos = rawStore.getCommitInfosForBranch(branchName);
		return CollectionUtils
				.sort(CollectionUtils.map(commitInfos, HistoryUtils::convertToCommitDescriptor));
	}

	/**
	 * Reads the commit-info for the given {@link CommitDescriptor} to recreate the commit which was stored for the
	 * persistent store.
	 * 
	 * @param rawIndexStore
	 *            the raw, encoded persistent store.
	 * @param commit
	 *            the commit to resolve. This may be any commit descriptor, not only the head commit of a branch.
	 * @return the resolved {@link ParentedCommitDescriptor} or <code>null</code> if there exists no stored commit for
	 *         the given {@link CommitDescriptor}.
	 */
	public static ParentedCommitDescriptor resolveParentedCommit(IStore rawIndexStore, CommitDescriptor commit)
			throws StorageException {
		// The key is built from the branch name and timestamp in the same form used when commits
		// are stored.
		byte[] commitKey = BranchCommitInfoBasedBranchingLayerBase
				.commitKey(commitDescriptorToCommitName(commit));
		byte[] storedCommit = rawIndexStore.get(commitKey);
		if (storedCommit == null) {
			return null;
		}
		return convertToCommitDescriptor(
				(BranchCommitInfo) StorageUtils.deserialize(storedCommit));
	}

	/**
	 * Returns a {@link ParentedCommitDescriptor} for the {@link BranchCommitInfo}.
	 */
	private static ParentedCommitDescriptor convertToCommitDescriptor(BranchCommitInfo commitInfo) {

		Pair<String, Long> commitName = BranchCommitInfoBasedBranchingLayerBase
				.parseCommitName(commitInfo.getCommitName());
		CommitDescriptor commitDescriptor = new CommitDescriptor(commitName.getFirst(), commitName.getSecond());

		// A commit without a parent, for example the first commit of a branch, gets an empty
		// parent list.
		if (commitInfo.getParentCommitName() == null) {
			return new ParentedCommitDescriptor(commitDescriptor, Collections.emptyList());
		}

		Pair<String, Long> parentCommitName = BranchCommitInfoBasedBranchingLayerBase
				.parseCommitName(commitInfo.getParentCommitName());
		CommitDescriptor parentCommitDescriptor = new CommitDescriptor(parentCommitName.getFirst(),
				parentCommitName.getSecond());

		return new ParentedCommitDescriptor(commitDescriptor, Collections.singletonList(parentCommitDescriptor));
	}

	/**
	 * Returns a (possibly empty) list of entries in the given commit history. This method does read {@link SchemaEntry}
	 * from the given branched store starting from the given startCommit until the lowestTimestampBoundary is reached.
	 * This lowestTimestampBoundary is exclusive.
	 * 
	 * @param key
	 *            the key of the {@link SchemaEntry} in the store
	 * @param startCommit
	 *            the commit from which the history shall be read from (inclusive)
	 * @param lowestTimestampBoundary
	 *            the lowest timestamp till which the history shall be traversed (exclusive)
	 * @param commitDescriptorIndex
	 *            the {@link CommitDescriptorIndex} which is used to traverse the history
	 * @param rawStore
	 *            the raw store that houses the actual data
	 * @param schemaEntry
	 *            the schema entry of the store, which must be branched
	 * 
	 * @return a List of values that where contained within the history
	 * 
	 */
	public static <ValueType extends Serializable> List<ValueType> getEntryHistory(String key,
			CommitDescriptor startCommit, long lowestTimestampBoundary, CommitDescriptorIndex commitDescriptorIndex,
			IStore rawStore, SchemaEntry schemaEntry) throws StorageException {
		// Only branched stores have per-commit entries to walk.
		CCSMAssert.isTrue(schemaEntry.usesOption(EStorageOption.BRANCHED),
				"This method does only work for historized stores!");
		// The history is walked from new to old, so the start must be strictly newer than the
		// boundary, which is exclusive.
		CCSMAssert.isTrue(startCommit.getTimestamp() > lowestTimestampBoundary, "The startCommits timestamp must be bigger "
				+ "than the lowestTimestampBoundary (in order to search from new to old).");

		List<ValueType> entries = new ArrayList<>();
		Optional<CommitDescriptor> actualStartCommit = commitDescriptorIndex
				.getFirstActualCommitBeforeOrAt(startCommit, lowestTimestampBoundary);
		// No stored commit between boundary and start gives an empty list.
		if (!actualStartCommit.isPresent()) {
			return entries;
		}
		List<CommitDescriptor> historicalCommits = new ArrayList<>(commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(
				actualStartCommit.get(), lowestTimestampBoundary));
		entries
				.addAll(extractValueTypesFromHistoricalCommits(historicalCommits, key,
						rawStore));
		return entries;
	}

	/** Tries to read the {@link SchemaEntry} value for the given key for all given historical commits. */
	private static <ValueType extends Serializable> List<ValueType> extractValueTypesFromHistoricalCommits(
			List<CommitDescriptor> historicalCommits, String key, IStore rawStore)
			throws StorageException {
		List<ValueType> extractedTypes = new ArrayList<>();
		if (historicalCommits.isEmpty()) {
			return extractedTypes;
		}
		CommitDescriptor lastCommit = CollectionUtils.getLast(historicalCommits);
		byte[] binaryKey = StringUtils.stringToBytes(key);
		byte[] oldRawValue = null;
		// Raw values come newest first and skip the last commit; null means this commit did not
		// change the key, so the search continues further back.
		for (byte[] rawValue : getRawValues(historicalCommits, rawStore, binaryKey)) {
			if (rawValue == null) {
				continue;
			}
			// A tombstone means the key was deleted at this commit, so older values are not part
			// of the history and the search stops here.
			if (BranchCommitReadingStore.isTombStone(rawValue)) {
				return extractedTypes;
			}
			// Equal bytes in consecutive changes give the same value, so it is added only once.
			if ((oldRawValue != null) && Arrays.equals(oldRawValue, rawValue)) {
				continue;
			}
			oldRawValue = rawValue;
			// A raw entry may only reference the data, so the reference is resolved before
			// deserializing.
			convertAndAppend(BranchCommitReadingStore.resolveDataReference(rawValue, rawStore), extractedTypes);
		}

		// The last commit in the history is read through a reading store rather than a raw entry
		// key, so a value it only holds through its ancestry is found too.
		byte[] lastCommitName = commitDescriptorToCommitName(lastCommit);
		// If the last commit was never stored, no reading store can be built and the values
		// collected so far are returned.
		if (!BranchCommitInfoBasedBranchingLayerBase.commitExists(lastCommitName, rawStore)) {
			return extractedTypes;
		}
		// the value of the last commit is read through a commit reading store
		BranchCommitReadingStore store = new BranchCommitReadingStore(rawStore, lastCommitName);
		byte[] lastValue = store.get(binaryKey);
		// The last value is added only when it differs from the last value appended, keeping the
		// no-duplicates rule at the end of the list.
		if ((lastValue != null) && ((oldRawValue == null) || !Arrays.equals(oldRawValue, lastValue))) {
			convertAndAppend(lastValue, extractedTypes);
		}
		return extractedTypes;
	}

	/** Reads all raw encoded values for all commits except the last commit. */
	private static List<byte[]> getRawValues(List<CommitDescriptor> historicalCommits,
			IStore rawStore, byte[] binaryKey) throws StorageException {
		// Every commit but the last is queried; a one-element history gives an empty key list and
		// is handled only by the last-commit read.
		List<byte[]> queryKeys = CollectionUtils.map(historicalCommits.subList(0, historicalCommits.size() - 1),
				commitDescriptor -> BranchCommitReadingStore
						.commitEntryKey(commitDescriptorToCommitName(commitDescriptor), binaryKey));
		return rawStore.get(queryKeys);
	}

	/** Calculates the raw byte storage key for the given {@link CommitDescriptor}. */
	private static byte[] commitDescriptorToCommitName(CommitDescriptor lastCommit) {
		return BranchCommitInfoBasedBranchingLayerBase.createCommitName(lastCommit.getBranchName(),
				lastCommit.getTimestamp());
	}

	/** Parses the given binary data into the given value type and appends it to the list */
	private static <ValueType extends Serializable> void convertAndAppend(byte[] binaryValue,
			List<ValueType> extractedTypes) throws StorageException {
		// The cast is unchecked; a stored value of another type fails only where the caller uses
		// it. Null results are dropped.
		ValueType value = (ValueType) StorageUtils.deserialize(binaryValue);
		if (value != null) {
			extractedTypes.add(value);
		}
	}
}
