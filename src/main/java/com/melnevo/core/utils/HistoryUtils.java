package com.melnevo.core.utils;

import com.melnevo.core.index.CommitDescriptorIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Provides methods to extract values from a slice of the commit history. */
public final class HistoryUtils {

	/**
	 * Returns the series of values stored in {@code key} ranging back from
	 * {@code startCommit}. The values are delivered with the newest ones first. Stops
	 * searching at the first commit that issues a delete (with a tombstone).
	 */
	public static <VALUE_TYPE extends Serializable> List<VALUE_TYPE> getEntryHistory(
			String key, CommitDescriptor startCommit, long lowestTimestampBoundary,
			CommitDescriptorIndex commitDescriptorIndex, IBranchingLayer persistence) throws StorageException {
		EntryHistorySlice<VALUE_TYPE> slice = getEntryHistorySlice(key, startCommit,
				lowestTimestampBoundary, commitDescriptorIndex, persistence);
		return slice.values();
	}


	/**
	 * Contains the requested values and, optionally, a start commit from which a follow up
	 * request could be derived.
	 */
	public record EntryHistorySlice<VALUE_TYPE extends Serializable>(List<VALUE_TYPE> values,
																	 @Nullable CommitDescriptor continuationCommit) {
	}

	/**
	 * This works exactly like {@link #getEntryHistory(String, CommitDescriptor, long, CommitDescriptorIndex, IBranchingLayer)} except that it provides a continuation commit.
	 */
	public static <VALUE_TYPE extends Serializable> EntryHistorySlice<VALUE_TYPE> getEntryHistorySlice(
			String key, CommitDescriptor startCommit, long lowestTimestampBoundary,
			CommitDescriptorIndex commitDescriptorIndex, IBranchingLayer persistence) throws StorageException {

		// Searching runs from newest to oldest, so a start commit at or below the boundary would
		// leave nothing to walk; the assertion rejects it up front.
		CCSMAssert.isTrue(startCommit.getTimestamp() > lowestTimestampBoundary,
				"The startCommits timestamp must be bigger than the lowestTimestampBoundary (in order to search from new to old).");
		// If no actual commit exists between the boundary and the start commit, there is nothing
		// to read and no continuation is offered.
		Optional<CommitDescriptor> actualStartCommit = commitDescriptorIndex
				.getFirstActualCommitBeforeOrAt(startCommit, lowestTimestampBoundary);
		if (actualStartCommit.isEmpty()) {
			return new EntryHistorySlice<>(new ArrayList<>(), null);
		}

		List<ParentedCommitDescriptor> parentedCommits = commitDescriptorIndex
				.getCommitHistoryWithFirstParentCommits(actualStartCommit.get(), lowestTimestampBoundary);
		List<CommitDescriptor> historicalCommits = CollectionUtils.map(parentedCommits, ParentedCommitDescriptor::getCommit);
		ExtractedValues<VALUE_TYPE> extractedValues = extractValuesFromHistoricalCommits(historicalCommits, key, persistence);
		// A tombstone or a missing key at the oldest commit ends the history, so no continuation
		// commit is returned; otherwise the caller may continue from the parent of the oldest
		// searched commit.
		if (extractedValues.historyEnded()) {
			return new EntryHistorySlice<>(extractedValues.values(), null);
		} else {
			return new EntryHistorySlice<>(extractedValues.values(), continuationCommitOf(parentedCommits));
		}
	}

	@Nullable
	private static CommitDescriptor continuationCommitOf(List<ParentedCommitDescriptor> searchedCommits) {
		if (searchedCommits.isEmpty()) {
			return null;
		}
		// The first parent of the oldest commit searched is where a follow-up request would
		// resume.
		return CollectionUtils.getLast(searchedCommits).getFirstParentCommit();
	}

