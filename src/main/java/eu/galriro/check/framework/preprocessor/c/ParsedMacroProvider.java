package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Similar to {@link OverlayMacroProvider} but caches the parsed {@link MacroDefinition}s and works with that directly.
 * Note that this is mutable with respect to definitions. */
public class ParsedMacroProvider {
	/**
	 * The underlying macro provider used in case of undefined macros.
	 */
	private final IMacroProvider innerProvider;

	/** Defined macros. */
	private final Map<String, MacroDefinition> macros = new HashMap<>();

	/** List of macros that were explicitly undefined and thus differ from the inner provider. */
	private final Set<String> undefinedMacros = new HashSet<>();

	public ParsedMacroProvider(IMacroProvider innerProvider) {
		CCSMAssert.isNotNull(innerProvider);
		this.innerProvider = innerProvider;
	}

	/**
	 * With the empty inner provider, only macros defined here are known.
	 */
	public ParsedMacroProvider() {
		this.innerProvider = new EmptyMacroProvider();
	}

	/**
	 * A later definition in the list with the same name replaces an earlier one; no undefines are
	 * recorded.
	 */
	public ParsedMacroProvider(List<MacroDefinition> initialMacros) {
		this.innerProvider = new EmptyMacroProvider();
		for (MacroDefinition definition : initialMacros) {
			macros.put(definition.macroName, definition);
		}
	}

	/** Checks if a macro is defined. */
	public boolean isDefined(String name) {
		if (undefinedMacros.contains(name)) {
			return false;
		}
		// Only the local undefine set is checked here, while isExplicitlyUndefined also asks the
		// inner provider.
		return macros.containsKey(name) || innerProvider.isDefined(name);
	}

	/** Checks if a macro was explicitly undefined, here or in the inner provider. */
	public boolean isExplicitlyUndefined(String name) {
		return undefinedMacros.contains(name) || innerProvider.isExplicitylUndefined(name);
	}

	/**
	 * Inner definitions are parsed lazily and cached locally, so later lookups skip parsing;
	 * returns null if the name was undefined here or neither side knows it.
	 */
	public MacroDefinition getDefinition(String name) {
		MacroDefinition definition = macros.get(name);
		if (definition != null) {
			return definition;
		}

		if (undefinedMacros.contains(name)) {
			return null;
		}

		Pair<String, TextRegionLocation> macro = innerProvider.getDefinition(name);

		if (macro != null) {
			String macroText = macro.getFirst();
			TextRegionLocation definitionLocation = macro.getSecond();
			// NOTE: for inner macros we assume C++ parsing mode for parsing.
			definition = MacroDefinition.parseMacroDefinition(macroText, definitionLocation, ELanguage.CPP);
			// Caching puts the definition into macros, so it appears in getAllDefines afterwards
			// and is no longer consulted in the inner provider.
			macros.put(definition.macroName, definition);
			return definition;
		}
		return null;
	}

	/**
	 * Defines a macro. Note that macros with the same name as an existing immutable macro will be ignored.
	 */
	public void define(String definitionText, TextRegionLocation location, ELanguage language, boolean isImmutable) {
		// The text is parsed before the immutable check because the name is only known after
		// parsing.
		MacroDefinition definition = MacroDefinition.parseMacroDefinition(definitionText, location, language,
				isImmutable);
		if (existsImmutableMacro(definition.macroName)) {
			return;
		}
		define(definition);
	}

	/** Defines a mutable macro. See {@link #define(String, TextRegionLocation, ELanguage, boolean)}. */
	public void define(String definitionText, TextRegionLocation location, ELanguage language) {
		define(definitionText, location, language, false);
	}

	/**
	 * Defines a macro, replacing any existing definition with the same name.
	 */
	public void define(MacroDefinition definition) {
		// Bypasses the immutable check, so this overload can replace even an immutable macro.
		macros.put(definition.macroName, definition);
		undefinedMacros.remove(definition.macroName);
	}

	/** Undefines a macro */
	public void undefine(String name) {
		// Immutable macros cannot be undefined; the call is silently ignored.
		if (existsImmutableMacro(name)) {
			return;
		}
		undefinedMacros.add(name);
		macros.remove(name);
	}

	private boolean existsImmutableMacro(String macroName) {
		// Only local definitions can be immutable; macros parsed from the inner provider are
		// mutable unless parsing marks them.
		return macros.containsKey(macroName) && macros.get(macroName).isImmutable;
	}

	/** Returns all currently defined macros. */
	public List<MacroDefinition> getAllDefines() {
		// A copy, so callers can change the list without affecting this provider.
		return new ArrayList<>(macros.values());
	}

}
