package eu.galriro.check.framework.typetracker.java;

/**
 * Resolves types imported by a specific (non-wildcard) import. For a nested type used through its outer type
 * (e.g. {@code Map.Entry} with {@code import java.util.Map}) the outer type's import is used.
 */
class SpecificImportResolver implements TypeUsageResolver {

	@Override
	public TypeUsageResolutionResult resolve(ImportInformation importInformation, String typeName) {
		int dot = typeName.indexOf('.');
		String outer = dot < 0 ? typeName : typeName.substring(0, dot);
		String imported = importInformation.getTypeImports().get(outer);
		if (imported == null) {
			return new TypeUsageResolutionResult.NotFound();
		}
		return new TypeUsageResolutionResult.Accurate(imported + (dot < 0 ? "" : typeName.substring(dot)));
	}
}