	/**
	 * This helper record combines the extracted {@code values} with a {@code historyEnded} flag. This flag signals, whether the entry history end was reached.
	 */
	private record ExtractedValues<VALUE_TYPE extends Serializable>(List<VALUE_TYPE> values, boolean historyEnded) {

	}

	private static <VALUE_TYPE extends Serializable> ExtractedValues<VALUE_TYPE> extractValuesFromHistoricalCommits(
			List<CommitDescriptor> historicalCommits, String key, IBranchingLayer persistence) throws StorageException {
		List<VALUE_TYPE> extractedTypes = new ArrayList<>();
		if (historicalCommits.isEmpty()) {
			return new ExtractedValues<>(extractedTypes, false);
		}

		byte[] binaryKey = StringUtils.stringToBytes(key);

		// The oldest commit is left out of the batch lookup and read separately below, so that its
		// value can be taken from the store in effect at that commit rather than only from what it
		// wrote itself.
		List<CommitDescriptor> commits = historicalCommits.subList(0, historicalCommits.size() - 1);
		byte[] oldRawValue = null;
		for (byte[] rawValue : persistence.getValues(commits, binaryKey)) {
			// A null raw value means the commit holds no value for the key, so it is skipped
			// without ending the history.
			if (rawValue == null) {
				continue;
			}
			if (persistence.isTombStone(rawValue)) {
				// tombstone encountered, we've reached the end
				return new ExtractedValues<>(extractedTypes, true);
			}
			// Consecutive equal raw values are collapsed so that only changes appear, newest
			// first. For example, stored values A, A, B yield A, B.
			if (oldRawValue != null && Arrays.equals(oldRawValue, rawValue)) {
				// skip, since commit has same store as parent.
				continue;
			}
			oldRawValue = rawValue;
			convertAndAppend(rawValue, extractedTypes);
		}

		// the oldest commit is not part of the batch lookup above, so its value is read
		// explicitly from the store in effect at that commit
		CommitDescriptor oldestCommit = CollectionUtils.getLast(historicalCommits);
		// If the oldest commit is not known to the persistence layer, its value cannot be read,
		// and the history is reported as not yet ended.
		if (!persistence.commitExists(oldestCommit)) {
			return new ExtractedValues<>(extractedTypes, false);
		}
		byte[] valueAtOldestCommit = readValueInEffectAt(oldestCommit, persistence, binaryKey);
		// A null here means the key did not exist at the oldest commit, which ends the history
		// just as a tombstone does.
		if (valueAtOldestCommit == null) {
			return new ExtractedValues<>(extractedTypes, true);
		} else if (oldRawValue == null || !Arrays.equals(oldRawValue, valueAtOldestCommit)) {
			convertAndAppend(valueAtOldestCommit, extractedTypes);
		}
		
		return new ExtractedValues<>(extractedTypes, false);
	}

	/**
	 * Read the raw value in effect at {@code commit}. Returns {@code null} if the key does
	 * not exist at that commit.
	 */
	private static byte @Nullable [] readValueInEffectAt(CommitDescriptor commit,
														 IBranchingLayer persistence, byte[] binaryKey) throws StorageException {
		// this is a timestamp read, so it doesn't follow parents. This is fine, because
		// that's already done at the level of commitDescriptorIndex. However, we need to
		// pay attention to branches. That's why we use the access option with both branch
		// and timestamp.
		IStore store = persistence.openStore(
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		return store.get(binaryKey);
	}

	/** Converts the deserialized object to the expected type and stores it in the results. */
	private static <VALUE_TYPE extends Serializable> void convertAndAppend(byte[] binaryValue,
																		   List<VALUE_TYPE> extractedTypes) throws StorageException {
		// The cast is unchecked, so a stored value of another type only fails where the caller
		// uses it. Values that deserialize to null are dropped.
		VALUE_TYPE value = (VALUE_TYPE) StorageUtils.deserialize(binaryValue);
		if (value != null) {
			extractedTypes.add(value);
		}
	}

	private HistoryUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
