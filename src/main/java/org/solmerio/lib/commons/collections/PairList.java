package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.function.FunctionWithException;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A list of pairs, stored as two parallel lists of first and second values. Unlike a map, it keeps the
 * order and allows duplicate first values.
 *
 * @param <S>
 *            type of the first values
 * @param <T>
 *            type of the second values
 */
public class PairList<S, T> implements Serializable, Iterable<Pair<S, T>> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The first values. */
	@JsonProperty("firstElements")
	private final ArrayList<S> firstElements;

	/** The second values, parallel to {@link #firstElements}. */
	@JsonProperty("secondElements")
	private final ArrayList<T> secondElements;

	/** Constructor. */
	public PairList() {
		this(16);
	}

	/** Constructor with an initial capacity. */
	public PairList(int initialCapacity) {
		firstElements = new ArrayList<>(initialCapacity);
		secondElements = new ArrayList<>(initialCapacity);
	}

	/** Copy constructor. */
	public PairList(PairList<? extends S, ? extends T> other) {
		this(other.size());
		addAll(other);
	}

	/** Creates a list holding the entries of the map in its iteration order. */
	public PairList(Map<? extends S, ? extends T> map) {
		this(map.size());
		map.forEach(this::add);
	}

	/** Creates a list holding the given pairs. */
	public PairList(Collection<? extends ImmutablePair<? extends S, ? extends T>> pairs) {
		this(pairs.size());
		for (ImmutablePair<? extends S, ? extends T> pair : pairs) {
			add(pair.getFirst(), pair.getSecond());
		}
	}

	/** Constructor for JSON deserialization. */
	@JsonCreator
	private PairList(@JsonProperty("firstElements") @Nullable List<S> firstElements,
			@JsonProperty("secondElements") @Nullable List<T> secondElements) {
		this.firstElements = firstElements == null ? new ArrayList<>() : new ArrayList<>(firstElements);
		this.secondElements = secondElements == null ? new ArrayList<>() : new ArrayList<>(secondElements);
		if (this.firstElements.size() != this.secondElements.size()) {
			throw new IllegalArgumentException("Lists of first and second values differ in size");
		}
	}

	/** Returns a list with a single pair. */
	public static <S, T> PairList<S, T> from(S first, T second) {
		PairList<S, T> result = new PairList<>(1);
		result.add(first, second);
		return result;
	}

	/** Returns a list holding the entries of the map in its iteration order. */
	public static <S, T> PairList<S, T> fromMap(Map<? extends S, ? extends T> map) {
		return new PairList<>(map);
	}

	/** Returns a list holding the given pairs. */
	public static <S, T> PairList<S, T> fromPairs(Collection<? extends ImmutablePair<? extends S, ? extends T>> pairs) {
		return new PairList<>(pairs);
	}

	/** Returns a list holding the given pairs. */
	@SafeVarargs
	public static <S, T> PairList<S, T> fromPairs(ImmutablePair<? extends S, ? extends T> first,
			ImmutablePair<? extends S, ? extends T>... more) {
		PairList<S, T> result = new PairList<>(more.length + 1);
		result.add(first);
		for (ImmutablePair<? extends S, ? extends T> pair : more) {
			result.add(pair);
		}
		return result;
	}

	/** Returns a new, empty list. */
	public static <S, T> PairList<S, T> emptyPairList() {
		return new PairList<>(0);
	}

	/** Returns a list of the elements of both lists at the same index; the lists must have equal size. */
	public static <S, T> PairList<S, T> zip(List<? extends S> firstValues, List<? extends T> secondValues) {
		if (firstValues.size() != secondValues.size()) {
			throw new IllegalArgumentException("Lists must have the same size");
		}
		PairList<S, T> result = new PairList<>(firstValues.size());
		result.firstElements.addAll(firstValues);
		result.secondElements.addAll(secondValues);
		return result;
	}

	/** Returns a list of the elements mapped with both functions. */
	public static <E, S, T> PairList<S, T> generate(Collection<? extends E> elements,
			Function<? super E, ? extends S> firstMapper, Function<? super E, ? extends T> secondMapper) {
		PairList<S, T> result = new PairList<>(elements.size());
		for (E element : elements) {
			result.add(firstMapper.apply(element), secondMapper.apply(element));
		}
		return result;
	}

	/** Collector into a pair list of the elements mapped with both functions. */
	public static <E, S, T> Collector<E, ?, PairList<S, T>> toPairList(Function<? super E, ? extends S> firstMapper,
			Function<? super E, ? extends T> secondMapper) {
		return Collector.of(PairList::new, (list, element) -> list.add(firstMapper.apply(element),
				secondMapper.apply(element)), (left, right) -> {
					left.addAll(right);
					return left;
				});
	}

	/** Collector into a pair list of pairs. */
	public static <S, T> Collector<ImmutablePair<S, T>, ?, PairList<S, T>> toPairList() {
		return toPairList(ImmutablePair::getFirst, ImmutablePair::getSecond);
	}

	/** Returns whether the list is empty. */
	public boolean isEmpty() {
		return firstElements.isEmpty();
	}

	/** Returns the number of pairs. */
	public int size() {
		return firstElements.size();
	}

	/** Appends a pair. */
	public void add(S first, T second) {
		firstElements.add(first);
		secondElements.add(second);
	}

	/** Appends a pair. */
	public void add(ImmutablePair<? extends S, ? extends T> pair) {
		add(pair.getFirst(), pair.getSecond());
	}

	/** Inserts a pair at the given index. */
	public void add(int index, S first, T second) {
		firstElements.add(index, first);
		secondElements.add(index, second);
	}

	/** Appends all pairs of the other list. */
	public void addAll(PairList<? extends S, ? extends T> other) {
		firstElements.addAll(other.firstElements);
		secondElements.addAll(other.secondElements);
	}

	/** Appends all pairs. */
	public void addAll(Collection<? extends ImmutablePair<? extends S, ? extends T>> pairs) {
		for (ImmutablePair<? extends S, ? extends T> pair : pairs) {
			add(pair);
		}
	}

	/** Returns the first value at the index. */
	public S getFirst(int index) {
		return firstElements.get(index);
	}

	/** Returns the second value at the index. */
	public T getSecond(int index) {
		return secondElements.get(index);
	}

	/** Returns the pair at the index. */
	public Pair<S, T> get(int index) {
		return new Pair<>(getFirst(index), getSecond(index));
	}

	/** Replaces the first value at the index. */
	public void setFirst(int index, S value) {
		firstElements.set(index, value);
	}

	/** Replaces the second value at the index. */
	public void setSecond(int index, T value) {
		secondElements.set(index, value);
	}

	/** Removes the pair at the index. */
	public void remove(int index) {
		firstElements.remove(index);
		secondElements.remove(index);
	}

	/** Removes all pairs. */
	public void clear() {
		firstElements.clear();
		secondElements.clear();
	}

	/** Returns a copy of the first values. */
	public List<S> extractFirstList() {
		return new ArrayList<>(firstElements);
	}

	/** Returns a copy of the second values. */
	public List<T> extractSecondList() {
		return new ArrayList<>(secondElements);
	}

	/** Returns a read-only view of the first values. */
	public UnmodifiableList<S> getFirstList() {
		return new UnmodifiableList<>(firstElements);
	}

	/** Returns a read-only view of the second values. */
	public UnmodifiableList<T> getSecondList() {
		return new UnmodifiableList<>(secondElements);
	}

	/** Returns the index of the first pair with the given first value, if there is one. */
	public Optional<Integer> indexOfFirst(@Nullable S value) {
		int index = firstElements.indexOf(value);
		return index < 0 ? Optional.empty() : Optional.of(index);
	}

	/** Returns whether a pair has the given first value. */
	public boolean containsFirst(@Nullable S value) {
		return firstElements.contains(value);
	}

	/** Returns whether a pair has the given second value. */
	public boolean containsSecond(@Nullable T value) {
		return secondElements.contains(value);
	}

	/** Calls the consumer with each pair in order. */
	public void forEach(BiConsumer<? super S, ? super T> consumer) {
		for (int i = 0; i < size(); i++) {
			consumer.accept(getFirst(i), getSecond(i));
		}
	}

	/** Returns a new list of the pairs that the predicate accepts. */
	public PairList<S, T> filter(BiPredicate<? super S, ? super T> predicate) {
		PairList<S, T> result = new PairList<>();
		for (int i = 0; i < size(); i++) {
			if (predicate.test(getFirst(i), getSecond(i))) {
				result.add(getFirst(i), getSecond(i));
			}
		}
		return result;
	}

	/** Returns a new list with the first values mapped. */
	public <S2, E extends Exception> PairList<S2, T> mapFirst(
			FunctionWithException<? super S, ? extends S2, ? extends E> mapper) throws E {
		PairList<S2, T> result = new PairList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(mapper.apply(getFirst(i)), getSecond(i));
		}
		return result;
	}

	/** Returns a new list with the second values mapped. */
	public <T2, E extends Exception> PairList<S, T2> mapSecond(
			FunctionWithException<? super T, ? extends T2, ? extends E> mapper) throws E {
		PairList<S, T2> result = new PairList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(getFirst(i), mapper.apply(getSecond(i)));
		}
		return result;
	}

	/** Returns a new list with the pairs in reverse order. */
	public PairList<S, T> reversed() {
		PairList<S, T> result = new PairList<>(size());
		for (int i = size() - 1; i >= 0; i--) {
			result.add(getFirst(i), getSecond(i));
		}
		return result;
	}

	/** Returns a new list with the first and second values mapped. */
	public <S2, T2> PairList<S2, T2> map(Function<? super S, ? extends S2> firstMapper,
			Function<? super T, ? extends T2> secondMapper) {
		PairList<S2, T2> result = new PairList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(firstMapper.apply(getFirst(i)), secondMapper.apply(getSecond(i)));
		}
		return result;
	}

	/** Returns whether the predicate accepts any pair. */
	public boolean anyMatch(BiPredicate<? super S, ? super T> predicate) {
		for (int i = 0; i < size(); i++) {
			if (predicate.test(getFirst(i), getSecond(i))) {
				return true;
			}
		}
		return false;
	}

	/** Sorts the pairs with the comparator (stable). */
	public void sort(Comparator<? super Pair<S, T>> comparator) {
		List<Pair<S, T>> pairs = toList();
		pairs.sort(comparator);
		clear();
		for (Pair<S, T> pair : pairs) {
			add(pair.getFirst(), pair.getSecond());
		}
	}

	/** Returns a map of the pairs (later pairs overwrite earlier ones with equal first value). */
	public Map<S, T> toMap() {
		Map<S, T> result = new LinkedHashMap<>();
		forEach(result::put);
		return result;
	}

	/** Returns the pairs as a list. */
	public List<Pair<S, T>> toList() {
		List<Pair<S, T>> result = new ArrayList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(get(i));
		}
		return result;
	}

	/** Returns a stream of the pairs. */
	public Stream<Pair<S, T>> stream() {
		return StreamSupport.stream(spliterator(), false);
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<Pair<S, T>> iterator() {
		return new Iterator<>() {

			private int index = 0;

			@Override
			public boolean hasNext() {
				return index < size();
			}

			@Override
			public Pair<S, T> next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return get(index++);
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		return other instanceof PairList<?, ?> list && firstElements.equals(list.firstElements)
				&& secondElements.equals(list.secondElements);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(firstElements, secondElements);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("[");
		for (int i = 0; i < size(); i++) {
			if (i > 0) {
				result.append(',');
			}
			result.append('(').append(getFirst(i)).append(',').append(getSecond(i)).append(')');
		}
		return result.append(']').toString();
	}
}
