package org.solmerio.lib.commons.collections;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.SequencedMap;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for collections, maps and arrays. Methods that return a new collection never change
 * their arguments, unless their name says so.
 */
public final class CollectionUtils {

	/** Delimiter between the values of a multi-value string, see {@link #parseMultiValueStringToList}. */
	public static final char MULTI_VALUE_DELIMITER = ',';

	private CollectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * A function that may throw a checked exception (kept here for callers that refer to it through this
	 * class).
	 */
	@FunctionalInterface
	public interface FunctionWithException<T, R, E extends Exception>
			extends org.solmerio.lib.commons.function.FunctionWithException<T, R, E> {
		// only the apply method
	}

	/** A consumer that may throw a checked exception. */
	@FunctionalInterface
	public interface ConsumerWithException<T, E extends Exception>
			extends org.solmerio.lib.commons.function.ConsumerWithException<T, E> {
		// only the accept method
	}

	/** A supplier that may throw a checked exception. */
	@FunctionalInterface
	public interface SupplierWithException<T, E extends Exception>
			extends org.solmerio.lib.commons.function.SupplierWithException<T, E> {
		// only the get method
	}

	/** A predicate that may throw a checked exception. */
	@FunctionalInterface
	public interface PredicateWithException<T, E extends Exception>
			extends org.solmerio.lib.commons.function.PredicateWithException<T, E> {
		// only the test method
	}

	// ---------------------------------------------------------------- empty and null handling

	/** Returns an empty, unmodifiable list. */
	public static <T> UnmodifiableList<T> emptyList() {
		return new UnmodifiableList<>(Collections.emptyList());
	}

	/** Returns an empty, unmodifiable set. */
	public static <T> UnmodifiableSet<T> emptySet() {
		return new UnmodifiableSet<>(Collections.emptySet());
	}

	/** Returns an empty, unmodifiable map. */
	public static <K, V> UnmodifiableMap<K, V> emptyMap() {
		return new UnmodifiableMap<>(Collections.emptyMap());
	}

