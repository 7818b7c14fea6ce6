package eu.galriro.check.framework.typetracker.java;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Resolves type names against the classes of the imported Java platform modules.
 */
class ModuleImportResolver implements TypeUsageResolver {

    /**
     * Holds a mapping from module name to the simple names contained for that module.
     * If there are at least two fully qualified classes with the same simple name, then the value is null. So it includes
     * only classes that are unambiguous when referenced by simple name.
     */
    static final UnmodifiableMap<String, UnmodifiableMap<String, @Nullable String>> MODULE_MAPPINGS = calculateModuleMappings();

    private static UnmodifiableMap<String, UnmodifiableMap<String, String>> calculateModuleMappings() {

        Map<String, UnmodifiableMap<String, String>> moduleMappings = new HashMap<>();

        for (var module : JavaPlatformModules.MODULE_TO_IMPORTS.entrySet()) {

            Map<String, @Nullable String> mappings = new HashMap<>();

            for (var someImport : module.getValue()) {

                // inner classes are not accessed directly
                if (someImport.contains("$")) continue;

                var packageAndSimpleClassName = StringUtils.splitAtLast(someImport, '.');
                // A null value marks an ambiguous simple name, and it stays null when the name is
                // seen again.
                if (mappings.containsKey(packageAndSimpleClassName.getSecond())) {
                    mappings.put(packageAndSimpleClassName.getSecond(), null);
                } else {
                    mappings.put(packageAndSimpleClassName.getSecond(), someImport);
                }
            }

            moduleMappings.put(module.getKey(), CollectionUtils.asUnmodifiable(mappings));
        }

        return CollectionUtils.asUnmodifiable(moduleMappings);
    }

    @Override
    public TypeUsageResolutionResult resolve(ImportInformation importInformation,
                                             String typeName) {
        // we check if there is a simple name, e.g., InputStream that matches one of the imports of the modules
        // otherwise the type is reported as not found

        // we only care about the first part, e.g, InputStream <- InputStream.FieldsInputStream
        String firstTypeNamePart = typeName;
        String restTypeNamePart = "";
        int index = typeName.indexOf(".");

        // For "Map.Entry" the first part is "Map" and the rest is ".Entry", which is appended to
        // the resolved class.
        if (index != -1) {
            firstTypeNamePart = typeName.substring(0, index);
            restTypeNamePart = typeName.substring(index);
        }

        // Module imports are scanned in set iteration order, so if two modules both resolve a
        // name, which one wins is not fixed.
        for (var importedModule : importInformation.getModuleImports()) {
            var moduleMapping = MODULE_MAPPINGS.get(importedModule);
            // modules other than the known platform modules have no mapping
            if (moduleMapping == null) {
                continue;
            }

            // A null value means the name is either unknown or ambiguous in this module, and
            // either way the search goes on.
            String possibleClass = moduleMapping.get(firstTypeNamePart);
            if (possibleClass != null) {
                return new TypeUsageResolutionResult.Accurate(possibleClass + restTypeNamePart);
            }
        }

        return new TypeUsageResolutionResult.NotFound();
    }

}
