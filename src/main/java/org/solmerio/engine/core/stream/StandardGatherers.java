package org.solmerio.engine.core.stream;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.LongPredicate;
import java.util.function.Predicate;
import java.util.stream.Gatherer;
import java.util.stream.Gatherer.Integrator;
import java.util.stream.Stream;

import org.solmerio.engine.core.stream.IStreamWithException.ReductionFilterResult;

/** Factory of commonly used {@link IStandardGatherer}s. */
public final class StandardGatherers {

	private StandardGatherers() {
		// utility class
	}

	/** Returns the gatherer mapping each element with the function. */
	public static <T, R> IStandardGatherer<T, ?, R> map(Function<? super T, ? extends R> mapper) {
		return IStandardGatherer.of(Gatherer.<T, R> of(
				Integrator.ofGreedy((state, element, downstream) -> downstream.push(mapper.apply(element)))));
	}

	/** Returns the gatherer passing on only the elements matching the predicate. */
	public static <T> IStandardGatherer<T, ?, T> filter(Predicate<? super T> predicate) {
		return IStandardGatherer.of(Gatherer.<T, T> of(Integrator
				.ofGreedy((state, element, downstream) -> !predicate.test(element) || downstream.push(element))));
	}

	/** Returns the gatherer replacing each element by the elements of the stream it is mapped to. */
	public static <T, R> IStandardGatherer<T, ?, R> flatMap(Function<? super T, ? extends Stream<? extends R>> mapper) {
		return IStandardGatherer.of(Gatherer.<T, R> of(Integrator.ofGreedy((state, element, downstream) -> {
			Stream<? extends R> mapped = mapper.apply(element);
			if (mapped == null) {
				return true;
			}
			try (mapped) {
				return mapped.sequential().allMatch(downstream::push);
			}
		})));
	}

	/**
	 * Returns the sequential gatherer that reduces the elements to a long value and passes on the elements the
	 * reduction keeps. For each element, the reducer gets the element and the current value and returns whether to
	 * keep the element and the new value. After each element, the stream ends once the stop predicate holds for
	 * the new value.
	 *
	 * @param initialValue
	 *            the value before the first element
	 */
	public static <T> IStandardGatherer<T, ?, T> filterOnReduce(long initialValue,
			BiFunction<? super T, Long, ReductionFilterResult> reducer, LongPredicate stop) {
		return IStandardGatherer.of(Gatherer.<T, long[], T> ofSequential(() -> new long[] { initialValue },
				Integrator.of((state, element, downstream) -> {
					ReductionFilterResult result = reducer.apply(element, state[0]);
					state[0] = result.value();
					if (result.keep() && !downstream.push(element)) {
						return false;
					}
					return !stop.test(state[0]);
				})));
	}
}
