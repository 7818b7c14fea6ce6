package com.melnevo.jsbuild.module;

import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Data object for a JavaScript compilation in the Google Closure Compiler. One or several compilations are created per
 * module.
 */
public class JavaScriptCompilation {

	private final String scriptName;

	private final Set<String> entryPoints;

	/** Constructor */
	public JavaScriptCompilation(String scriptName, String entryPoint, String... additionalEntryPoints) {
		this.scriptName = scriptName;
		// Building the set from the extra points and then adding the main point collapses
		// duplicates, so one name listed twice counts once.
		this.entryPoints = CollectionUtils.asHashSet(additionalEntryPoints);
		this.entryPoints.add(entryPoint);
	}

	/** Constructor */
	public JavaScriptCompilation(String scriptName, Set<String> entryPoints) {
		// This check exists only here; the other constructor always has its main entry point.
		CCSMAssert.isFalse(entryPoints.isEmpty(), "Must have at least one entry point.");
		this.scriptName = scriptName;
		// The set passed in is stored as given, so later changes to it by the caller show up in
		// this compilation.
		this.entryPoints = entryPoints;
	}

	public String getScriptName() {
		return scriptName;
	}

	/** Gets the entry points of this compilation. */
	public Set<String> getEntryPoints() {
		return entryPoints;
	}

}
