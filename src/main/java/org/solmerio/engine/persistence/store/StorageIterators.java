package org.solmerio.engine.persistence.store;

import org.solmerio.engine.core.stream.IIteratorWithException;

/** Factory of iterators for storage results. */
public final class StorageIterators {

	private StorageIterators() {
		// utility class
	}

	/** Returns a storage iterator over the elements of the iterable. */
	public static <T> IIteratorWithException<T, StorageException> asStorageIterator(Iterable<? extends T> elements) {
		return IIteratorWithException.ofIterator(elements.iterator(), null);
	}
}
