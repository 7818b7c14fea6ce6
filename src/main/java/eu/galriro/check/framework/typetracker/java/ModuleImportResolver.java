package eu.galriro.check.framework.typetracker.java;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * {@link TypeUsageResolver} for types where the first part of the name comes from an import that actually happens
 * because of a module.
 */
/* package */ class ModuleImportResolver implements TypeUsageResolver {

	/* mapping from module to imports and their last part mapped to the whole */
	private static final UnmodifiableMap<String, UnmodifiableMap<String, String>> MODULE_MAPPINGS = calculateModuleMappings();

	private static UnmodifiableMap<String, UnmodifiableMap<String, String>> calculateModuleMappings() {
		Map<String, UnmodifiableMap<String, String>> moduleMappings = new HashMap<>();

		for (Map.Entry<String, UnmodifiableSet<String>> module : JavaPlatformModules.MODULE_TO_IMPORTS.entrySet()) {
			Map<String, @Nullable String> mappings = new HashMap<>();
			for (String someImport : module.getValue()) {
				// Nested types are left out here; they are reached through their outer type's name
				// plus the rest of the name.
				if (someImport.contains("$")) {
					continue;
				} else {
					Pair<String, String> packageAndSimpleClassName = StringUtils.splitAtLast(someImport, '.');

					if (mappings.containsKey(packageAndSimpleClassName.getSecond())) {
						/*
						 * If we have more than one import with the same simple class name, then we don't know which
						 * import is being referred to and thus ignore it.
						 */
						mappings.put(packageAndSimpleClassName.getSecond(), null);
					} else {
						mappings.put(packageAndSimpleClassName.getSecond(), someImport);
					}
				}
			}
			// Ambiguous simple names were marked with null and are dropped, so lookups on them
			// find nothing.
			mappings.entrySet().removeIf(e -> e.getValue() == null);
			moduleMappings.put(module.getKey(), CollectionUtils.asUnmodifiable(mappings));
		}

		return CollectionUtils.asUnmodifiable(moduleMappings);
	}

	@Override
	public TypeUsageResolutionResult resolve(ImportInformation importInformation, String typeName) {
		String firstTypeNamePart = typeName;
		String restTypeNamePart = "";

		// Only the first name part is resolved through the module. For example, "Map.Entry" looks
		// up "Map" and appends ".Entry".
		int index = typeName.indexOf(".");
		if (index != -1) {
			firstTypeNamePart = typeName.substring(0, index);
			restTypeNamePart = typeName.substring(index);
		}

		// The first module import that knows the name wins, so the order of module imports decides
		// ties.
		for (String importedModule : importInformation.getModuleImports()) {
			UnmodifiableMap<String, String> moduleMapping = MODULE_MAPPINGS.get(importedModule);
			// modules that are not part of the Java platform are unknown
			if (moduleMapping == null) {
				continue;
			}
			String possibleClass = moduleMapping.get(firstTypeNamePart);
			if (possibleClass != null) {
				return new TypeUsageResolutionResult.Accurate(possibleClass + restTypeNamePart);
			}
		}

		return new TypeUsageResolutionResult.NotFound();
	}

}
