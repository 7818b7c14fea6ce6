package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index mapping keys to lists of values (partition "f") and, backwards, each value to the keys whose lists contain it
 * (partition "b").
 */
public class BidirectionalListIndex<K extends Serializable, V extends Serializable> implements IUtilityIndex {

	/** Maps keys to their values. */
	private final SimpleCrudIndex<K, ArrayList<V>> forward;

	/** Maps values to the keys containing them. */
	private final SimpleCrudIndex<V, ArrayList<K>> backward;

	/** Constructor. */
	public BidirectionalListIndex(IStore store) {
		forward = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "f"), ISerializer.forSerializable(),
				ISerializer.forSerializable());
		backward = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "b"), ISerializer.forSerializable(),
				ISerializer.forSerializable());
	}

	/** Replaces the values of the updated keys and removes the removed keys, keeping the backward index in sync. */
	public void updateValues(Map<K, ArrayList<V>> updatedValues, List<K> removedKeys) throws StorageException {
		forward.runLocked("bidirectional-update", () -> {
			List<K> changedKeys = new ArrayList<>(updatedValues.keySet());
			changedKeys.addAll(removedKeys);
			List<@Nullable ArrayList<V>> oldValues = forward.get(changedKeys);
			for (int i = 0; i < changedKeys.size(); i++) {
				K key = changedKeys.get(i);
				ArrayList<V> old = oldValues.get(i);
				if (old != null) {
					for (V value : old) {
						updateBackward(value, key, false);
					}
				}
				ArrayList<V> values = updatedValues.get(key);
				if (values == null || removedKeys.contains(key)) {
					forward.remove(key);
				} else {
					forward.put(key, values);
					for (V value : values) {
						updateBackward(value, key, true);
					}
				}
			}
		});
	}

	/** Adds the key to or removes it from the keys of the value. */
	private void updateBackward(V value, K key, boolean add) throws StorageException {
		ArrayList<K> keys = backward.get(value).orElseGet(ArrayList::new);
		keys.remove(key);
		if (add) {
			keys.add(key);
		}
		if (keys.isEmpty()) {
			backward.remove(value);
		} else {
			backward.put(value, keys);
		}
	}

	/** Returns for each value the keys containing it, {@code null} if the value is unknown. */
	public List<@Nullable ArrayList<K>> getKeysForValues(List<V> values) throws StorageException {
		return backward.get(values);
	}

	/** Returns the values of the key, if any. */
	public @Nullable ArrayList<V> getValues(K key) throws StorageException {
		return forward.get(key).orElse(null);
	}

	/** Checks that forward and backward mapping agree; returns a description of each inconsistency. */
	public List<String> validateIndexConsistency() throws StorageException {
		List<String> errors = new ArrayList<>();
		PairList<K, ArrayList<V>> forwardEntries = forward.getEntries();
		Set<String> forwardPairs = new HashSet<>();
		for (int i = 0; i < forwardEntries.size(); i++) {
			for (V value : forwardEntries.getSecond(i)) {
				forwardPairs.add(forwardEntries.getFirst(i) + "->" + value);
			}
		}
		PairList<V, ArrayList<K>> backwardEntries = backward.getEntries();
		Set<String> backwardPairs = new HashSet<>();
		for (int i = 0; i < backwardEntries.size(); i++) {
			for (K key : backwardEntries.getSecond(i)) {
				backwardPairs.add(key + "->" + backwardEntries.getFirst(i));
			}
		}
		for (String pair : forwardPairs) {
			if (!backwardPairs.contains(pair)) {
				errors.add("Missing in backward index: " + pair);
			}
		}
		for (String pair : backwardPairs) {
			if (!forwardPairs.contains(pair)) {
				errors.add("Missing in forward index: " + pair);
			}
		}
		return errors;
	}
}
