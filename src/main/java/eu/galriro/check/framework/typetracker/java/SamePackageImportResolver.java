/*
 * Resolves a simple type name to a single candidate, marked inaccurate, in the importing file's
 * package when samePackage is set, and reports it as not found otherwise.
 */
package eu.galriro.check.framework.typetracker.java;

import java.util.Set;

/**
 * Resolves all types from the same package
 */
record SamePackageImportResolver(boolean samePackage) implements TypeUsageResolver {
	@Override
	public TypeUsageResolutionResult resolve(ImportInformation importInformation, String typeName) {
		if (samePackage) {
			return new TypeUsageResolutionResult.Inaccurate(
					Set.of(importInformation.getPackageName() + "." + typeName));
		}
		return new TypeUsageResolutionResult.NotFound();
	}
}
