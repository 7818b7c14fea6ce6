package org.solmerio.engine.core.optional;

import java.util.NoSuchElementException;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/** An optional value whose operations may throw checked exceptions. */
public final class OptionalWithException<T> {

	/** The value, or {@code null}. */
	private final @Nullable T value;

	private OptionalWithException(@Nullable T value) {
		this.value = value;
	}

	/** Returns the optional of the value, which may be {@code null}. */
	public static <T> OptionalWithException<T> ofNullable(@Nullable T value) {
		return new OptionalWithException<>(value);
	}

	/** Returns the optional of the non-null value. */
	public static <T> OptionalWithException<T> of(T value) {
		if (value == null) {
			throw new NullPointerException("Value of optional must not be null");
		}
		return new OptionalWithException<>(value);
	}

	/** Returns the optional of the value of the Java optional. */
	public static <T> OptionalWithException<T> ofOptional(Optional<T> optional) {
		return new OptionalWithException<>(optional.orElse(null));
	}

	/** Returns the optional of the value of the Java optional. */
	public static <T> OptionalWithException<T> wrap(Optional<T> optional) {
		return ofOptional(optional);
	}

	/** Whether there is a value. */
	public boolean isPresent() {
		return value != null;
	}

	/** Returns the value, failing if there is none. */
	public T get() {
		return orElseThrow();
	}

	/** Returns the value, failing if there is none. */
	public T orElseThrow() {
		if (value == null) {
			throw new NoSuchElementException("No value present");
		}
		return value;
	}

	/** Returns the value or the result of the supplier. */
	public <E extends Exception> T orElseGet(SupplierWithException<? extends T, E> supplier) throws E {
		if (value != null) {
			return value;
		}
		return supplier.get();
	}

	/** Returns this if it has a value, else the value of the optional the supplier returns. */
	public <E extends Exception> OptionalWithException<T> or(
			SupplierWithException<? extends Optional<? extends T>, E> supplier) throws E {
		if (value != null) {
			return this;
		}
		return new OptionalWithException<>(supplier.get().orElse(null));
	}

	/** Maps the value. */
	public <R, E extends Exception> OptionalWithException<R> map(FunctionWithException<? super T, ? extends R, E> mapper)
			throws E {
		if (value == null) {
			return new OptionalWithException<>(null);
		}
		return new OptionalWithException<>(mapper.apply(value));
	}

	/** Maps the value to an optional and returns it as Java optional. */
	public <R, E extends Exception> Optional<R> flatMap(
			FunctionWithException<? super T, ? extends Optional<? extends R>, E> mapper) throws E {
		if (value == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(mapper.apply(value).orElse(null));
	}

	/** Maps the value to an optional and continues with it. */
	public <R, E extends Exception> OptionalWithException<R> flatMapWithException(
			FunctionWithException<? super T, ? extends Optional<? extends R>, E> mapper) throws E {
		return new OptionalWithException<>(flatMap(mapper).orElse(null));
	}

	/** Passes the value to the consumer if there is one. */
	public <E extends Exception> void ifPresent(ConsumerWithException<? super T, E> consumer) throws E {
		if (value != null) {
			consumer.accept(value);
		}
	}

	/** Returns the value as Java optional. */
	public Optional<T> toOptional() {
		return Optional.ofNullable(value);
	}
}
