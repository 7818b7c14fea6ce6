package org.solmerio.engine.core.stream;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Collector;
import java.util.stream.Gatherer;
import java.util.stream.Stream;

import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.PredicateWithException;

/**
 * A sequential, lazily evaluated stream whose operations may throw the checked exception {@code E}. Terminal
 * operations close the stream and thereby its source.
 */
public interface IStreamWithException<T, E extends Exception> {

	/** Returns a stream over the elements of the source. */
	static <T, E extends Exception> IStreamWithException<T, E> of(IStreamSource<T, E> source) {
		return StreamWithException.ofSource(source);
	}

	/** Returns a stream over the elements of the collection. */
	static <T> IStreamWithException<T, RuntimeException> of(Collection<T> elements) {
		return wrap(elements.stream());
	}

	/** Returns a stream of the single element. */
	static <T> IStreamWithException<T, RuntimeException> of(T element) {
		return wrap(Stream.of(element));
	}

	/** Returns a stream over the elements of the Java stream. */
	static <T> IStreamWithException<T, RuntimeException> wrap(Stream<T> stream) {
		return new StreamWithException<>(stream);
	}

	/** Returns an empty stream. */
	static <T> IStreamWithException<T, RuntimeException> empty() {
		return wrap(Stream.empty());
	}

	/**
	 * Returns this stream with the exception type widened to {@code E2}, so that subsequent operations may throw
	 * it. The current exception type must be unchecked or a subtype of {@code E2}.
	 */
	<E2 extends Exception> IStreamWithException<T, E2> withException(Class<E2> exceptionClass);

	/** Returns the stream of the mapped elements. */
	<R> IStreamWithException<R, E> map(FunctionWithException<? super T, ? extends R, ? extends E> mapper);

	/** Returns the stream of the elements matching the predicate. */
	IStreamWithException<T, E> filter(PredicateWithException<? super T, ? extends E> predicate);

	/** Returns the concatenation of the streams the elements are mapped to. */
	<R> IStreamWithException<R, E> flatMap(
			FunctionWithException<? super T, ? extends IStreamWithException<? extends R, ? extends E>, ? extends E> mapper);

	/** Returns the concatenation of the Java streams the elements are mapped to. */
	<R> IStreamWithException<R, E> flatMapStream(
			FunctionWithException<? super T, ? extends Stream<? extends R>, ? extends E> mapper);

	/** Returns the stream of the elements whose key was not seen on an earlier element. */
	IStreamWithException<T, E> distinctBy(FunctionWithException<? super T, ?, ? extends E> keyExtractor);

	/** Returns the stream transformed by the gatherer. */
	<R> IStreamWithException<R, E> gather(Gatherer<? super T, ?, R> gatherer);

	/** Returns the stream of at most the first {@code maxSize} elements. */
	IStreamWithException<T, E> limit(long maxSize);

	/** Returns the stream without the first {@code count} elements. */
	IStreamWithException<T, E> skip(long count);

	/** Returns the stream of the elements in the order of the comparator. */
	IStreamWithException<T, E> sorted(Comparator<? super T> comparator);

	/** Collects the elements with the collector. */
	<R, A> R collect(Collector<? super T, A, R> collector) throws E;

	/** Returns the first element, if any. The element must not be {@code null}. */
	Optional<T> findFirst() throws E;

	/** Returns any element, if there is one. The element must not be {@code null}. */
	Optional<T> findAny() throws E;

	/** Whether all elements match the predicate (true for an empty stream). */
	boolean allMatch(PredicateWithException<? super T, ? extends E> predicate) throws E;

	/** Performs the action for each element in order. */
	void forEach(ConsumerWithException<? super T, ? extends E> action) throws E;

	/** Returns a lazy iterator over the elements; closing it closes this stream. */
	IIteratorWithException<T, E> toIterator();

	/**
	 * The result of a reduction step of {@link StandardGatherers#filterOnReduce}: whether the element is kept and
	 * the new reduction value.
	 */
	record ReductionFilterResult(boolean keep, long value) {
	}
}
