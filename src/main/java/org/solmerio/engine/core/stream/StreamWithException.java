package org.solmerio.engine.core.stream;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Collector;
import java.util.stream.Gatherer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * The implementation of {@link IStreamWithException} on a sequential Java stream. Checked exceptions of the
 * operations travel through the Java stream inside a {@link CheckedExceptionCarrier} and are unwrapped by the
 * terminal operations.
 */
final class StreamWithException<T, E extends Exception> implements IStreamWithException<T, E> {

	/** The underlying Java stream. */
	private final Stream<T> stream;

	/** Creates the stream on the Java stream. */
	StreamWithException(Stream<T> stream) {
		this.stream = stream.sequential();
	}

	/** Returns the stream over the source, which is only iterated when a terminal operation runs. */
	static <T, E extends Exception> IStreamWithException<T, E> ofSource(IStreamSource<T, E> source) {
		int characteristics = source.characteristics();
		if (source.estimateSize() >= 0) {
			characteristics |= Spliterator.SIZED;
		}
		return new StreamWithException<>(toStream(source::iterator, characteristics, source.estimateSize(),
				source.comparator()));
	}

	/**
	 * Returns a Java stream over the iterator obtained from the supplier when the stream is consumed. The
	 * iterator is closed when it is exhausted or when the stream is closed.
	 */
	private static <T, E extends Exception> Stream<T> toStream(
			SupplierWithException<? extends IIteratorWithException<T, E>, E> iteratorSupplier, int characteristics,
			long size, @Nullable Comparator<? super T> comparator) {
		IteratorSpliterator<T, E> spliterator = new IteratorSpliterator<>(iteratorSupplier, characteristics, size,
				comparator);
		return StreamSupport.stream(() -> spliterator, characteristics, false).onClose(spliterator::closeIterator);
	}

	@Override
	public <E2 extends Exception> IStreamWithException<T, E2> withException(Class<E2> exceptionClass) {
		return new StreamWithException<>(stream);
	}

	@Override
	public <R> IStreamWithException<R, E> map(FunctionWithException<? super T, ? extends R, ? extends E> mapper) {
		return new StreamWithException<>(stream.map(element -> carryExceptions(() -> mapper.apply(element))));
	}

	@Override
	public IStreamWithException<T, E> filter(PredicateWithException<? super T, ? extends E> predicate) {
		return new StreamWithException<>(stream.filter(element -> carryExceptions(() -> predicate.test(element))));
	}

	@Override
	public <R> IStreamWithException<R, E> flatMap(
			FunctionWithException<? super T, ? extends IStreamWithException<? extends R, ? extends E>, ? extends E> mapper) {
		return flatMapStream(element -> {
			IIteratorWithException<? extends R, ? extends E> iterator = mapper.apply(element).toIterator();
			return toStream(() -> iterator, Spliterator.ORDERED, -1, null);
		});
	}

	@Override
	public <R> IStreamWithException<R, E> flatMapStream(
			FunctionWithException<? super T, ? extends Stream<? extends R>, ? extends E> mapper) {
		return new StreamWithException<>(stream.flatMap(element -> carryExceptions(() -> mapper.apply(element))));
	}

	@Override
	public IStreamWithException<T, E> distinctBy(FunctionWithException<? super T, ?, ? extends E> keyExtractor) {
		Set<Object> seenKeys = new HashSet<>();
		return filter(element -> seenKeys.add(keyExtractor.apply(element)));
	}

	@Override
	public <R> IStreamWithException<R, E> gather(Gatherer<? super T, ?, R> gatherer) {
		return new StreamWithException<>(stream.gather(gatherer));
	}

	@Override
	public IStreamWithException<T, E> limit(long maxSize) {
		return new StreamWithException<>(stream.limit(maxSize));
	}

	@Override
	public IStreamWithException<T, E> skip(long count) {
		return new StreamWithException<>(stream.skip(count));
	}

	@Override
	public IStreamWithException<T, E> sorted(Comparator<? super T> comparator) {
		return new StreamWithException<>(stream.sorted(comparator));
	}

	@Override
	public <R, A> R collect(Collector<? super T, A, R> collector) throws E {
		return terminate(() -> stream.collect(collector));
	}

	@Override
	public Optional<T> findFirst() throws E {
		return terminate(stream::findFirst);
	}

	@Override
	public Optional<T> findAny() throws E {
		return terminate(stream::findAny);
	}

	@Override
	public boolean allMatch(PredicateWithException<? super T, ? extends E> predicate) throws E {
		return terminate(() -> stream.allMatch(element -> carryExceptions(() -> predicate.test(element))));
	}

