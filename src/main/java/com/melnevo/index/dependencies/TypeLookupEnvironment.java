package com.melnevo.index.dependencies;

import org.solmerio.engine.index.dependencies.TypeInfo;

import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;

import com.melnevo.index.dependencies.type.Type;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.CaseInsensitiveMap;

/**
 * Environment containing context-specific information about known types and unresolved types while analyzing a
 * container.
 */
public class TypeLookupEnvironment implements ITypeLookupEnvironment {

	/**
	 * Maps the full qualified name of all known types to the corresponding the {@link Type} instance.
	 */
	private final Map<String, Type> knownTypes;

	/**
	 * Caches whether a certain type is in the form prefix.* based on linear search of the {@link #knownTypes}.
	 */
	private final Map<String, Boolean> prefixCache;

	/**
	 * Caches the known type overlapping a certain suffix, based on linear search of the {@link #knownTypes}.
	 */
	private final Map<String, Optional<String>> suffixCache;

	/**
	 * Set of all unresolved types.
	 */
	private final Set<String> unresolvedTypes = new HashSet<>();

	/**
	 * Constructor.
	 * 
	 * @param typeInfos
	 *            The {@link TypeInfo} instances of all types to be considered known.
	 * @param caseInsensitive
	 *            If true, type lookups are case-insensitive.
	 */
	public TypeLookupEnvironment(Collection<TypeInfo> typeInfos, boolean caseInsensitive) {
		// All three maps use the same case rule so cache keys match lookups in knownTypes.
		if (caseInsensitive) {
			knownTypes = new CaseInsensitiveMap<>();
			prefixCache = new CaseInsensitiveMap<>();
			suffixCache = new CaseInsensitiveMap<>();
		} else {
			knownTypes = new HashMap<>();
			prefixCache = new HashMap<>();
			suffixCache = new HashMap<>();
		}

		for (TypeInfo typeInfo : typeInfos) {
			List<Type> types = typeInfo.getTypes();
			for (Type type : types) {
				// Types of the same name from several files are merged into one entry instead of
				// overwriting each other.
				knownTypes.merge(type.getName(), type, (type1, type2) -> type1.merge(type2, caseInsensitive));
			}
		}
	}

	/**
	 * Returns whether a type is known.
	 */
	@Override
	public boolean isKnownType(String fullQualifiedName) {
		return knownTypes.containsKey(fullQualifiedName);
	}

	/**
	 * Returns for a given prefix whether a known type exists that begins with the same prefix.
	 */
	@Override
	public boolean hasTypeWithPrefix(String prefix) {
		// Returns the cached answer when present; otherwise scans all known types once and caches
		// true or false for this prefix.
		return cachedTypeLookupFunction(prefixCache, prefix, type -> type.startsWith(prefix), result -> true, false);
	}

	/**
	 * Returns a known type that overlaps with the given suffix at a namespace boundary, or an empty optional if there
	 * is none.
	 */
	@Override
	public Optional<String> getTypeWithSuffixOverlap(String suffix) {
		// Only the first matching known type found in iteration order is returned and cached, so
		// with several matches the choice depends on map order.
		return cachedTypeLookupFunction(suffixCache, suffix, type -> overlapsAtSegmentBoundary(type, suffix),
				Optional::of, Optional.empty());
	}

	/**
	 * Returns whether one of the two names ends with the other at a namespace boundary (like "." or ":").
	 */
	static boolean overlapsAtSegmentBoundary(String type, String suffix) {
		return endsWithSegments(type, suffix) || endsWithSegments(suffix, type);
	}

	private static boolean endsWithSegments(String name, String segments) {
		// An empty name never matches, although every string ends with it.
		if (segments.isEmpty() || !name.endsWith(segments)) {
			return false;
		}
		int segmentsStart = name.length() - segments.length();
		// "a.b.C" ends with segments "b.C" because the preceding char is '.'; "a.bC" does not end
		// with segments "C".
		return segmentsStart == 0
				|| name.charAt(segmentsStart - 1) == '.'
				|| name.charAt(segmentsStart - 1) == ':';
	}

	/**
	 * The cache is never invalidated; this is valid only because knownTypes is fixed after
	 * construction.
	 */
	private <K> K cachedTypeLookupFunction(
			Map<String, K> cache, String lookupKey,
			Predicate<String> knownTypePredicate,
			Function<String, K> ifContainedResult,
			K ifNotContainedResult
	) {
		if (cache.containsKey(lookupKey)) {
			return cache.get(lookupKey);
		}
		for (String knownType : knownTypes.keySet()) {
			if (knownTypePredicate.test(knownType)) {
				K result = ifContainedResult.apply(knownType);
				cache.put(lookupKey, result);
				return result;
			}
		}
		cache.put(lookupKey, ifNotContainedResult);
		return ifNotContainedResult;
	}

	/**
	 * Returns the {@link Type} instance of the given type if it is known, otherwise {@code null}.
	 */
	@Override
	public Type lookupType(String fullQualifiedName) {
		return knownTypes.get(fullQualifiedName);
	}

	@Override
	public void registerUnresolvedType(String fullQualifiedName) {
		unresolvedTypes.add(fullQualifiedName);
	}

	@Override
	public Set<String> getUnresolvedTypes() {
		// Returns the internal set, so clearUnresolvedTypes also empties any reference a caller
		// holds.
		return unresolvedTypes;
	}

	@Override
	public void clearUnresolvedTypes() {
		unresolvedTypes.clear();
	}
}
