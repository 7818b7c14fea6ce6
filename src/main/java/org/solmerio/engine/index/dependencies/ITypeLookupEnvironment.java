package org.solmerio.engine.index.dependencies;

import java.util.Optional;
import java.util.Set;

import com.melnevo.index.dependencies.type.Type;

/**
 * DependencySynchronizer obtains one environment per file, by path and language, from
 * TypeLookupEnvironmentFactory.
 */
public interface ITypeLookupEnvironment {
	boolean isKnownType(String typeName);

	boolean hasTypeWithPrefix(String prefix);

	/** Returns a known type that overlaps with the given suffix at a namespace boundary, if there is one. */
	Optional<String> getTypeWithSuffixOverlap(String suffix);

	/** Returns a known type matching the given suffix, if there is one. */
	default Optional<String> getTypeWithMatchingSuffix(String suffix) {
		return getTypeWithSuffixOverlap(suffix);
	}

	Type lookupType(String typeWithoutSuffix);

	/** Records a type that could not be resolved. */
	void registerUnresolvedType(String typeName);

	/** Returns the types recorded as unresolved. */
	Set<String> getUnresolvedTypes();

	/** Forgets the types recorded as unresolved. */
	void clearUnresolvedTypes();
}
