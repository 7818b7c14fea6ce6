package eu.galriro.check.framework.preprocessor.c;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Combines an underlying macro provider with a persistent definition. All changes (#define, #undef) during runtime
 * must be requested by calls to {@link #define(String, String, TextRegionLocation)} and {@link #undefine(String)}.
 */
public class OverlayMacroProvider implements IMacroProvider {

	/** The underlying macro provider used in case of undefined macros */
	private final IMacroProvider innerProvider;

	/** Defined macros. */
	private final Map<String, Pair<String, TextRegionLocation>> macros = new HashMap<>();

	/** List of macros that were explicitly undefined and thus differ from the inner provider. */
	private final Set<String> undefinedMacros = new HashSet<>();

	/**
	 * The inner provider must not be null, since every lookup that misses the overlay falls
	 * through to it.
	 */
	public OverlayMacroProvider(IMacroProvider innerProvider) {
		CCSMAssert.isNotNull(innerProvider);
		this.innerProvider = innerProvider;
	}

	@Override
	public boolean isDefined(String name) {
		// An explicit undefine hides both local and inner definitions, so it has to be checked
		// first.
		if (undefinedMacros.contains(name)) {
			return false;
		}
		if (macros.containsKey(name)) {
			return true;
		}
		return innerProvider.isDefined(name);
	}

	@Override
	public boolean isExplicitylUndefined(String name) {
		return undefinedMacros.contains(name);
	}

	/**
	 * This does not check undefinedMacros; undefine removes the local entry, but an inner
	 * definition is still returned for an undefined name.
	 */
	@Override
	public Pair<String, TextRegionLocation> getDefinition(String name) {
		Pair<String, TextRegionLocation> definition = macros.get(name);
		if (definition != null) {
			return definition;
		}
		return innerProvider.getDefinition(name);
	}

	/** Defines a macro */
	public void define(String name, String definition, TextRegionLocation defintionLocation) {
		// Redefining clears an earlier undefine, so the name becomes visible again.
		macros.put(name, Pair.createPair(definition, defintionLocation));
		undefinedMacros.remove(name);
	}

	/** Undefines a macro */
	public void undefine(String name) {
		// Recorded as undefined even when never defined, so isDefined stays false even if the
		// inner provider defines it.
		undefinedMacros.add(name);
		macros.remove(name);
	}
}
