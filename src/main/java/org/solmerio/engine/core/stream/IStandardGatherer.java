package org.solmerio.engine.core.stream;

import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Gatherer;
import java.util.stream.Stream;

/** A {@link Gatherer} that offers fluent composition with further mapping, filtering and flat-mapping steps. */
public interface IStandardGatherer<T, A, R> extends Gatherer<T, A, R> {

	/** Returns the gatherer that passes all elements on unchanged. */
	static <T> IStandardGatherer<T, ?, T> identity() {
		return StandardGatherers.map(Function.identity());
	}

	/** Returns the standard gatherer that behaves like the given gatherer. */
	static <T, A, R> IStandardGatherer<T, A, R> of(Gatherer<T, A, R> gatherer) {
		if (gatherer instanceof IStandardGatherer<T, A, R> standardGatherer) {
			return standardGatherer;
		}
		return new IStandardGatherer<>() {

			@Override
			public Supplier<A> initializer() {
				return gatherer.initializer();
			}

			@Override
			public Integrator<A, T, R> integrator() {
				return gatherer.integrator();
			}

			@Override
			public BinaryOperator<A> combiner() {
				return gatherer.combiner();
			}

			@Override
			public BiConsumer<A, Downstream<? super R>> finisher() {
				return gatherer.finisher();
			}
		};
	}

	/** Returns this gatherer followed by the mapping of its results. */
	default <R2> IStandardGatherer<T, ?, R2> map(Function<? super R, ? extends R2> mapper) {
		return of(andThen(StandardGatherers.map(mapper)));
	}

	/** Returns this gatherer followed by the filtering of its results. */
	default IStandardGatherer<T, ?, R> filter(Predicate<? super R> predicate) {
		return of(andThen(StandardGatherers.filter(predicate)));
	}

	/** Returns this gatherer followed by flat-mapping its results to the elements of streams. */
	default <R2> IStandardGatherer<T, ?, R2> flatMap(Function<? super R, ? extends Stream<? extends R2>> mapper) {
		return of(andThen(StandardGatherers.flatMap(mapper)));
	}
}
