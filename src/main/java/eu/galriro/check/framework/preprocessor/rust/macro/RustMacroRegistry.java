package eu.galriro.check.framework.preprocessor.rust.macro;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A registry for Rust {@code macro_rules!} definitions.
 *
 * <p>Rust macro names are simple identifiers without FQN. The registry stores definitions in
 * three maps:
 * <ul>
 *   <li>{@link #macros}: keyed by simple name for standard lookup during macro expansion.</li>
 *   <li>{@link #qualifiedMacros}: keyed by {@code crateName::macroName} for cross-crate
 *       lookup when a {@code use crate_name::macro_name} import is encountered.</li>
 *   <li>{@link #pathBasedMacros}: additional macros registered via {@code use} item processing only, so later glob
 *       imports do not overwrite earlier explicit path based imports.</li>
 * </ul>
 */
public class RustMacroRegistry {

    private final Map<String, RustMacroDefinition> macros = new HashMap<>();

    /** Macros keyed by {@code crateName::macroName} for globally qualified lookup. */
    private final Map<String, RustMacroDefinition> qualifiedMacros = new HashMap<>();

    /** Macros registered via path-based {@code use} imports (including glob imports). */
    private final Map<String, RustMacroDefinition> pathBasedMacros = new HashMap<>();

    /**
     * Rust path qualifiers that resolve to local definitions, not external crates.
     */
    public static final Set<String> LOCAL_PATH_QUALIFIERS = Set.of("self", "crate", "super");

    /** Defines a macro, overwriting any existing definition with the same name. */
    public void define(RustMacroDefinition definition) {
        // Both maps are overwritten, so the last definition for a name wins in simple and in
        // qualified lookup.
        macros.put(definition.getName(), definition);
        if (definition.getSourceCrateName() != null) {
            // The qualified key is the crate name, two colons, then the macro name, matching the
            // key built in getDefinitionFromCrate.
            qualifiedMacros.put(definition.getSourceCrateName() + "::" + definition.getName(), definition);
        }
    }

    /**
     * Defines a macro only if no macro with the same name is already registered.
     * Used for glob imports where the first registered macro with a given name wins.
     */
    public void defineIfAbsent(RustMacroDefinition definition) {
        // Unlike define, a name already present keeps its first definition in both maps.
        macros.putIfAbsent(definition.getName(), definition);
        if (definition.getSourceCrateName() != null) {
            qualifiedMacros.putIfAbsent(definition.getSourceCrateName() + "::" + definition.getName(), definition);
        }
    }

    /**
     * Registers a macro via a path-based {@code use} import. Only registers in the path-based
     * map if no path-based entry exists yet. Also calls {@link #defineIfAbsent} so the macro is available for
     * standard lookup (but will not overwrite an existing definition).
     * <p>
     * This ensures that later imports (e.g. glob imports) do not overwrite earlier explicit path
     * imports, since the map can only be written once per macro name.
     */
    public void definePathBased(RustMacroDefinition definition) {
        // The path-based map is written once per name, so a later glob import cannot replace an
        // explicit one; a later define can still replace the simple-name entry.
        pathBasedMacros.putIfAbsent(definition.getName(), definition);
        defineIfAbsent(definition);
    }

    /** Returns the macro definition for the given simple name, or empty if not found. */
    public Optional<RustMacroDefinition> getDefinition(String name) {
        return Optional.ofNullable(macros.get(name));
    }

    /** Returns the macro definition registered via a path-based {@code use} import, or empty if not found. */
    public Optional<RustMacroDefinition> getPathBasedDefinition(String name) {
        return Optional.ofNullable(pathBasedMacros.get(name));
    }

    /** Returns the macro definition for a qualified name like {@code crateName::macroName}, or empty if not found. */
    public Optional<RustMacroDefinition> getDefinitionFromCrate(String name, String crateName) {
        return Optional.ofNullable(qualifiedMacros.get(crateName + "::" + name));
    }

    /** Returns an unmodifiable view of all registered macro definitions. */
    public Collection<RustMacroDefinition> getAllDefinitions() {
        // This is a live read-only view of the map, so later definitions appear in it.
        return Collections.unmodifiableCollection(macros.values());
    }
}
