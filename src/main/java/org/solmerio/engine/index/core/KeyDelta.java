package org.solmerio.engine.index.core;

import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.IndexDelta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Represents difference between two project storage revisions as collections of storage keys to
 * add/change or delete.
 */
public class KeyDelta implements Serializable, IIndexDelta {

	/** Empty delta with no keys to add, change or delete. */
	public static final KeyDelta EMPTY = new KeyDelta();

	/** Version of serialized format. */
	private static final long serialVersionUID = 1;

	/** Keys to add or modify. */
	private final List<StorageKey> addedOrChanged = new ArrayList<>();

	/** Keys to delete. */
	private final List<StorageKey> deleted = new ArrayList<>();

	/** Private constructor used for the empty delta. */
	private KeyDelta() {
	}

	/** Constructs a key delta from a list of keys to add or change and a list of keys to delete. */
	public KeyDelta(Collection<StorageKey> addedOrChanged, Collection<StorageKey> deleted) {
		// The arguments are copied, so later changes to the caller's collections do not affect
		// this delta. Duplicates are kept.
		this.addedOrChanged.addAll(addedOrChanged);
		this.deleted.addAll(deleted);
	}

	/** Returns an immutable list of storage keys that have been added or changed. */
	public UnmodifiableList<StorageKey> getAddedOrChangedKeys() {
		return CollectionUtils.asUnmodifiable(addedOrChanged);
	}

	/** Returns the storage keys that have been added or changed as strings. */
	public List<String> getAddedOrChangedKeysAsStrings() {
		return asStrings(addedOrChanged);
	}

	/** Returns an immutable list of storage keys that have been deleted. */
	public UnmodifiableList<StorageKey> getDeletedKeys() {
		return CollectionUtils.asUnmodifiable(deleted);
	}

	/** Returns the storage keys that have been deleted as strings. */
	public List<String> getDeletedKeysAsStrings() {
		return asStrings(deleted);
	}

	/** Returns merged list (addedOrChanged + deleted) of all keys of this delta. */
	public List<String> getAllKeysAsStrings() {
		// This is a set union, so a key present in both lists appears only once. The original
		// order is not kept.
		return new ArrayList<>(CollectionUtils.unionSet(getAddedOrChangedKeysAsStrings(),
				getDeletedKeysAsStrings()));
	}

	/** Converts a list of {@link StorageKey}s to a list of Strings. */
	private static List<String> asStrings(List<StorageKey> storageKeys) {
		return CollectionUtils.map(storageKeys, StorageKey::getAsString);
	}

	/** Returns <code>true</code> if no keys have been added, changed or deleted. */
	@Override
	public boolean isEmpty() {
		return addedOrChanged.isEmpty() && deleted.isEmpty();
	}

	/** Returns the delta with its keys as strings, as written to the worker log. */
	@Override
	public IndexDelta<String> asLogDelta() {
		return new IndexDelta<>(getAddedOrChangedKeysAsStrings(), getDeletedKeysAsStrings());
	}

	/** Returns the number of changed keys. */
	public int size() {
		// Duplicates and keys present in both lists are each counted every time they occur.
		return addedOrChanged.size() + deleted.size();
	}

	/**
	 * Splits a key delta into several deltas, with maximal <code>maxDeltaSize</code> modifications
	 * and deletions altogether in each of those.
	 */
	public List<KeyDelta> split(int maxDeltaSize) {
		// Returns this very instance, not a copy, when no split is needed.
		if (size() <= maxDeltaSize) {
			return Collections.singletonList(this);
		}

		// Sorting reorders this delta's own lists in place, so each chunk holds a contiguous range
		// of keys.
		Collections.sort(addedOrChanged);
		Collections.sort(deleted);
		List<KeyDelta> result = new ArrayList<>();

		if (!addedOrChanged.isEmpty()) {
			// Added and deleted keys never share a chunk. For example, 5 added and 3 deleted keys
			// with a maximum of 4 give three deltas: 4 added, 1 added, 3 deleted.
			for (Collection<StorageKey> sublist : splitList(addedOrChanged, maxDeltaSize)) {
				result.add(new KeyDelta(sublist, Collections.emptyList()));
			}
		}

		if (!deleted.isEmpty()) {
			for (Collection<StorageKey> sublist : splitList(deleted, maxDeltaSize)) {
				result.add(new KeyDelta(Collections.emptyList(), sublist));
			}
		}

		return result;
	}

	/** Splits the specified list into several collections. */
	private static Collection<Collection<StorageKey>> splitList(List<StorageKey> list, int maxSize) {
		Collection<Collection<StorageKey>> result = new ArrayList<>();
		int start = 0;
		// maxSize must be positive. With zero, end equals start and the loop never advances.
		while (start < list.size()) {
			int end = Math.min(list.size(), start + maxSize);
			// Each chunk is a view on the backing list. The KeyDelta constructor copies it, so the
			// views do not escape split.
			result.add(list.subList(start, end));
			start = end;
		}
		return result;
	}

	/** Returns a short summary of this {@code KeyDelta} */
	public String shortSummaryString() {
		return "added/changed: " + addedOrChanged.size() + ", deleted: " + deleted.size();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "added/changed: " + addedOrChanged + ", deleted: " + deleted;
	}

	/** Creates a {@link KeyDelta} from a collection of paths and a collection of deleted paths. */
	public static KeyDelta fromStrings(Collection<String> addedOrChanged,
			Collection<String> deleted) {
		return new KeyDelta(convertToStorageKeys(addedOrChanged), convertToStorageKeys(deleted));
	}

	/** Converts a collection of paths into a collection of their {@link StorageKey}s. */
	private static Collection<StorageKey> convertToStorageKeys(Collection<String> paths) {
		Collection<StorageKey> storageKeys = new ArrayList<>();
		for (String path : paths) {
			storageKeys.add(new StorageKey(path));
		}
		return storageKeys;
	}

	/** Returns a KeyDelta containing all changes of multiple other KeyDeltas. */
	public static KeyDelta mergeDeltas(KeyDelta... deltas) {
		return mergeDeltas(Arrays.asList(deltas));
	}

	/** Returns a KeyDelta containing all changes of multiple other KeyDeltas. */
	public static KeyDelta mergeDeltas(List<KeyDelta> deltas) {
		Set<StorageKey> addedOrChanged = new HashSet<>();
		Set<StorageKey> deleted = new HashSet<>();
		for (KeyDelta delta : deltas) {
			addedOrChanged.addAll(delta.addedOrChanged);
			deleted.addAll(delta.deleted);
		}
		// A key that is both added and deleted across the inputs is kept only as added, whatever
		// the order of the deltas.
		deleted.removeAll(addedOrChanged);

		return new KeyDelta(addedOrChanged, deleted);
	}

	/**
	 * Returns all changed or deleted keys: the added or changed keys followed by the deleted keys.
	 */
	public List<String> getChangedAndDeletedKeysAsString() {
		// Unlike getAllKeysAsStrings, this keeps order and duplicates.
		List<String> changedOrDeletedPaths = new ArrayList<>(getAddedOrChangedKeysAsStrings());
		changedOrDeletedPaths.addAll(getDeletedKeysAsStrings());
		return changedOrDeletedPaths;
	}
}
