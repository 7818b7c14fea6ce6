package org.solmerio.lib.commons.collections;

import java.io.PrintWriter;
import java.io.Serial;
import java.io.Serializable;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collector;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Counts how often each element occurs (a multiset). Besides the counts it keeps a total, which is the sum
 * of all increments unless created with an explicit total.
 *
 * @param <E>
 *            type of the counted elements
 */
public class CounterSet<E> implements Serializable, Iterable<Pair<E, Integer>> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The counts of the elements. */
	@JsonProperty("map")
	private final Map<E, Integer> map;

	/** The total of all counts. */
	@JsonProperty("total")
	private int total;

	/** Constructor. */
	public CounterSet() {
		this(new HashMap<>());
	}

	/** Creates a counter set that counts each element of the collection. */
	public CounterSet(Collection<? extends E> elements) {
		this(new HashMap<>());
		incAll(elements);
	}

	/** Copy constructor. */
	public CounterSet(CounterSet<? extends E> other) {
		this(new HashMap<>(other.map), other.total);
	}

	private CounterSet(Map<E, Integer> map) {
		this(map, 0);
	}

	@JsonCreator
	private CounterSet(@JsonProperty("map") @Nullable Map<E, Integer> map, @JsonProperty("total") int total) {
		this.map = map == null ? new HashMap<>() : map;
		this.total = total;
	}

	/** Returns a new, empty counter set. */
	public static <E> CounterSet<E> empty() {
		return new CounterSet<>();
	}

	/** Returns a new, empty counter set sized for the expected number of elements. */
	public static <E> CounterSet<E> withExpectedSize(int expectedSize) {
		return new CounterSet<>(HashMap.newHashMap(expectedSize));
	}

	/** Returns a new, empty counter set for the constants of an enum. */
	public static <E extends Enum<E>> CounterSet<E> forEnum(Class<E> enumType) {
		return new CounterSet<>(new EnumMap<>(enumType));
	}

	/** Returns a counter set with the given counts and total. */
	public static <E> CounterSet<E> fromMapAndTotal(Map<? extends E, Integer> counts, int total) {
		return new CounterSet<>(new HashMap<>(counts), total);
	}

	/** Collector that counts the elements. */
	public static <E> Collector<E, ?, CounterSet<E>> toCounterSet() {
		return Collector.of(CounterSet::new, CounterSet::inc, (left, right) -> {
			left.incAll(right);
			return left;
		});
	}

	/** Increments the count of the element by one and returns the new count. */
	public int inc(E element) {
		return inc(element, 1);
	}

	/** Increments the count of the element by the given amount and returns the new count. */
	public int inc(E element, int increment) {
		total += increment;
		return map.merge(element, increment, Integer::sum);
	}

	/** Increments the count of each element of the collection by one. */
	public void incAll(Collection<? extends E> elements) {
		for (E element : elements) {
			inc(element);
		}
	}

	/** Increments the count of each element of the collection by the given amount. */
	public void incAll(Collection<? extends E> elements, int increment) {
		for (E element : elements) {
			inc(element, increment);
		}
	}

	/** Adds the counts of the other counter set. */
	public void incAll(CounterSet<? extends E> other) {
		for (Map.Entry<? extends E, Integer> entry : other.map.entrySet()) {
			inc(entry.getKey(), entry.getValue());
		}
	}

	/** Adds the counts of the other counter set. */
	public void add(CounterSet<? extends E> other) {
		incAll(other);
	}

	/**
	 * Returns the counts of this set minus those of the other one (a missing other set counts as empty).
	 * Elements whose counts are equal are left out.
	 */
	public CounterSet<E> getDeltaTo(@Nullable CounterSet<E> other) {
		CounterSet<E> delta = new CounterSet<>();
		map.forEach(delta::inc);
		if (other != null) {
			other.map.forEach((element, count) -> delta.inc(element, -count));
		}
		delta.removeIf((element, count) -> count == 0);
		return delta;
	}

	/** Moves the count of the first element to the second one (adding to its count). */
	public void moveValues(E from, E to) {
		Integer count = map.remove(from);
		if (count != null) {
			map.merge(to, count, Integer::sum);
		}
	}

	/** Removes the elements with their counts. */
	public void removeAll(Collection<? extends E> elements) {
		for (E element : elements) {
			remove(element);
		}
	}

	/** Removes the elements (with their counts) for which the predicate holds, given element and count. */
	public void removeIf(BiPredicate<? super E, Integer> predicate) {
		Iterator<Map.Entry<E, Integer>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<E, Integer> entry = iterator.next();
			if (predicate.test(entry.getKey(), entry.getValue())) {
				total -= entry.getValue();
				iterator.remove();
			}
		}
	}

	/** Iterates the pairs of element and count. */
	@Override
	public Iterator<Pair<E, Integer>> iterator() {
		return map.entrySet().stream().map(entry -> new Pair<>(entry.getKey(), entry.getValue())).iterator();
	}

	/** Returns the elements whose count is larger than the given one. */
	public Set<E> getKeysWithCountAbove(int count) {
		Set<E> result = new HashSet<>();
		map.forEach((element, value) -> {
			if (value > count) {
				result.add(element);
			}
		});
		return result;
	}

	/** Returns a copy of the counts by element. */
	public Map<E, Integer> toMap() {
		return new HashMap<>(map);
	}

	/**
	 * Prints one line "element: count" per element, sorted by descending count; optionally with the share of
	 * the total in percent.
	 */
	public void printValueDistribution(PrintWriter writer, boolean withPercentage) {
		map.entrySet().stream().sorted(Map.Entry.<E, Integer> comparingByValue().reversed()).forEach(entry -> {
			writer.print(entry.getKey() + ": " + entry.getValue());
			if (withPercentage && total != 0) {
				writer.printf(Locale.ROOT, " (%.1f%%)", 100.0 * entry.getValue() / total);
			}
			writer.println();
		});
		writer.flush();
	}

	/** Returns the count of the element (0 if not contained). */
	public int getValue(E element) {
		return map.getOrDefault(element, 0);
	}

	/** Returns whether the element was counted. */
	public boolean contains(E element) {
		return map.containsKey(element);
	}

	/** Removes the element with its count (which is subtracted from the total). */
	public void remove(E element) {
		Integer count = map.remove(element);
		if (count != null) {
			total -= count;
		}
	}

	/** Returns the counted elements (a live view). */
	public Set<E> getKeys() {
		return map.keySet();
	}

	/** Returns the total of all counts. */
	public int getTotal() {
		return total;
	}

	/** Returns the number of counted elements. */
	public int size() {
		return map.size();
	}

	/** Returns whether no element was counted. */
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/** Removes all elements and resets the total. */
	public void clear() {
		map.clear();
		total = 0;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof CounterSet<?> set && total == set.total && map.equals(set.map);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(map, total);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return map.toString();
	}
}
