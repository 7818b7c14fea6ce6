package org.solmerio.engine.index.dependencies;

import java.util.Optional;

import com.melnevo.index.dependencies.type.Type;

/**
 * DependencySynchronizer obtains one environment per file, by path and language, from
 * TypeLookupEnvironmentFactory.
 */
public interface ITypeLookupEnvironment {
	boolean isKnownType(String typeName);

	boolean hasTypeWithPrefix(String prefix);

	Optional<String> getTypeWithMatchingSuffix(String suffix);

	Type lookupType(String typeWithoutSuffix);
}
