/*
 * Resolves a dotted type name as already fully qualified, checking it against a set built once
 * from every import of the Java platform modules. A known name gives an Accurate result, any other
 * dotted name an Inaccurate result holding only that name, and a name without a dot NotFound.
 */
package eu.galriro.check.framework.typetracker.java;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * {@link TypeUsageResolver} for types that are already fully qualified. As reference the types known from the Java
 * platform modules are used.
 */
/* package */ class FullyQualifiedUsageResolver implements TypeUsageResolver {

	private static final UnmodifiableSet<String> KNOWN_FULLY_QUALIFIED = calculateKnownFullyQualified();

	private static UnmodifiableSet<String> calculateKnownFullyQualified() {
		Set<String> knownFullyQualified = new HashSet<>();

		for (Map.Entry<String, UnmodifiableSet<String>> module : JavaPlatformModules.MODULE_TO_IMPORTS.entrySet()) {
			for (String someImport : module.getValue()) {
				// Nested types are listed with '$' but written in source with '.', so
				// "java.util.Map$Entry" is stored as "java.util.Map.Entry" to match source names
				// directly.
				knownFullyQualified.add(someImport.replace('$', '.'));
			}
		}

		return CollectionUtils.asUnmodifiable(knownFullyQualified);
	}

	@Override
	public TypeUsageResolutionResult resolve(ImportInformation importInformation, String typeName) {
		if (typeName.contains(".")) {
			if (KNOWN_FULLY_QUALIFIED.contains(typeName)) {
				return new TypeUsageResolutionResult.Accurate(typeName);
			} else {
				return new TypeUsageResolutionResult.Inaccurate(Set.of(typeName));
			}
		}
		return new TypeUsageResolutionResult.NotFound();
	}

}
