package eu.galriro.check.framework.typetracker.java;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableIterator;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/** {@link TypeUsageResolver} that resolves possible imports from Java Modules. */
@SuppressWarnings("AvoidObjectArrays")
class ModuleImportResolver implements TypeUsageResolver {

	/**
	 * For each entry of MODULE_TO_IMPORTS we map the simple class name to the fully
	 * qualified class name. Imports that contain "$" (nested classes) are skipped,
	 * and simple class names that map to more than one fully qualified name within
	 * a module are mapped to null.
	 */
	static final UnmodifiableMap<String, UnmodifiableMap<String, @Nullable String>> MODULE_MAPPINGS = calculateModuleMappings();

	private static UnmodifiableMap<String, UnmodifiableMap<String, String>> calculateModuleMappings() {

		Map<String, UnmodifiableMap<String, String>> moduleMappings = new HashMap<>();
		UnmodifiableIterator moduleIterator = JavaPlatformModules.MODULE_TO_IMPORTS.entrySet().iterator();

		while (moduleIterator.hasNext()) {
			Map.Entry<String, UnmodifiableSet<String>> module = (Map.Entry) moduleIterator.next();
			Map<String, @Nullable String> mappings = new HashMap<>();

			UnmodifiableIterator importIterator = module.getValue().iterator();

			while (importIterator.hasNext()) {
				String someImport = (String) importIterator.next();
				// Entries containing "$" are nested classes and are left out of the simple-name
				// map.
				if (someImport.contains("$")) {
					continue;
				}

				Pair<String, String> packageAndSimpleClassName = StringUtils.splitAtLast(someImport, '.');

				// A simple name seen twice in one module becomes ambiguous; null marks it so later
				// lookups fall through rather than pick one class.
				if (mappings.containsKey(packageAndSimpleClassName.getSecond())) {
					// if we already mapped in a class withe same simple class name, we shall not
					// consider that entry furthermore.
					mappings.put(packageAndSimpleClassName.getSecond(), null);
					continue;
				}

				mappings.put(packageAndSimpleClassName.getSecond(), someImport);
			}

			// Each module has its own mapping, so a name that is ambiguous in one module can still
			// resolve through another imported module.
			moduleMappings.put(module.getKey(), CollectionUtils.asUnmodifiable(mappings));
		}

		return CollectionUtils.asUnmodifiable(moduleMappings);
	}

	@Override
	public TypeUsageResolutionResult resolve(ImportInformation importInformation, String typeName) {

		// Java allows the use of the "." in the typeName if we want to resolve a nested
		// class, so only the part before the first "." is looked up in the module mappings.
		String firstTypeNamePart = typeName;
		String restTypeNamePart = "";
		int index = typeName.indexOf(".");
		if (index != -1) {
			firstTypeNamePart = typeName.substring(0, index);
			// The rest keeps its leading dot, so "Map.Entry" resolves to "java.util.Map" plus
			// ".Entry".
			restTypeNamePart = typeName.substring(index);
		}

		for (String importedModule : importInformation.getModuleImports()) {

			UnmodifiableMap<String, @Nullable String> moduleMapping = MODULE_MAPPINGS.get(importedModule);

			if (moduleMapping == null) {
				// We could have a import that is not in our map e.g. "java.base.sun".
				continue;
			}

			// A null here covers both an unknown name and an ambiguous one, and the search
			// continues with the next imported module.
			String possibleClass = moduleMapping.get(firstTypeNamePart);

			if (possibleClass != null) {
				// The first imported module in iteration order that has an unambiguous mapping
				// decides the result.
				return new TypeUsageResolutionResult.Accurate(possibleClass + restTypeNamePart);
			}

		}
		return new TypeUsageResolutionResult.NotFound();
	}
}
