package org.solmerio.lib.commons.collections;

import java.util.function.Function;
import java.util.stream.Collector;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Collectors into {@link ListMap}s. */
public final class ListMapCollector {

	private ListMapCollector() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Groups the elements by the key that the function computes. */
	public static <T, K> Collector<T, ?, ListMap<K, T>> groupingBy(Function<? super T, ? extends K> keyMapper) {
		return collect(keyMapper, Function.identity());
	}

	/** Collects the values that the value function computes under the key that the key function computes. */
	public static <T, K, V> Collector<T, ?, ListMap<K, V>> collect(Function<? super T, ? extends K> keyMapper,
			Function<? super T, ? extends V> valueMapper) {
		return Collector.of(ListMap::new, (map, element) -> map.add(keyMapper.apply(element),
				valueMapper.apply(element)), (left, right) -> {
					left.addAll(right);
					return left;
				});
	}
}