	@Override
	public void forEach(ConsumerWithException<? super T, ? extends E> action) throws E {
		terminate(() -> {
			stream.forEachOrdered(element -> carryExceptions(() -> {
				action.accept(element);
				return null;
			}));
			return null;
		});
	}

	@Override
	public IIteratorWithException<T, E> toIterator() {
		Iterator<T> iterator = stream.iterator();
		return new IIteratorWithException<>() {

			@Override
			public boolean hasNext() throws E {
				return unwrapExceptions(iterator::hasNext);
			}

			@Override
			public T next() throws E {
				return unwrapExceptions(iterator::next);
			}

			@Override
			public void close() throws E {
				unwrapExceptions(() -> {
					stream.close();
					return null;
				});
			}
		};
	}

	/** Runs the terminal operation, closes the stream and rethrows carried exceptions. */
	private <R> R terminate(java.util.function.Supplier<R> operation) throws E {
		return unwrapExceptions(() -> {
			try (stream) {
				return operation.get();
			}
		});
	}

	/** Runs the operation and rethrows a carried checked exception as such. */
	@SuppressWarnings("unchecked")
	private static <R, E extends Exception> R unwrapExceptions(java.util.function.Supplier<R> operation) throws E {
		try {
			return operation.get();
		} catch (CheckedExceptionCarrier carrier) {
			throw (E) carrier.getCause();
		}
	}

	/** Runs the operation, wrapping its checked exception in a {@link CheckedExceptionCarrier}. */
	private static <R> R carryExceptions(SupplierWithException<R, ? extends Exception> operation) {
		try {
			return operation.get();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new CheckedExceptionCarrier(e);
		}
	}

	/** Transports a checked exception through the Java stream. */
	private static final class CheckedExceptionCarrier extends RuntimeException {

		private static final long serialVersionUID = 1L;

		/** Creates the carrier of the exception. */
		private CheckedExceptionCarrier(Exception cause) {
			super(cause);
		}
	}

	/**
	 * A spliterator over an {@link IIteratorWithException} that is obtained on the first advance or by
	 * {@link #closeIterator()}, whichever comes first, and closed when exhausted or by {@link #closeIterator()}.
	 */
	private static final class IteratorSpliterator<T, E extends Exception> extends Spliterators.AbstractSpliterator<T> {

		/** Supplies the iterator. */
		private final SupplierWithException<? extends IIteratorWithException<T, E>, E> iteratorSupplier;

		/** The order of sorted elements. */
		private final @Nullable Comparator<? super T> comparator;

		/** The iterator, once obtained. */
		private @Nullable IIteratorWithException<T, E> iterator;

		/** Whether the iterator was closed. */
		private boolean closed;

		/** Creates the spliterator. */
		private IteratorSpliterator(SupplierWithException<? extends IIteratorWithException<T, E>, E> iteratorSupplier,
				int characteristics, long size, @Nullable Comparator<? super T> comparator) {
			super(size < 0 ? Long.MAX_VALUE : size, characteristics);
			this.iteratorSupplier = iteratorSupplier;
			this.comparator = comparator;
		}

		@Override
		public boolean tryAdvance(Consumer<? super T> action) {
			if (closed) {
				return false;
			}
			IIteratorWithException<T, E> currentIterator = obtainIterator();
			if (!carryExceptions(currentIterator::hasNext)) {
				closeIterator();
				return false;
			}
			action.accept(carryExceptions(currentIterator::next));
			return true;
		}

		@Override
		public @Nullable Comparator<? super T> getComparator() {
			if (hasCharacteristics(Spliterator.SORTED)) {
				return comparator;
			}
			throw new IllegalStateException("Elements are not sorted");
		}

		/**
		 * Returns the iterator, obtaining it from the supplier if it was not yet obtained. Returns {@code null} if
		 * the supplier returned {@code null}.
		 */
		private @Nullable IIteratorWithException<T, E> obtainIterator() {
			if (iterator == null) {
				iterator = carryExceptions(() -> iteratorSupplier.get());
			}
			return iterator;
		}

		/** Closes the iterator, obtaining it first if it was not yet obtained, unless it is already closed. */
		private void closeIterator() {
			if (closed) {
				return;
			}
			closed = true;
			IIteratorWithException<T, E> toClose = obtainIterator();
			if (toClose != null) {
				carryExceptions(() -> {
					toClose.close();
					return null;
				});
			}
		}
	}
}
