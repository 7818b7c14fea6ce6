package eu.galriro.check.framework.preprocessor.c;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.Pair;

/** Interface used to provide preprocessor defines. */
public interface IMacroProvider {

	/**
	 * Checks if a macro is defined.
	 * 
	 * @param name
	 *            The name of the macro, e.g., TEST.
	 * @return <code>true</code> if a macro is defined with the given name. This method must return <code>false</code>
	 *         if a macro is undefined.
	 */
	boolean isDefined(String name);

	/**
	 * Checks if a macro is explicitly undefined.
	 * 
	 * @param name
	 *            The name of the macro, e.g., TEST.
	 * @return <code>true</code> if a macro is undefined with the given name. This method must return <code>false</code>
	 *         if a macro is defined.
	 */
	boolean isExplicitylUndefined(String name);

	/**
	 * Provides a macro definition.
	 * 
	 * @param name
	 *            The name of the macro, e.g., TEST.
	 * @return If <code>null</code> no macro definition is available. If not <code>null</code> this return value should
	 *         include the value, e.g., 1 in #define TEST 1. The provided error location is used to highlight itself
	 *         when raising an data dependent conditional compilation warning triggered by a undefined, defined or equal
	 *         macro.
	 */
	Pair<String, TextRegionLocation> getDefinition(String name);

}
