package org.solmerio.lib.commons.assertion;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Assertions on the program's own invariants. A failed assertion is a programming error, so it throws an
 * {@link AssertionError} (independent of the JVM's {@code -ea} switch).
 */
public final class CCSMAssert {

	private CCSMAssert() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Fails if the condition is false. */
	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}

	/** Fails if the condition is false; the message is only built on failure. */
	public static void isTrue(boolean condition, Supplier<String> message) {
		if (!condition) {
			throw new AssertionError(message.get());
		}
	}

	/** Fails if the condition is true. */
	public static void isFalse(boolean condition, String message) {
		isTrue(!condition, message);
	}

	/** Fails if the condition is true; the message is only built on failure. */
	public static void isFalse(boolean condition, Supplier<String> message) {
		if (condition) {
			throw new AssertionError(message.get());
		}
	}

	/** Fails if the object is null. */
	public static void isNotNull(@Nullable Object object) {
		isNotNull(object, "Reference must not be null");
	}

	/** Fails with the message if the object is null. */
	public static void isNotNull(@Nullable Object object, String message) {
		isTrue(object != null, message);
	}

	/** Fails if the object is null; the message is only built on failure. */
	public static void isNotNull(@Nullable Object object, Supplier<String> message) {
		isTrue(object != null, message);
	}

	/** Fails if the collection is null or empty. */
	public static void isNotEmpty(@Nullable Collection<?> collection, String message) {
		isTrue(collection != null && !collection.isEmpty(), message);
	}

	/** Fails if the string is null or empty. */
	public static void isNotEmpty(@Nullable String string, String message) {
		isTrue(string != null && !string.isEmpty(), message);
	}

	/** Fails if the collection is null or empty; the message is only built on failure. */
	public static void isNotEmpty(@Nullable Collection<?> collection, Supplier<String> message) {
		isTrue(collection != null && !collection.isEmpty(), message);
	}

	/** Fails if the string is null or empty; the message is only built on failure. */
	public static void isNotEmpty(@Nullable String string, Supplier<String> message) {
		isTrue(string != null && !string.isEmpty(), message);
	}

	/** Fails if the optional is empty. */
	public static void isPresent(Optional<?> optional, String message) {
		isTrue(optional.isPresent(), message);
	}

	/** Fails if the object is not an instance of the given type. */
	public static void isInstanceOf(@Nullable Object object, Class<?> type) {
		isTrue(type.isInstance(object),
				() -> "Expected instance of " + type.getName() + " but got " + (object == null ? null
						: object.getClass().getName()));
	}

	/** Casts the object to the given type, failing if it is not an instance of it. */
	public static <T> T checkedCast(@Nullable Object object, Class<T> type) {
		isInstanceOf(object, type);
		return type.cast(object);
	}

	/**
	 * Fails unconditionally. The generic return type lets callers use this where a value is expected; it
	 * never returns.
	 */
	public static <T> T fail(String message) {
		throw new AssertionError(message);
	}

	/** Fails unconditionally with the given cause. */
	public static <T> T fail(String message, Throwable cause) {
		throw new AssertionError(message, cause);
	}
}
