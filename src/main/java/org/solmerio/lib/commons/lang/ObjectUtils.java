package org.solmerio.lib.commons.lang;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for objects. */
public final class ObjectUtils {

	private ObjectUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the object, or throws the exception from the supplier if it is null. */
	public static <T, E extends Exception> T requireNonNullElseThrow(@Nullable T object,
			Supplier<? extends E> exceptionSupplier) throws E {
		if (object == null) {
			throw exceptionSupplier.get();
		}
		return object;
	}

	/** Returns the object, or throws a {@link NullPointerException} naming it if it is null. */
	public static <T> T requireNonNull(@Nullable T object, String name) {
		if (object == null) {
			throw new NullPointerException(name + " must not be null");
		}
		return object;
	}
}
