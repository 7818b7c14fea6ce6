/*
 * Models a type lookup's outcome as nothing, exactly one name, or a non-empty set of candidate
 * names. merge combines results from successive resolvers: NotFound yields the other result,
 * Inaccurate accumulates candidates, and Accurate throws, so no result may be merged onto it. map
 * rewrites every name and keeps the variant.
 */
package eu.galriro.check.framework.typetracker.java;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jspecify.annotations.NonNull;

public sealed interface TypeUsageResolutionResult permits TypeUsageResolutionResult.NotFound, TypeUsageResolutionResult.Accurate, TypeUsageResolutionResult.Inaccurate {
	UnmodifiableSet<String> toSet();

	TypeUsageResolutionResult merge(TypeUsageResolutionResult typeUsageResolutionResult);

	TypeUsageResolutionResult map(Function<String, String> mapper);

	record NotFound() implements TypeUsageResolutionResult {
		@Override
		public UnmodifiableSet<String> toSet() {
			return CollectionUtils.emptySet();
		}

		@Override
		public TypeUsageResolutionResult merge(TypeUsageResolutionResult typeUsageResolutionResult) {
			// Returning the argument unchanged makes NotFound neutral for merge, e.g. NotFound
			// merged with Accurate(a.X) gives Accurate(a.X).
			return typeUsageResolutionResult;
		}

		@Override
		public TypeUsageResolutionResult map(Function<String, String> mapper) {
			return this;
		}
	}

	record Accurate(@NonNull String value) implements TypeUsageResolutionResult {
		@Override
		public UnmodifiableSet<String> toSet() {
			return UnmodifiableSet.of(Set.of(value));
		}

		@Override
		public TypeUsageResolutionResult merge(TypeUsageResolutionResult typeUsageResolutionResult) {
			throw new IllegalStateException("Should have already returned first result");
		}

		@Override
		public TypeUsageResolutionResult map(Function<String, String> mapper) {
			return new Accurate(mapper.apply(value));
		}
	}

	final class Inaccurate implements TypeUsageResolutionResult {
		private final UnmodifiableSet<String> value;

		public Inaccurate(Set<String> value) {
			// Set.copyOf fixes the contents against later changes to the caller's set and throws
			// on null elements.
			this.value = CollectionUtils.asUnmodifiable(Set.copyOf(value));
			// The check runs after copying, so an empty result must be expressed as NotFound
			// instead.
			if (this.value.isEmpty()) {
				throw new IllegalStateException("can't be empty and inaccurate");
			}
		}

		@Override
		public UnmodifiableSet<String> toSet() {
			return value;
		}

		@Override
		public TypeUsageResolutionResult merge(TypeUsageResolutionResult typeUsageResolutionResult) {
			return switch (typeUsageResolutionResult) {
				case NotFound ignored -> this;
				// An Accurate argument is folded into the candidates, e.g. {a.X, b.X} merged with
				// Accurate(c.X) gives Inaccurate {a.X, b.X, c.X}.
				case Accurate accurate -> {
					HashSet<String> returnValue = new HashSet<>(this.getValue());
					returnValue.add(accurate.value);
					yield new Inaccurate(returnValue);
				}
				case Inaccurate inaccurate -> {
					HashSet<String> returnValue = new HashSet<>(this.getValue());
					returnValue.addAll(inaccurate.getValue());
					yield new Inaccurate(returnValue);
				}
			};
		}

		@Override
		public TypeUsageResolutionResult map(Function<String, String> mapper) {
			// Names that map to the same string collapse, which can leave a single candidate that
			// is still Inaccurate.
			return new Inaccurate(value.stream().map(mapper).collect(Collectors.toSet()));
		}

		public Set<String> getValue() {
			return value;
		}

		@Override
		public boolean equals(Object o) {
			// Candidate sets are compared regardless of element order.
			return o instanceof Inaccurate that && Objects.equals(value, that.value);
		}

		@Override
		public int hashCode() {
			return Objects.hash(value);
		}

		@Override
		public String toString() {
			return "Inaccurate[" +
					"value=" + value + ']';
		}
	}
}