	/** Returns whether the collection is null or empty. */
	public static boolean isNullOrEmpty(@Nullable Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/** Returns whether the map is null or empty. */
	public static boolean isNullOrEmpty(@Nullable Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/** Returns whether the pair list is null or empty. */
	public static boolean isNullOrEmpty(@Nullable PairList<?, ?> list) {
		return list == null || list.isEmpty();
	}

	/** Returns whether the array is null or empty. */
	public static <T> boolean isNullOrEmpty(T @Nullable [] array) {
		return array == null || array.length == 0;
	}

	/** Returns the list, or an empty list if it is null. */
	public static <T> List<T> emptyIfNull(@Nullable List<T> list) {
		if (list == null) {
			return emptyList();
		}
		return list;
	}

	/** Returns the set, or an empty set if it is null. */
	public static <T> Set<T> emptyIfNull(@Nullable Set<T> set) {
		if (set == null) {
			return emptySet();
		}
		return set;
	}

	/** Returns the collection, or an empty collection if it is null. */
	public static <T> Collection<T> emptyIfNull(@Nullable Collection<T> collection) {
		if (collection == null) {
			return emptyList();
		}
		return collection;
	}

	/** Returns a list of the array elements, or an empty list if it is null. */
	public static <T> List<T> emptyIfNull(T @Nullable [] array) {
		if (array == null) {
			return emptyList();
		}
		return Arrays.asList(array);
	}

	/** Returns the map, or an empty map if it is null. */
	public static <K, V> Map<K, V> emptyIfNull(@Nullable Map<K, V> map) {
		if (map == null) {
			return emptyMap();
		}
		return map;
	}

	/** Returns the value, or the one from the supplier if it is null. */
	public static <T> T emptyIfNull(@Nullable T value, Supplier<? extends T> emptySupplier) {
		if (value == null) {
			return emptySupplier.get();
		}
		return value;
	}

	/** Returns the list, or an empty list if it is null. */
	public static <T> List<T> emptyListIfNull(@Nullable List<T> list) {
		return emptyIfNull(list);
	}

	/** Returns a list of the element, or an empty list if it is null. */
	public static <T> List<T> emptyListIfNull(@Nullable T element) {
		if (element == null) {
			return emptyList();
		}
		return List.of(element);
	}

	// ---------------------------------------------------------------- unmodifiable views

	/** Returns a read-only view of the collection. */
	public static <T> UnmodifiableCollection<T> asUnmodifiable(Collection<? extends T> collection) {
		return new UnmodifiableCollection<>(collection);
	}

	/** Returns a read-only view of the list. */
	public static <T> UnmodifiableList<T> asUnmodifiable(List<? extends T> list) {
		return new UnmodifiableList<>(list);
	}

	/** Returns a read-only view of the set. */
	public static <T> UnmodifiableSet<T> asUnmodifiable(Set<? extends T> set) {
		return new UnmodifiableSet<>(set);
	}

	/** Returns a read-only view of the sorted set. */
	public static <T> UnmodifiableSortedSet<T> asUnmodifiable(SortedSet<T> set) {
		return new UnmodifiableSortedSet<>(set);
	}

	/** Returns a read-only view of the navigable set. */
	public static <T> UnmodifiableNavigableSet<T> asUnmodifiable(NavigableSet<T> set) {
		return new UnmodifiableNavigableSet<>(set);
	}

	/** Returns a read-only view of the map. */
	public static <K, V> UnmodifiableMap<K, V> asUnmodifiable(Map<? extends K, ? extends V> map) {
		return new UnmodifiableMap<>(map);
	}

	/** Returns a read-only view of the sequenced map that keeps its order. */
	public static <K, V> UnmodifiableSequencedMap<K, V> asUnmodifiable(SequencedMap<K, V> map) {
		return new UnmodifiableSequencedMap<>(map);
	}

	/** Returns a read-only set of the elements. */
	@SafeVarargs
	public static <T> UnmodifiableSet<T> asUnmodifiableHashSet(T... elements) {
		return new UnmodifiableSet<>(asHashSet(elements));
	}

	/** Returns a read-only, sorted list of the elements. */
	public static <T extends Comparable<? super T>> UnmodifiableList<T> asSortedUnmodifiableList(
			Collection<? extends T> elements) {
		return new UnmodifiableList<>(sort(elements));
	}

	// ---------------------------------------------------------------- creation

	/** Returns a hash set of the elements. */
	@SafeVarargs
	public static <T> HashSet<T> asHashSet(T... elements) {
		return new HashSet<>(Arrays.asList(elements));
	}

	/** Returns a hash set of the elements. */
	public static <T> HashSet<T> asHashSet(Collection<? extends T> elements) {
		return new HashSet<>(elements);
	}

	/** Returns a set of the elements (keeping their order). */
	public static <T> Set<T> asSet(Collection<? extends T> elements) {
		return new LinkedHashSet<>(elements);
	}

	/** Returns a list of the elements. */
	public static <T> List<T> asList(Collection<? extends T> elements) {
		return new ArrayList<>(elements);
	}

	/** Returns a list of the elements. */
	public static <T> List<T> asList(Iterable<? extends T> elements) {
		List<T> result = new ArrayList<>();
		elements.forEach(result::add);
		return result;
	}

	/** Returns a map of the pairs (keeping their order). */
	@SafeVarargs
	public static <K, V> Map<K, V> asMap(ImmutablePair<? extends K, ? extends V>... pairs) {
		Map<K, V> result = new LinkedHashMap<>();
		for (ImmutablePair<? extends K, ? extends V> pair : pairs) {
			result.put(pair.getFirst(), pair.getSecond());
		}
		return result;
	}

	/** Returns an iterable that returns the given iterator (so it can be used once only). */
	public static <T> Iterable<T> asIterable(Iterator<T> iterator) {
		return () -> iterator;
	}

	/** Returns a copy of the array. */
	public static <T> T[] copyArray(T[] array) {
		return array.clone();
	}

	/** Returns an enum set of the elements, which also works for an empty collection. */
	public static <E extends Enum<E>> EnumSet<E> safeCopyOf(Collection<E> elements, Class<E> enumType) {
		EnumSet<E> result = EnumSet.noneOf(enumType);
		result.addAll(elements);
		return result;
	}

	/** Collector into an {@link ArrayList}. */
	public static <T> Collector<T, ?, ArrayList<T>> toArrayList() {
		return Collectors.toCollection(ArrayList::new);
	}

	/** Collector that returns the only element of the stream and fails if there is not exactly one. */
	public static <T> Collector<T, ?, T> toOnlyElement() {
		return Collectors.collectingAndThen(Collectors.toList(), list -> {
			if (list.size() != 1) {
				throw new IllegalArgumentException("Expected exactly one element, but got " + list.size());
			}
			return list.getFirst();
		});
	}

	/** Collector that returns the first element of the stream, if any. */
	public static <T> Collector<T, ?, Optional<T>> toFirst() {
		return Collectors.reducing((first, second) -> first);
	}

	/** Returns the result of the collector for no elements. */
	public static <T, A, R> R emptyResult(Collector<T, A, R> collector) {
		return collector.finisher().apply(collector.supplier().get());
	}

	/**
	 * Returns a merge function for {@link Collectors#toMap} that fails on duplicate keys, naming the values
	 * with the given function.
	 */
	public static <V> BinaryOperator<V> throwingMerger(Function<? super V, String> valueDescriber) {
		return (first, second) -> {
			throw new IllegalStateException("Duplicate values " + valueDescriber.apply(first) + " and "
					+ valueDescriber.apply(second));
		};
	}

	// ---------------------------------------------------------------- mapping and filtering

	/** Returns the elements mapped with the function. */
	public static <S, T> ArrayList<T> map(Iterable<? extends S> elements, Function<? super S, ? extends T> mapper) {
		ArrayList<T> result = new ArrayList<>();
		for (S element : elements) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns the elements mapped with the function. */
	public static <S, T> ArrayList<T> map(S[] elements, Function<? super S, ? extends T> mapper) {
		return map(Arrays.asList(elements), mapper);
	}

	/** Returns the elements mapped with the function, which may throw. */
	public static <S, T, E extends Exception> ArrayList<T> mapWithException(Iterable<? extends S> elements,
			org.solmerio.lib.commons.function.FunctionWithException<? super S, ? extends T, ? extends E> mapper)
			throws E {
		ArrayList<T> result = new ArrayList<>();
		for (S element : elements) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns the set of the elements mapped with the function. */
	public static <S, T> HashSet<T> mapToSet(Iterable<? extends S> elements, Function<? super S, ? extends T> mapper) {
		HashSet<T> result = new HashSet<>();
		for (S element : elements) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns the distinct elements mapped with the function, in the order of their first occurrence. */
	public static <S, T> List<T> mapDistinct(Iterable<? extends S> elements, Function<? super S, ? extends T> mapper) {
		Set<T> result = new LinkedHashSet<>();
		for (S element : elements) {
			result.add(mapper.apply(element));
		}
		return new ArrayList<>(result);
	}

	/** Returns a map with the keys and values mapped with the functions (keeping the order). */
	public static <K, V, K2, V2> Map<K2, V2> map(Map<K, V> map, Function<? super K, ? extends K2> keyMapper,
			Function<? super V, ? extends V2> valueMapper) {
		Map<K2, V2> result = new LinkedHashMap<>();
		map.forEach((key, value) -> result.put(keyMapper.apply(key), valueMapper.apply(value)));
		return result;
	}

	/** Returns a map with the values mapped with the function (keeping the order). */
	public static <K, V, W> Map<K, W> transformMapValues(Map<K, V> map, Function<? super V, ? extends W> mapper) {
		Map<K, W> result = new LinkedHashMap<>();
		map.forEach((key, value) -> result.put(key, mapper.apply(value)));
		return result;
	}

	/** Returns a map from values to keys. */
	public static <K, V> Map<V, K> inverseMap(Map<K, V> map) {
		Map<V, K> result = new HashMap<>();
		map.forEach((key, value) -> result.put(value, key));
		return result;
	}

	/** Returns the elements that the predicate accepts. */
	public static <T> ArrayList<T> filter(Iterable<? extends T> elements, Predicate<? super T> predicate) {
		ArrayList<T> result = new ArrayList<>();
		for (T element : elements) {
			if (predicate.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns the set of elements that the predicate accepts. */
	public static <T> Set<T> filterToSet(Iterable<? extends T> elements, Predicate<? super T> predicate) {
		return filterToSet(elements, predicate, HashSet::new);
	}

	/** Returns the elements that the predicate accepts in a new set from the supplier. */
	public static <T, C extends Set<T>> C filterToSet(Iterable<? extends T> elements, Predicate<? super T> predicate,
			Supplier<C> setSupplier) {
		C result = setSupplier.get();
		result.addAll(filter(elements, predicate));
		return result;
	}

	/** Returns the elements that the predicate, which may throw, accepts. */
	public static <T, E extends Exception> List<T> filterWithException(Iterable<? extends T> elements,
			org.solmerio.lib.commons.function.PredicateWithException<? super T, ? extends E> predicate) throws E {
		List<T> result = new ArrayList<>();
		for (T element : elements) {
			if (predicate.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns the elements that the predicate accepts, mapped with the function. */
	public static <S, T> List<T> filterAndMap(Iterable<? extends S> elements, Predicate<? super S> predicate,
			Function<? super S, ? extends T> mapper) {
		List<T> result = new ArrayList<>();
		for (S element : elements) {
			if (predicate.test(element)) {
				result.add(mapper.apply(element));
			}
		}
		return result;
	}

	/** Returns the elements that are not null. */
	public static <T> List<T> filterNullEntries(Iterable<? extends @Nullable T> elements) {
		List<T> result = new ArrayList<>();
		for (T element : elements) {
			if (element != null) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns the entries of the map whose values the predicate accepts (keeping the order). */
	public static <K, V> Map<K, V> filterMapByValue(Map<K, V> map, Predicate<? super V> predicate) {
		Map<K, V> result = new LinkedHashMap<>();
		map.forEach((key, value) -> {
			if (predicate.test(value)) {
				result.put(key, value);
			}
		});
		return result;
	}

	/** Returns a copy of the map without the given keys. */
	public static <K, V> Map<K, V> copyWithEntriesRemoved(Map<K, V> map, Collection<?> keys) {
		Map<K, V> result = new HashMap<>(map);
		result.keySet().removeAll(keys);
		return result;
	}

	/** Returns whether the predicate accepts any element. */
	public static <T> boolean anyMatch(Iterable<? extends T> elements, Predicate<? super T> predicate) {
		for (T element : elements) {
			if (predicate.test(element)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the predicate accepts all elements. */
	public static <T> boolean allMatch(Iterable<? extends T> elements, Predicate<? super T> predicate) {
		return !anyMatch(elements, predicate.negate());
	}

	/** Returns the index of the first element that the predicate accepts, or -1. */
	public static <T> int indexOfFirstMatch(List<? extends T> elements, Predicate<? super T> predicate) {
		for (int i = 0; i < elements.size(); i++) {
			if (predicate.test(elements.get(i))) {
				return i;
			}
		}
		return -1;
	}

	// ---------------------------------------------------------------- element access

	/** Returns any (the first iterated) element, or {@code null} if there is none. */
	public static <T> @Nullable T getAny(Iterable<T> elements) {
		Iterator<T> iterator = elements.iterator();
		if (!iterator.hasNext()) {
			return null;
		}
		return iterator.next();
	}

	/** Returns the last element of the list, or {@code null} if it is empty. */
	public static <T> @Nullable T getLast(List<T> list) {
		if (list.isEmpty()) {
			return null;
		}
		return list.getLast();
	}

	/** Returns the value of the key, which must be contained in the map. */
	public static <K, V> V getExisting(Map<K, V> map, K key) {
		V value = map.get(key);
		if (value == null && !map.containsKey(key)) {
			throw new NoSuchElementException("Key " + key + " not contained in map");
		}
		return value;
	}

	/**
	 * Like {@link Map#computeIfAbsent}, with a function that may throw. The value is computed outside of the
	 * map, so the map may be a concurrent one.
	 */
	public static <K, V, E extends Exception> V computeIfAbsentWithException(Map<K, V> map, K key,
			org.solmerio.lib.commons.function.FunctionWithException<? super K, ? extends V, ? extends E> function)
			throws E {
		V value = map.get(key);
		if (value == null) {
			value = function.apply(key);
			V previous = map.putIfAbsent(key, value);
			if (previous != null) {
				return previous;
			}
		}
		return value;
	}

	/** Returns the list from the given index on (a copy). */
	public static <T> List<T> subListFrom(List<T> list, int fromIndex) {
		return new ArrayList<>(list.subList(Math.min(fromIndex, list.size()), list.size()));
	}

	/** Returns the first elements of the list, at most the given number, or all for a null or negative limit (copy). */
	public static <T> List<T> limitList(@Nullable Integer limit, List<T> list) {
		return new ArrayList<>(list.subList(0, limit == null || limit < 0 ? list.size() : Math.min(limit, list.size())));
	}

	/** Removes the elements of the list after the given number of elements. */
	public static <T> void truncateEnd(List<T> list, int size) {
		if (list.size() > size) {
			list.subList(size, list.size()).clear();
		}
	}

	/** Returns the indices of the null elements. */
	public static List<Integer> getNullIndices(List<?> list) {
		return IntStream.range(0, list.size()).filter(i -> list.get(i) == null).boxed().toList();
	}

	/** Returns the elements at the given indices. */
	public static <T> List<T> getIndices(List<T> list, Collection<Integer> indices) {
		List<T> result = new ArrayList<>(indices.size());
		for (int index : indices) {
			result.add(list.get(index));
		}
		return result;
	}

	/** Returns the list without the elements at the given indices. */
	public static <T> List<T> returnListWithoutGivenIndices(List<T> list, Set<Integer> indices) {
		List<T> result = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			if (!indices.contains(i)) {
				result.add(list.get(i));
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- set operations

	/** Returns the union of the collections. */
	@SafeVarargs
	public static <T> HashSet<T> unionSet(Collection<? extends T> first, Collection<? extends T>... others) {
		HashSet<T> result = new HashSet<>(first);
		for (Collection<? extends T> collection : others) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns the concatenation of the collections. */
	@SafeVarargs
	public static <T> List<T> unionList(Collection<? extends T>... collections) {
		List<T> result = new ArrayList<>();
		for (Collection<? extends T> collection : collections) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns the concatenation of the lists. */
	@SafeVarargs
	public static <T> List<T> concatenateLists(Collection<? extends T>... lists) {
		return unionList(lists);
	}

	/** Returns the union of two enum sets. */
	public static <E extends Enum<E>> EnumSet<E> enumUnionSet(EnumSet<E> first, Collection<E> second) {
		EnumSet<E> result = EnumSet.copyOf(first);
		result.addAll(second);
		return result;
	}

	/** Returns the elements contained in all collections. */
	@SafeVarargs
	public static <T> HashSet<T> intersectionSet(Collection<? extends T> first, Collection<? extends T>... others) {
		HashSet<T> result = new HashSet<>(first);
		for (Collection<? extends T> other : others) {
			result.retainAll(other);
		}
		return result;
	}

	/** Returns the elements of the first collection not contained in any of the others. */
	public static <T> HashSet<T> differenceSet(Collection<? extends T> first, Collection<?>... others) {
		HashSet<T> result = new HashSet<>(first);
		for (Collection<?> other : others) {
			result.removeAll(other);
		}
		return result;
	}

	/** Returns the elements of the first collection not contained in the second one. */
	public static <T> Set<T> subtract(Collection<? extends T> first, Collection<?> second) {
		return differenceSet(first, second);
	}

	/**
	 * Returns the elements of the first collection whose key (computed with the function) is not a key of an
	 * element of the second collection.
	 */
	public static <T, K> List<T> difference(Function<? super T, ? extends K> keyFunction,
			Collection<? extends T> first, Collection<? extends T> second) {
		Set<K> secondKeys = mapToSet(second, keyFunction);
		return filter(first, element -> !secondKeys.contains(keyFunction.apply(element)));
	}

	/** Removes the elements of the second collection from the first one. */
	public static <T> void removeAll(Collection<T> collection, Collection<?> toRemove) {
		if (collection instanceof Set && !(toRemove instanceof Set) && toRemove.size() > 10) {
			collection.removeAll(new HashSet<>(toRemove));
		} else {
			collection.removeAll(toRemove);
		}
	}

	/** Returns whether the first collection contains any element of the second one. */
	public static boolean containsAny(Collection<?> collection, Collection<?> candidates) {
		for (Object candidate : candidates) {
			if (collection.contains(candidate)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whether the collection contains any element of the candidates that is not contained in one of
	 * the excluded collections.
	 */
	public static boolean containsAnyBut(Collection<?> collection, Collection<?> candidates,
			Collection<?>... excluded) {
		for (Object candidate : candidates) {
			if (collection.contains(candidate) && Stream.of(excluded).noneMatch(c -> c.contains(candidate))) {
				return true;
			}
		}
		return false;
	}

	/** Returns the elements contained more than once. */
	public static <T> Set<T> getDuplicates(Collection<T> elements) {
		Set<T> seen = new HashSet<>();
		Set<T> duplicates = new LinkedHashSet<>();
		for (T element : elements) {
			if (!seen.add(element)) {
				duplicates.add(element);
			}
		}
		return duplicates;
	}

	// ---------------------------------------------------------------- sorting and order

	/** Returns the elements sorted by their natural order. */
	public static <T extends Comparable<? super T>> ArrayList<T> sort(Collection<? extends T> elements) {
		ArrayList<T> result = new ArrayList<>(elements);
		Collections.sort(result);
		return result;
	}

	/** Returns the elements sorted with the comparator. */
	public static <T> List<T> sort(Collection<? extends T> elements, Comparator<? super T> comparator) {
		List<T> result = new ArrayList<>(elements);
		result.sort(comparator);
		return result;
	}

	/** Sorts the pair list by its first values (stable). */
	public static <S extends Comparable<? super S>, T> void sortByFirst(PairList<S, T> list) {
		list.sort(Comparator.comparing(Pair::getFirst));
	}

	/** Sorts the pair list by its first values with the comparator (stable). */
	public static <S, T> void sortByFirst(PairList<S, T> list, Comparator<? super S> comparator) {
		list.sort((pair1, pair2) -> comparator.compare(pair1.getFirst(), pair2.getFirst()));
	}

	/** Sorts the pair list by its second values with the comparator (stable). */
	public static <S, T> void sortBySecond(PairList<S, T> list, Comparator<? super T> comparator) {
		list.sort((pair1, pair2) -> comparator.compare(pair1.getSecond(), pair2.getSecond()));
	}

	/** Returns the elements in reverse order. */
	public static <T> List<T> reverse(Collection<? extends T> elements) {
		List<T> result = new ArrayList<>(elements);
		Collections.reverse(result);
		return result;
	}

	/** Returns a comparator of lists that compares them element-wise, then by length. */
	public static <T extends Comparable<? super T>> Comparator<List<T>> getListComparator() {
		return (list1, list2) -> {
			for (int i = 0; i < Math.min(list1.size(), list2.size()); i++) {
				int result = list1.get(i).compareTo(list2.get(i));
				if (result != 0) {
					return result;
				}
			}
			return Integer.compare(list1.size(), list2.size());
		};
	}

	/** Returns an iterator that merges the elements of the sorted collections into one sorted sequence. */
	@SafeVarargs
	public static <T extends Comparable<? super T>> Iterator<T> sortedIterator(
			Collection<? extends T>... sortedCollections) {
		return CollectionUtils.<T> sortedIterator(Comparator.<T> naturalOrder(), Arrays.asList(sortedCollections));
	}

	/** Returns an iterator that merges the elements of the sorted collections into one sorted sequence. */
	public static <T> Iterator<T> sortedIterator(Comparator<? super T> comparator,
			Collection<? extends Collection<? extends T>> sortedCollections) {
		PriorityQueue<Pair<T, Iterator<? extends T>>> heads = new PriorityQueue<>(
				(pair1, pair2) -> comparator.compare(pair1.getFirst(), pair2.getFirst()));
		for (Collection<? extends T> collection : sortedCollections) {
			Iterator<? extends T> iterator = collection.iterator();
			if (iterator.hasNext()) {
				heads.add(new Pair<>(iterator.next(), iterator));
			}
		}
		return new Iterator<>() {
			@Override
			public boolean hasNext() {
				return !heads.isEmpty();
			}

			@Override
			public T next() {
				Pair<T, Iterator<? extends T>> head = heads.poll();
				if (head == null) {
					throw new NoSuchElementException();
				}
				if (head.getSecond().hasNext()) {
					heads.add(new Pair<>(head.getSecond().next(), head.getSecond()));
				}
				return head.getFirst();
			}
		};
	}

	/**
	 * Sorts the nodes topologically, so each node comes before its successors (as the function returns
	 * them; null means none). Returns the sorted nodes and the nodes that could not be sorted because they
	 * lie on or behind a cycle.
	 */
	public static <T> Pair<List<T>, List<T>> topSort(Collection<T> nodes,
			Function<? super T, ? extends @Nullable Collection<? extends T>> successors) {
		Map<T, Integer> incoming = new LinkedHashMap<>();
		for (T node : nodes) {
			incoming.putIfAbsent(node, 0);
		}
		for (T node : incoming.keySet()) {
			for (T successor : emptyIfNull(successors.apply(node))) {
				if (incoming.containsKey(successor)) {
					incoming.merge(successor, 1, Integer::sum);
				}
			}
		}
		List<T> sorted = new ArrayList<>();
		List<T> ready = filter(incoming.keySet(), node -> incoming.get(node) == 0);
		while (!ready.isEmpty()) {
			T node = ready.removeFirst();
			sorted.add(node);
			for (T successor : emptyIfNull(successors.apply(node))) {
				if (incoming.containsKey(successor) && incoming.merge(successor, -1, Integer::sum) == 0) {
					ready.add(successor);
				}
			}
		}
		Set<T> sortedSet = new HashSet<>(sorted);
		return new Pair<>(sorted, filter(incoming.keySet(), node -> !sortedSet.contains(node)));
	}

	/** Like {@link #topSort}, but fails if the nodes contain a cycle. */
	public static <T> List<T> topSortNoCyclesExpected(Collection<T> nodes,
			Function<? super T, ? extends @Nullable Collection<? extends T>> successors) {
		Pair<List<T>, List<T>> result = topSort(nodes, successors);
		if (!result.getSecond().isEmpty()) {
			throw new IllegalStateException(
					"Not all nodes could be top-sorted, which means that the input graph contained cycles!");
		}
		return result.getFirst();
	}

	// ---------------------------------------------------------------- zipping and iteration

	/** Returns the pairs of elements at the same position; the collections must have equal size. */
	public static <S, T> List<Pair<S, T>> zip(Collection<? extends S> first, Collection<? extends T> second) {
		List<Pair<S, T>> result = new ArrayList<>(first.size());
		forEach(first, second, (element1, element2) -> result.add(new Pair<>(element1, element2)));
		return result;
	}

	/** Returns a stream of the pairs of elements at the same position; the collections must have equal size. */
	public static <S, T> Stream<Pair<S, T>> zipAsStream(Collection<? extends S> first,
			Collection<? extends T> second) {
		return CollectionUtils.<S, T> zip(first, second).stream();
	}

	/** Returns a map from the elements of the first list to those at the same index of the second one. */
	public static <K, V> Map<K, V> zipAsMap(List<? extends K> keys, List<? extends V> values) {
		checkSameSize(keys, values);
		Map<K, V> result = new LinkedHashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			result.put(keys.get(i), values.get(i));
		}
		return result;
	}

	/** Returns a map from the elements of the first iterator to those of the second one. */
	public static <K, V> Map<K, V> zipToMap(Iterator<? extends K> keys, Iterator<? extends V> values) {
		Map<K, V> result = new LinkedHashMap<>();
		while (keys.hasNext() && values.hasNext()) {
			result.put(keys.next(), values.next());
		}
		return result;
	}

	/** Returns an iterator over the pairs of the elements of both iterators, up to the shorter one. */
	public static <S, T> Iterator<Pair<S, T>> zipIterators(Iterator<? extends S> first, Iterator<? extends T> second) {
		return new Iterator<>() {
			@Override
			public boolean hasNext() {
				return first.hasNext() && second.hasNext();
			}

			@Override
			public Pair<S, T> next() {
				return new Pair<>(first.next(), second.next());
			}
		};
	}

	/** Returns the results of the function for the elements at the same index of both lists. */
	public static <S, T, R> List<R> combine(List<? extends S> first, List<? extends T> second,
			BiFunction<? super S, ? super T, ? extends R> combiner) {
		checkSameSize(first, second);
		List<R> result = new ArrayList<>(first.size());
		for (int i = 0; i < first.size(); i++) {
			result.add(combiner.apply(first.get(i), second.get(i)));
		}
		return result;
	}

	/** Calls the consumer with the elements at the same position of both collections. */
	public static <S, T> void forEach(Collection<? extends S> first, Collection<? extends T> second,
			BiConsumer<? super S, ? super T> consumer) {
		checkSameSize(first, second);
		Iterator<? extends T> secondIterator = second.iterator();
		for (S element : first) {
			consumer.accept(element, secondIterator.next());
		}
	}

	/** Calls the consumer, which may throw, with the elements at the same position of both collections. */
	public static <S, T, E extends Exception> void forEachWithException(Collection<? extends S> first,
			Collection<? extends T> second,
			org.solmerio.lib.commons.function.BiConsumerWithException<? super S, ? super T, ? extends E> consumer)
			throws E {
		checkSameSize(first, second);
		Iterator<? extends T> secondIterator = second.iterator();
		for (S element : first) {
			consumer.accept(element, secondIterator.next());
		}
	}

	private static void checkSameSize(Collection<?> first, Collection<?> second) {
		if (first.size() != second.size()) {
			throw new IllegalArgumentException(
					"Collections must have the same size, but have " + first.size() + " and " + second.size());
		}
	}

	/** Calls the processor with consecutive batches of at most the given size. */
	public static <T, E extends Exception> void processInBatches(Collection<? extends T> elements, int batchSize,
			org.solmerio.lib.commons.function.ConsumerWithException<? super List<T>, ? extends E> processor) throws E {
		List<T> batch = new ArrayList<>(batchSize);
		for (T element : elements) {
			batch.add(element);
			if (batch.size() >= batchSize) {
				processor.accept(batch);
				batch = new ArrayList<>(batchSize);
			}
		}
		if (!batch.isEmpty()) {
			processor.accept(batch);
		}
	}

	// ---------------------------------------------------------------- exceptions in lambdas

	/**
	 * Returns a function that calls the given one and rethrows its checked exceptions unchanged but
	 * unchecked, for use in streams.
	 */
	public static <T, R> Function<T, R> asSneakyFunction(
			org.solmerio.lib.commons.function.FunctionWithException<? super T, ? extends R, ?> function) {
		return element -> {
			try {
				return function.apply(element);
			} catch (Exception e) {
				throw CollectionUtils.<RuntimeException> sneakyThrow(e);
			}
		};
	}

	/** Like {@link #asSneakyFunction}, for consumers. */
	public static <T> Consumer<T> asSneakyConsumer(
			org.solmerio.lib.commons.function.ConsumerWithException<? super T, ?> consumer) {
		return element -> {
			try {
				consumer.accept(element);
			} catch (Exception e) {
				throw CollectionUtils.<RuntimeException> sneakyThrow(e);
			}
		};
	}

	@SuppressWarnings("unchecked")
	private static <E extends Exception> E sneakyThrow(Exception e) throws E {
		throw (E) e;
	}

	// ---------------------------------------------------------------- arrays and strings

	/** Returns the elements as an array of the given element type. */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> elements, Class<T> type) {
		return elements.toArray((T[]) Array.newInstance(type, elements.size()));
	}

	/** Returns the concatenation of the arrays. */
	@SafeVarargs
	public static <T> T[] concatenateArrays(T[] first, T[]... others) {
		int length = first.length;
		for (T[] other : others) {
			length += other.length;
		}
		T[] result = Arrays.copyOf(first, length);
		int position = first.length;
		for (T[] other : others) {
			System.arraycopy(other, 0, result, position, other.length);
			position += other.length;
		}
		return result;
	}

	/** Returns the string of the collection, listing at most the given number of elements. */
	public static String toStringTruncateElements(Collection<?> elements, int maxElements) {
		if (elements.size() <= maxElements) {
			return elements.toString();
		}
		return elements.stream().limit(maxElements).map(String::valueOf).collect(
				Collectors.joining(", ", "[", ", ... (" + (elements.size() - maxElements) + " more)]"));
	}

	/**
	 * Splits a string of values separated by {@link #MULTI_VALUE_DELIMITER} (which a backslash escapes
	 * inside a value). With trimming, the values are trimmed and empty values dropped.
	 */
	public static List<String> parseMultiValueStringToList(@Nullable String value, boolean trim) {
		if (value == null) {
			return new ArrayList<>();
		}
		List<String> values = StringUtils.splitWithEscapeCharacter(value, MULTI_VALUE_DELIMITER);
		if (!trim) {
			return values;
		}
		List<String> result = new ArrayList<>();
		for (String entry : values) {
			if (!entry.isBlank()) {
				result.add(entry.strip());
			}
		}
		return result;
	}

	/** Parses each of the multi-value strings (with trimming) and returns all their values. */
	public static List<String> parseMultiValueStringToList(List<String> values) {
		List<String> result = new ArrayList<>();
		for (String value : values) {
			result.addAll(parseMultiValueStringToList(value, true));
		}
		return result;
	}
}
