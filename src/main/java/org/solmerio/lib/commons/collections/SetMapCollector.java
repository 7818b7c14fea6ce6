package org.solmerio.lib.commons.collections;

import java.util.function.Function;
import java.util.stream.Collector;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Collectors into {@link SetMap}s. */
public final class SetMapCollector {

	private SetMapCollector() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Groups the elements by the key that the function computes. */
	public static <T, K> Collector<T, ?, SetMap<K, T>> groupingBy(Function<? super T, ? extends K> keyMapper) {
		return collect(keyMapper, Function.identity());
	}

	/** Collects the values that the value function computes under the key that the key function computes. */
	public static <T, K, V> Collector<T, ?, SetMap<K, V>> collect(Function<? super T, ? extends K> keyMapper,
			Function<? super T, ? extends V> valueMapper) {
		return Collector.of(SetMap::new, (map, element) -> map.add(keyMapper.apply(element),
				valueMapper.apply(element)), (left, right) -> {
					left.addAll(right);
					return left;
				});
	}
}
