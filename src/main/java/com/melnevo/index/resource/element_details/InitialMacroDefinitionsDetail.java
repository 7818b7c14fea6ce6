/*
 * Carries a list of macro definitions as a serializable token element detail, with the list
 * published as a JSON property and the type marked for TypeScript export.
 */
package com.melnevo.index.resource.element_details;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.preprocessor.c.MacroDefinition;

import java.util.List;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Element detail holding the initial macro definitions. */
@ExportToTypeScript
@IndexValueClass
public class InitialMacroDefinitionsDetail extends TokenElementDetailBase {

	private static final long serialVersionUID = 1L;

	/** Initial macro definitions. */
	@JsonProperty
	public final List<MacroDefinition> definitions;

	/**
	 * Stores the caller's list reference as is, without copying or a null check.
	 */
	public InitialMacroDefinitionsDetail(List<MacroDefinition> macroDefinitions) {
		this.definitions = macroDefinitions;
	}
}
