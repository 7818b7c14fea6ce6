package com.melnevo.core.spi;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ServiceConfigurationError;
import java.util.stream.Stream;

import org.solmerio.lib.commons.classindex.ClassIndexReader;

/**
 * Loads {@link IMelnevoService}.
 */
public class MelnevoServiceLoader {

	/**
	 * Loads the one service of the given class.
	 *
	 * @throws ServiceConfigurationError if none or more than one service is found
	 */
	public static <T extends IMelnevoService> T loadExactlyOne(Class<T> clazz) throws ServiceConfigurationError {
		// The reducer runs only when a second instance exists, so throwing inside it reports the
		// first duplicate pair; an empty stream falls through to orElseThrow.
		return loadAll(clazz).reduce((t1, t2) -> {
			throw new ServiceConfigurationError(
					"Found multiple implementations (%s, %s) of %s on the classpath!".formatted(t1.getClass(),
							t2.getClass(), clazz));
		}).orElseThrow(() -> new ServiceConfigurationError("Found no implementations of %s!".formatted(clazz)));
	}

	/**
	 * Loads all instances of the given service. The order is undefined.
	 *
	 * @param <T> implements {@link IMelnevoService}.
	 */
	public static <T extends IMelnevoService> Stream<T> loadAll(Class<T> clazz)
			throws ServiceConfigurationError {
		return getConcreteSubclasses(clazz).map(MelnevoServiceLoader::getInstance);
	}

	/**
	 * Scans the index of all IMelnevoService implementations, drops those marked Vetoed, then
	 * keeps the ones assignable to the requested type, so a class must be indexed under the marker
	 * interface to be found.
	 */
	private static <T extends IMelnevoService> Stream<Class<? extends T>> getConcreteSubclasses(Class<T> clazz) {
		return ClassIndexReader.getConcreteSubclasses(IMelnevoService.class).stream().filter(
						c -> !c.isAnnotationPresent(Vetoed.class))
				.filter(clazz::isAssignableFrom).map(c -> c.asSubclass(clazz));
	}

	private static <T extends IMelnevoService> T getInstance(Class<T> clazz) throws ServiceConfigurationError {
		try {
			// Only a declared no-args constructor qualifies; a class without one fails with
			// NoSuchMethodException, wrapped below.
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			if (Modifier.isPrivate(constructor.getModifiers())) {
				throw new ServiceConfigurationError("%s has no non-private no-args constructor".formatted(clazz));
			}
			// Needed for package-private or protected constructors, which are allowed; only
			// private ones are rejected above.
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ServiceConfigurationError("Failed to initialize instance of type: %s".formatted(clazz), e);
		}
	}
}
