package org.solmerio.lib.commons.function;

import java.util.function.Function;

/**
 * A {@link java.util.function.Supplier} that may throw a checked exception.
 */
@FunctionalInterface
public interface SupplierWithException<T, E extends Exception> {

	/** Returns the supplied value. */
	T get() throws E;

	/** Returns a supplier that converts the exceptions of this one with the given function. */
	default <E2 extends Exception> SupplierWithException<T, E2> withOtherException(
			Function<? super E, ? extends E2> exceptionConverter) {
		return () -> {
			try {
				return get();
			} catch (Exception e) {
				throw convert(e, exceptionConverter);
			}
		};
	}

	/** Returns the converted exception, rethrowing unchecked ones. */
	@SuppressWarnings("unchecked")
	private <E2 extends Exception> E2 convert(Exception e, Function<? super E, ? extends E2> exceptionConverter) {
		if (e instanceof RuntimeException runtimeException) {
			throw runtimeException;
		}
		return exceptionConverter.apply((E) e);
	}

	/**
	 * Returns a supplier that calls the given one on its first successful call only and returns that result
	 * (also {@code null}) from then on. A call that throws is not remembered, so the next call tries again.
	 * The returned supplier is thread-safe.
	 */
	static <T, E extends Exception> SupplierWithException<T, E> memoize(SupplierWithException<T, E> supplier) {
		return new SupplierWithException<>() {

			private volatile boolean computed;

			private T value;

			@Override
			public T get() throws E {
				if (!computed) {
					synchronized (this) {
						if (!computed) {
							value = supplier.get();
							computed = true;
						}
					}
				}
				return value;
			}
		};
	}
}
