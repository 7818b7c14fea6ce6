package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A set of (non-negative) line numbers, stored compactly as a bit set. Its JSON form is the sorted array
 * of the line numbers.
 */
public class CompactLines implements Serializable, Iterable<Integer> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The contained lines. */
	private final BitSet lines = new BitSet();

	/** Constructor. */
	public CompactLines() {
		// empty
	}

	/** Creates a set of the given lines. */
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public CompactLines(Collection<Integer> lines) {
		addAll(lines);
	}

	/** Copy constructor. */
	public CompactLines(CompactLines other) {
		lines.or(other.lines);
	}

	/** Adds a line. */
	public void add(int line) {
		lines.set(line);
	}

	/** Adds the lines from start to end (both inclusive). */
	public void addRange(int start, int end) {
		if (start <= end) {
			lines.set(start, end + 1);
		}
	}

	/** Adds the lines. */
	public void addAll(Collection<Integer> lines) {
		for (int line : lines) {
			add(line);
		}
	}

	/** Adds the lines of the other set. */
	public void addAll(CompactLines other) {
		lines.or(other.lines);
	}

	/** Removes a line. */
	public void remove(int line) {
		lines.clear(line);
	}

	/** Removes the lines of the other set. */
	public void removeAll(CompactLines other) {
		lines.andNot(other.lines);
	}

	/** Keeps only the lines also contained in the other set. */
	public void retainAll(CompactLines other) {
		lines.and(other.lines);
	}

	/** Returns a new set of the lines contained both here and in the other set. */
	public CompactLines intersection(CompactLines other) {
		CompactLines result = new CompactLines(this);
		result.retainAll(other);
		return result;
	}

	/** Returns whether the line is contained. */
	public boolean contains(int line) {
		return line >= 0 && lines.get(line);
	}

	/** Returns whether any line of the other set is contained. */
	public boolean containsAny(CompactLines other) {
		return lines.intersects(other.lines);
	}

	/** Returns whether any line from start to end (both inclusive) is contained. */
	public boolean containsAny(int start, int end) {
		if (start > end || end < 0) {
			return false;
		}
		int next = lines.nextSetBit(Math.max(0, start));
		return next >= 0 && next <= end;
	}

	/** Returns the number of lines. */
	public int size() {
		return lines.cardinality();
	}

	/** Returns whether no line is contained. */
	public boolean isEmpty() {
		return lines.isEmpty();
	}

	/** Returns the sorted line numbers. */
	@JsonValue
	public List<Integer> asSortedList() {
		return lines.stream().boxed().toList();
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<Integer> iterator() {
		return lines.stream().iterator();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof CompactLines compactLines && lines.equals(compactLines.lines);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return lines.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return asSortedList().toString();
	}
}
