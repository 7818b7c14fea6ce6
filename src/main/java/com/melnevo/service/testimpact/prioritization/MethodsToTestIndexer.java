package com.melnevo.service.testimpact.prioritization;

import com.melnevo.index.testimpact.MethodId;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Assigns a dense index to each method to test, so that sets of covered methods can be represented as {@link BitSet}s
 * during prioritization. Methods that are not among the methods to test have no index and are ignored.
 */
public class MethodsToTestIndexer {

	/** The index of each method to test. */
	private final Map<MethodId, Integer> indexByMethod = new HashMap<>();

	/**
	 * Constructor. The methods are indexed in their natural order, so the same set of methods always yields the same
	 * indices. {@code null} entries are ignored.
	 */
	public MethodsToTestIndexer(Collection<MethodId> methodsToTest) {
		TreeSet<MethodId> sortedMethods = new TreeSet<>();
		for (MethodId method : methodsToTest) {
			if (method != null) {
				sortedMethods.add(method);
			}
		}
		for (MethodId method : sortedMethods) {
			indexByMethod.put(method, indexByMethod.size());
		}
	}

	/** Returns the number of methods to test. */
	public int getNumberOfMethodsToTest() {
		return indexByMethod.size();
	}

	/** Returns whether the given method is among the methods to test. */
	public boolean isMethodToTest(MethodId method) {
		return indexByMethod.containsKey(method);
	}

	/** Returns the bits of those of the given methods that are methods to test. */
	public BitSet convertMethodsToBitSet(Collection<MethodId> methods) {
		BitSet bits = new BitSet(indexByMethod.size());
		for (MethodId method : methods) {
			Integer index = indexByMethod.get(method);
			if (index != null) {
				bits.set(index);
			}
		}
		return bits;
	}
}
