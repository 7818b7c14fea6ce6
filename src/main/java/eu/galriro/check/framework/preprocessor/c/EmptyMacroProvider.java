/*
 * Supplies a macro source where every name is neither defined nor explicitly undefined, and no
 * name has a definition.
 */
package eu.galriro.check.framework.preprocessor.c;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.Pair;

/** Macro provider which has no macros. */
public class EmptyMacroProvider implements IMacroProvider {

	@Override
	public boolean isDefined(String name) {
		return false;
	}

	@Override
	public boolean isExplicitylUndefined(String name) {
		return false;
	}

	@Override
	public Pair<String, TextRegionLocation> getDefinition(String name) {
		// A null result tells callers that no definition is available for this name.
		return null;
	}

}
