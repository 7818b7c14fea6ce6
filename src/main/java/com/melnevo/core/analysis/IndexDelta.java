package com.melnevo.core.analysis;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The changes of an index between two commits: the keys added or changed and the keys deleted.
 *
 * @param <K> the type of the keys
 */
public final class IndexDelta<K> implements IIndexDelta, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The keys added or changed. */
	private final Set<K> addedOrChangedKeys;

	/** The keys deleted. */
	private final Set<K> deletedKeys;

	/** Constructor. */
	public IndexDelta(Collection<K> addedOrChangedKeys, Collection<K> deletedKeys) {
		this.addedOrChangedKeys = Collections.unmodifiableSet(new LinkedHashSet<>(addedOrChangedKeys));
		this.deletedKeys = Collections.unmodifiableSet(new LinkedHashSet<>(deletedKeys));
	}

	/** Returns the delta without changes. */
	public static <K> IndexDelta<K> empty() {
		return new IndexDelta<>(Set.of(), Set.of());
	}

	/**
	 * Combines consecutive deltas (in the given order) into one: a key's state is the one of the last delta that names
	 * it.
	 */
	@SafeVarargs
	public static <K> IndexDelta<K> aggregateDeltas(IndexDelta<K>... deltas) {
		Set<K> addedOrChanged = new LinkedHashSet<>();
		Set<K> deleted = new LinkedHashSet<>();
		for (IndexDelta<K> delta : deltas) {
			addedOrChanged.removeAll(delta.deletedKeys);
			deleted.addAll(delta.deletedKeys);
			deleted.removeAll(delta.addedOrChangedKeys);
			addedOrChanged.addAll(delta.addedOrChangedKeys);
		}
		return new IndexDelta<>(addedOrChanged, deleted);
	}

	/** Returns the keys added or changed. */
	public Set<K> getAddedOrChangedKeys() {
		return addedOrChangedKeys;
	}

	/** Returns the keys deleted. */
	public Set<K> getDeletedKeys() {
		return deletedKeys;
	}

	/** Returns the keys added or changed, as strings. */
	public List<String> getAddedOrChangedKeysAsStrings() {
		return addedOrChangedKeys.stream().map(String::valueOf).toList();
	}

	/** Returns the keys deleted, as strings. */
	public List<String> getDeletedKeysAsStrings() {
		return deletedKeys.stream().map(String::valueOf).toList();
	}

	@Override
	public boolean isEmpty() {
		return addedOrChangedKeys.isEmpty() && deletedKeys.isEmpty();
	}

	@Override
	public IndexDelta<String> asLogDelta() {
		return new IndexDelta<>(getAddedOrChangedKeysAsStrings(), getDeletedKeysAsStrings());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof IndexDelta<?> that && addedOrChangedKeys.equals(that.addedOrChangedKeys)
				&& deletedKeys.equals(that.deletedKeys);
	}

	@Override
	public int hashCode() {
		return Objects.hash(addedOrChangedKeys, deletedKeys);
	}

	@Override
	public String toString() {
		return "IndexDelta[addedOrChanged=" + addedOrChangedKeys + ", deleted=" + deletedKeys + "]";
	}
}
