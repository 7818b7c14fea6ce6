package com.melnevo.index.testimpact;

import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;

/** Represents a set of unique method ids. */
public class MethodSet implements Serializable, Iterable<MethodId> {

	/** version UID for serialization. */
	private static final long serialVersionUID = 1;

	/** The timestamp of this method set. */
	private final long timestamp;

	/**
	 * The set of uniquely identified methods. Unique methods are identified by a
	 * {@link UniformPath} and a method id.
	 */
	private final Set<MethodId> methods;

	/** Create empty instance. */
	MethodSet(long timestamp) {
		this.timestamp = timestamp;
		this.methods = new HashSet<>();
	}

	/** Creates instance with given methods. */
	MethodSet(long timestamp, Set<MethodId> methodIds) {
		this.timestamp = timestamp;
		// The given set is kept, not copied, so later changes to this instance write through to
		// the caller's set and the reverse.
		this.methods = methodIds;
	}

	/** Copy constructor. */
	private MethodSet(MethodSet sourceMethods) {
		this.timestamp = sourceMethods.timestamp;
		// Copies the set so that changes to the copy leave the source untouched; the timestamp is
		// shared.
		this.methods = new HashSet<>(sourceMethods.methods);
	}

	/** Returns the <code>a \ b</code> */
	static MethodSet getRelativeComplement(MethodSet a, MethodSet b) {
		// Works on a copy of a, so neither input is changed.
		MethodSet complement = new MethodSet(a);
		complement.methods.removeAll(b.methods);
		return complement;
	}

	/**
	 * Merges two method sets into a single new instance. Merging uses the oldest of the two
	 * timestamps.
	 */
	public static MethodSet merge(MethodSet a, MethodSet b) {
		// A null side yields the other instance itself rather than a copy, so the caller may end
		// up holding and changing an input.
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		// The result is built on a's own set, so the addAll below also adds b's methods into a.
		MethodSet result = new MethodSet(Math.min(a.getTimestamp(), b.getTimestamp()), a.methods);
		result.methods.addAll(b.methods);
		return result;
	}

	/** Adds a method. */
	public void add(MethodId method) {
		this.methods.add(method);
	}

	/** Adds all methods. */
	public void addAll(Collection<MethodId> method) {
		this.methods.addAll(method);
	}

	/** Removes all given methods. */
	public boolean removeAll(Collection<MethodId> methods) {
		return this.methods.removeAll(methods);
	}

	@Override
	public @NonNull Iterator<MethodId> iterator() {
		return methods.iterator();
	}

	public Set<MethodId> toSet() {
		return Collections.unmodifiableSet(methods);
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Transforms the current set of methods with the given function. */
	public <E extends Exception> boolean transform(
			FunctionWithException<MethodId, Optional<MethodId>, E> mapping) throws E {
		// Mapped methods are collected first and added only after the loop, because adding to the
		// set while iterating over it would fail.
		List<MethodId> mappedMethods = new ArrayList<>(this.methods.size());
		Iterator<MethodId> updatedUniformPaths = this.methods.iterator();
		boolean hadChanges = false;
		while (updatedUniformPaths.hasNext()) {
			MethodId method = updatedUniformPaths.next();
			Optional<MethodId> mappedMethod = mapping.apply(method);
			mappedMethod.ifPresent(mappedMethods::add);
			// A method that maps to nothing or to a different id is removed; an unchanged one
			// stays in place and is added again without effect.
			if (mappedMethod.isEmpty() || !method.equals(mappedMethod.get())) {
				hadChanges = true;
				updatedUniformPaths.remove();
			}
		}
		// Two methods mapping to the same id collapse into one entry here, so the set can shrink.
		this.methods.addAll(mappedMethods);
		return hadChanges;
	}

	/**
	 * Returns an unmodifiable view of the method keys. The order of these keys is the same as the order returned by
	 * the iterator of this class.
	 */
	public Set<MethodId> getMethodKeys() {
		return CollectionUtils.asUnmodifiable(methods);
	}

	public boolean isEmpty() {
		return methods.isEmpty();
	}

	/** Converts to byte array for serialization. */
	byte[] serialize(StorageStringAbbreviator abbreviator) throws StorageException {

		// Layout is an 8-byte timestamp followed by two 4-byte ints per method, e.g. 3 methods
		// give 8 + 3 * 8 = 32 bytes.
		byte[] bytes = new byte[Long.BYTES + methods.size() * 2 * Integer.BYTES];
		ByteArrayUtils.putLongIntoByteArray(bytes, 0, this.timestamp);
		int offset = Long.BYTES;

		for (MethodId method : methods) {
			ByteArrayUtils.putIntIntoByteArray(bytes, offset,
					abbreviator.abbreviate(method.getUniformPath().toString()));
			offset += Integer.BYTES;
			ByteArrayUtils.putIntIntoByteArray(bytes, offset, method.getId());
			offset += Integer.BYTES;
		}

		return bytes;
	}

	/** Converts back from byte array serialization. */
	static MethodSet deserialize(byte[] bytes, StorageStringAbbreviator abbreviator,
								 Map<Integer, UniformPath> uniformPathsByAbbreviation)
			throws StorageException {
		if (bytes == null) {
			return null;
		}
		long timestamp = ByteArrayUtils.getLongFromByteArray(bytes, 0);
		Set<MethodId> methods = new HashSet<>();

		// Reads 8-byte records up to the end of the array, so the length is expected to be 8 plus
		// a multiple of 8.
		for (int index = Long.BYTES; index < bytes.length; index += 2 * Integer.BYTES) {

			int uniformPathId = ByteArrayUtils.getIntFromByteArray(bytes, index);
			UniformPath uniformPath = uniformPathsByAbbreviation.get(uniformPathId);
			// The caller's map caches parsed paths across calls and is filled here, so each
			// abbreviation is parsed only once.
			if (uniformPath == null) {
				uniformPath = UniformPath.parse(abbreviator.unabbreviate(uniformPathId));
				uniformPathsByAbbreviation.put(uniformPathId, uniformPath);
			}

			int id = ByteArrayUtils.getIntFromByteArray(bytes, index + Integer.BYTES);
			MethodId methodId = MethodIdPool.getOrCreate(uniformPath, id);
			methods.add(methodId);
		}

		return new MethodSet(timestamp, methods);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
