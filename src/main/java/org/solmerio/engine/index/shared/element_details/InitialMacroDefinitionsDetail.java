package org.solmerio.engine.index.shared.element_details;

import eu.galriro.check.framework.preprocessor.c.MacroDefinition;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Stores the macro definitions present initially, i.e. before preprocessing is applied.
 */
public class InitialMacroDefinitionsDetail extends TokenElementDetailBase {
	/** unique id needed for serialization. */
	private static final long serialVersionUID = 1L;

	/** List of all definitions in the element, including definitions in includes. */
	public final List<MacroDefinition> definitions;

	/**
	 * Creates a new instance of {@link InitialMacroDefinitionsDetail} using the provided list of macro definitions (i.e.
	 * definitions in include files included by this element). Definitions may conflict.
	 */
	public InitialMacroDefinitionsDetail(List<MacroDefinition> macroDefinitions) {
		// The given list is stored without copying, so later changes by the caller show up in this
		// detail. It may hold conflicting definitions.
		this.definitions = macroDefinitions;
	}

	/**
	 * @return A list of all macro definitions, without function macros.
	 */
	public List<MacroDefinition> getObjectMacroDefinitions() {
		// This filter and the one in getFunctionMacroDefinitions are exact complements, so each
		// definition appears in exactly one of the two results.
		return CollectionUtils.filter(definitions, definition -> !definition.isFunctionMacro);
	}
	
	/**
	 * @return A list of all macro definitions, without object macros.
	 */
	public List<MacroDefinition> getFunctionMacroDefinitions() {
		return CollectionUtils.filter(definitions, definition -> definition.isFunctionMacro);
	}

}
