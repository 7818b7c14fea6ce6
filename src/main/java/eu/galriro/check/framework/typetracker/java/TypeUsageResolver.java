package eu.galriro.check.framework.typetracker.java;

/**
 * One way of resolving the simple or partly qualified name of a type used in a Java file to its fully qualified
 * name(s), e.g. through a specific import or a wildcard import.
 */
@FunctionalInterface
public interface TypeUsageResolver {

	/** Resolves the type name with the imports of the file. */
	TypeUsageResolutionResult resolve(ImportInformation importInformation, String typeName);
}
