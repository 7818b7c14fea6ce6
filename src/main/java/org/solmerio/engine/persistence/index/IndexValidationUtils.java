package org.solmerio.engine.persistence.index;

import java.lang.reflect.Constructor;

import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.IStore;

/** Checks that index classes can be opened by the storage systems. */
public final class IndexValidationUtils {

	private IndexValidationUtils() {
		// static utility
	}

	/**
	 * Checks that the index class declares its store with {@link Index} and has a constructor taking the store (and the
	 * cache access, for indexes with {@link IndexWithCache}).
	 *
	 * @throws IllegalArgumentException
	 *             if not.
	 */
	public static void validateIndexClass(Class<?> indexClass) {
		if (!indexClass.isAnnotationPresent(Index.class)) {
			throw new IllegalArgumentException("Index class " + indexClass.getName() + " lacks the @Index annotation");
		}
		boolean withCache = indexClass.isAnnotationPresent(IndexWithCache.class);
		for (Constructor<?> constructor : indexClass.getDeclaredConstructors()) {
			Class<?>[] parameters = constructor.getParameterTypes();
			if (withCache && parameters.length == 2 && parameters[0].isAssignableFrom(IStore.class)
					&& parameters[1] == SynchronizedCacheAccess.class) {
				return;
			}
			if (!withCache && parameters.length == 1 && parameters[0].isAssignableFrom(IStore.class)) {
				return;
			}
		}
		throw new IllegalArgumentException("Index class " + indexClass.getName()
				+ " has no constructor taking the store" + (withCache ? " and the cache access" : ""));
	}
}
