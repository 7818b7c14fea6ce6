package org.solmerio.engine.persistence.index.collections;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntPredicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Serializes counter sets whose elements map to {@link StorageAbbreviation}s: the total count, the number of elements,
 * then each element's abbreviation and count (4 bytes each).
 */
public class CounterSetSerializer<T> implements ISerializer<CounterSet<T>, byte[]> {

	/** Converts elements to abbreviations. */
	private final FunctionWithException<List<T>, List<StorageAbbreviation>, StorageException> toAbbreviations;

	/** Converts abbreviations to elements. */
	private final FunctionWithException<List<StorageAbbreviation>, List<T>, StorageException> fromAbbreviations;

	/** Constructor. */
	public CounterSetSerializer(
			FunctionWithException<List<T>, List<StorageAbbreviation>, StorageException> toAbbreviations,
			FunctionWithException<List<StorageAbbreviation>, List<T>, StorageException> fromAbbreviations) {
		this.toAbbreviations = toAbbreviations;
		this.fromAbbreviations = fromAbbreviations;
	}

	@Override
	public byte[] serialize(CounterSet<T> counterSet) throws StorageException {
		List<T> elements = new ArrayList<>();
		List<Integer> counts = new ArrayList<>();
		for (Pair<T, Integer> entry : counterSet) {
			elements.add(entry.getFirst());
			counts.add(entry.getSecond());
		}
		List<StorageAbbreviation> abbreviations = toAbbreviations.apply(elements);
		ByteBuffer buffer = ByteBuffer.allocate(8 + 8 * elements.size()).putInt(counterSet.getTotal())
				.putInt(elements.size());
		for (int i = 0; i < elements.size(); i++) {
			buffer.putInt(abbreviations.get(i).getId()).putInt(counts.get(i));
		}
		return buffer.array();
	}

	@Override
	public CounterSet<T> deserialize(byte[] serialized) throws StorageException {
		Map<StorageAbbreviation, Integer> counts = readCounts(serialized, id -> true);
		List<StorageAbbreviation> abbreviations = new ArrayList<>(counts.keySet());
		List<T> elements = fromAbbreviations.apply(abbreviations);
		Map<T, Integer> byElement = new HashMap<>();
		for (int i = 0; i < elements.size(); i++) {
			byElement.put(elements.get(i), counts.get(abbreviations.get(i)));
		}
		return CounterSet.fromMapAndTotal(byElement, deserializeCounterSetSize(serialized));
	}

	/** Returns the total count of a serialized counter set (0 for {@code null}). */
	public static int deserializeCounterSetSize(byte @Nullable [] serialized) {
		if (serialized == null) {
			return 0;
		}
		return ByteBuffer.wrap(serialized).getInt();
	}

	/**
	 * Deserializes only the elements whose abbreviation number the predicate accepts, creating them from their
	 * abbreviations; the total count of the result is that of the stored set.
	 */
	public static <T> CounterSet<T> deserializeCounterSetRestrictedTo(byte[] serialized, IntPredicate isSelected,
			Function<StorageAbbreviation, T> factory) {
		Map<T, Integer> counts = new HashMap<>();
		readCounts(serialized, isSelected).forEach((abbreviation, count) -> counts.put(factory.apply(abbreviation), count));
		return CounterSet.fromMapAndTotal(counts, deserializeCounterSetSize(serialized));
	}

	/** Reads the counts of the selected abbreviations. */
	private static Map<StorageAbbreviation, Integer> readCounts(byte[] serialized, IntPredicate isSelected) {
		ByteBuffer buffer = ByteBuffer.wrap(serialized);
		buffer.getInt();
		int size = buffer.getInt();
		Map<StorageAbbreviation, Integer> counts = new HashMap<>();
		for (int i = 0; i < size; i++) {
			int id = buffer.getInt();
			int count = buffer.getInt();
			if (isSelected.test(id)) {
				counts.put(StorageAbbreviation.of(id), count);
			}
		}
		return counts;
	}
}
