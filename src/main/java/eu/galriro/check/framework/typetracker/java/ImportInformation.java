/*
 * Collects the package name and import declarations of one Java file into four unmodifiable maps,
 * so that type resolution can look them up by name. The public constructor walks the META entities
 * below a root and sorts each one into static, module, wildcard or single-type imports, keeping
 * the declaring entity for each. The test constructor builds the same map shapes from plain names,
 * with null entities. The getters expose only name views, and the wildcard view always adds
 * java.lang.
 */
package eu.galriro.check.framework.typetracker.java;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * A small container class to store import information in single types that are imported, wildcard imports,
 * static imports and additional information like the package name.
 */
public final class ImportInformation {

    /**
     * Java package name.
     */
    private final @Nullable String packageName;

    /**
     * Single type imports, mapping the simple name to the qualified name
     * contained in the import. For example "import x.y.z.A;" establishes the
     * mapping "A" -> "x.y.z.A".
     */
    UnmodifiableMap<String, Pair<String, @Nullable ShallowEntity>> typeImports;

    /**
     * Wildcard (on-demand) type imports. This is a list of packages for
     * which arbitrary types may be implicitly imported.
     */
    UnmodifiableMap<String, @Nullable ShallowEntity> wildcardImports;

    /**
     * Module imports.
     */
    UnmodifiableMap<String, @Nullable ShallowEntity> moduleImports;

    /**
     * Static imports, keyed by the imported name.
     */
    private final UnmodifiableMap<String, @Nullable ShallowEntity> staticImports;

    /** Constructor */
    @VisibleForTesting
    ImportInformation(@Nullable String packageName,
                      Map<String, String> typeImports,
                      Set<String> wildcardImports,
                      Set<String> moduleImports,
                      Set<String> staticImports) {
        this.packageName = packageName;

        // Without a parse tree, each qualified name is paired with a null entity, so the map has
        // the same shape as the one built from parsed entities.
        HashMap<String, Pair<String, @Nullable ShallowEntity>> specificImportsMap = new HashMap<>();
        for (var wildcardImport : typeImports.entrySet()) {
            specificImportsMap.put(wildcardImport.getKey(), new Pair<>(wildcardImport.getValue(), null));
        }
        this.typeImports = CollectionUtils.asUnmodifiable(specificImportsMap);

        // Each package name becomes a key with a null entity, so the key set of the stored map
        // equals the given set.
        HashMap<String, @Nullable ShallowEntity> wildcardImportsMap = new HashMap<>();
        for (var wildcardImport : wildcardImports) {
            wildcardImportsMap.put(wildcardImport, null);
        }
        this.wildcardImports = CollectionUtils.asUnmodifiable(wildcardImportsMap);

        HashMap<String, @Nullable ShallowEntity> modulesMap = new HashMap<>();
        for (var module : moduleImports) {
            modulesMap.put(module, null);
        }
        this.moduleImports = CollectionUtils.asUnmodifiable(modulesMap);

        HashMap<String, @Nullable ShallowEntity> staticImportsMap = new HashMap<>();
        for (var staticImport : staticImports) {
            staticImportsMap.put(staticImport, null);
        }
        this.staticImports = CollectionUtils.asUnmodifiable(staticImportsMap);
    }

    /** Constructor. */
    public ImportInformation(ShallowEntity root) {
        Map<String, Pair<String, @Nullable ShallowEntity>> typeImports = new HashMap<>();
        Map<String, @Nullable ShallowEntity> wildcardImports = new HashMap<>();
        Map<String, @Nullable ShallowEntity> moduleImports = new HashMap<>();
        Map<String, @Nullable ShallowEntity> staticImports = new HashMap<>();
        
		/* Determine package name, scanning from the root of the file. */
        String packageName = LanguageFeatureParser.JAVA.getPackageName(root.getChildren()).orElse(null);

        /* Find all import entries inside the file */
        List<ShallowEntity> importEntities = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
                List.of(root),
                EnumSet.of(EShallowEntityType.META),
                Set.of("import", "static import", "module import")
        );
        for (var entity : importEntities) {
        	
        	// The STATIC token is checked first, so a static import is filed as static whatever
        	// its subtype says. It is keyed by the entity's full name as given.
        	if (TokenStreamUtils.firstTokenMatching(entity.ownStartTokens(), ETokenType.STATIC) != -1) {
                staticImports.put(entity.getName(), entity);
            }
            else if ("module import".equals(entity.getSubtype())) {
                // A module import is keyed by its module name. It never reaches the dot-splitting
                // below, so a module name is not mistaken for a package plus a type.
                moduleImports.put(entity.getName(), entity);
            }   
        	else {
                String importIdentifier = entity.getName();
            	// The name is split at the last dot. "x.y.z.*" gives ("x.y.z", "*") and is stored
            	// as wildcard package "x.y.z", while "x.y.z.A" gives ("x.y.z", "A") and maps "A"
            	// to "x.y.z.A".
            	Pair<String, String> pPackageImported = StringUtils.splitAtLast(importIdentifier, '.');

                if (pPackageImported.getSecond().equals("*")) {
                    wildcardImports.put(pPackageImported.getFirst(), entity);
                } else {
                    // Entries are keyed by simple name, so a later import with the same simple
                    // name replaces the earlier one here.
                    typeImports.put(pPackageImported.getSecond(), new Pair<>(importIdentifier, entity));
                }
            }   
        }

        this.packageName = packageName;
        this.typeImports = CollectionUtils.asUnmodifiable(typeImports);
        this.wildcardImports = CollectionUtils.asUnmodifiable(wildcardImports);
        this.moduleImports = CollectionUtils.asUnmodifiable(moduleImports);
        this.staticImports = CollectionUtils.asUnmodifiable(staticImports);
    }

    public @Nullable String getPackageName() {
        return packageName;
    }

    public UnmodifiableMap<String, String> getTypeImports() {
        // The entities are dropped, leaving simple name to qualified name, for example "A" ->
        // "x.y.z.A".
        return CollectionUtils.asUnmodifiable(CollectionUtils.transformMapValues(typeImports, ImmutablePair::getFirst));
    }

    public UnmodifiableSet<String> getWildcardImports() {
        // Java automatically imports all types inside package java.lang.
        Set<String> wildcardImports = new HashSet<>(this.wildcardImports.keySet());
        // java.lang is added to a fresh copy on every call. The stored map holds it only if the
        // file imports it explicitly, but callers of this getter always see it.
        wildcardImports.add("java.lang");
        return CollectionUtils.asUnmodifiable(wildcardImports);
    }

    public UnmodifiableSet<String> getModuleImports() {
        return moduleImports.keySet();
    }

    public UnmodifiableSet<String> getStaticImports() {
        return staticImports.keySet();
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares the stored maps including the entity paired with each name, not only
        // the names the getters return.
        return o instanceof ImportInformation that && (Objects.equals(packageName, that.packageName)
                && Objects.equals(typeImports, that.typeImports)
                && Objects.equals(wildcardImports, that.wildcardImports)
                && Objects.equals(moduleImports, that.moduleImports)
                && Objects.equals(staticImports, that.staticImports));
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, typeImports, wildcardImports, moduleImports, staticImports);
    }

    @Override
    public String toString() {
        return "ImportInformation[packageName=" + packageName + ", typeImports=" + typeImports + ", wildcardImports="
                + wildcardImports + ", moduleImports=" + moduleImports + ", staticImports=" + staticImports + "]";
    }

}
