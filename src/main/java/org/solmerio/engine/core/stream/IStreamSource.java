package org.solmerio.engine.core.stream;

import java.util.Comparator;
import java.util.Spliterator;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * The source of the elements of an {@link IStreamWithException}. Each call of {@link #iterator()} starts a new
 * pass over the elements (unless documented otherwise).
 */
@FunctionalInterface
public interface IStreamSource<T, E extends Exception> {

	/** Returns a new iterator over the elements; the stream closes it when done. */
	IIteratorWithException<T, E> iterator() throws E;

	/** Returns the {@link Spliterator} characteristics of the elements (without {@link Spliterator#SIZED}). */
	default int characteristics() {
		return Spliterator.ORDERED;
	}

	/** Returns the number of elements, or -1 if it is unknown. */
	default long estimateSize() {
		return -1;
	}

	/**
	 * Returns the order of the elements if they are {@link Spliterator#SORTED}, {@code null} for their natural
	 * order.
	 */
	default @Nullable Comparator<? super T> comparator() {
		return null;
	}

	/**
	 * Returns the source of the elements of the iterable. The exception class only fixes the exception type the
	 * stream operations may throw.
	 */
	static <T, E extends Exception> IStreamSource<T, E> ofIterable(Iterable<? extends T> iterable,
			Class<E> exceptionClass) {
		return () -> IIteratorWithException.ofIterator(iterable.iterator(), null);
	}

	/**
	 * Returns a source that can only be iterated once and yields the elements of the given iterator; closing the
	 * stream runs the closer. The exception class only fixes the exception type.
	 */
	static <T, E extends Exception> IStreamSource<T, E> ofIterator(IIteratorWithException<T, E> iterator,
			RunnableWithException<? extends E> closer, Class<E> exceptionClass) {
		return new IStreamSource<>() {

			/** Whether the iterator was already handed out. */
			private boolean used;

			@Override
			public synchronized IIteratorWithException<T, E> iterator() {
				if (used) {
					throw new IllegalStateException("The iterator source can be iterated only once");
				}
				used = true;
				return new IIteratorWithException<>() {

					@Override
					public boolean hasNext() throws E {
						return iterator.hasNext();
					}

					@Override
					public T next() throws E {
						return iterator.next();
					}

					@Override
					public void close() throws E {
						closer.run();
					}
				};
			}
		};
	}

	/**
	 * Returns a source that obtains the actual source from the supplier only when the stream is consumed.
	 *
	 * @param characteristics
	 *            the {@link Spliterator} characteristics of the elements
	 * @param size
	 *            the number of elements, or -1 if unknown
	 * @param comparator
	 *            the order of {@link Spliterator#SORTED} elements, {@code null} for natural order
	 */
	static <T, E extends Exception> IStreamSource<T, E> lazySource(
			SupplierWithException<? extends IStreamSource<T, E>, ? extends E> supplier, Class<E> exceptionClass,
			int characteristics, long size, @Nullable Comparator<? super T> comparator) {
		return new IStreamSource<>() {

			@Override
			public IIteratorWithException<T, E> iterator() throws E {
				return supplier.get().iterator();
			}

			@Override
			public int characteristics() {
				return characteristics;
			}

			@Override
			public long estimateSize() {
				return size;
			}

			@Override
			public @Nullable Comparator<? super T> comparator() {
				return comparator;
			}
		};
	}
}
