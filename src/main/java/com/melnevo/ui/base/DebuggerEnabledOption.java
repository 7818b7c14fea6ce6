package com.melnevo.ui.base;

import com.fasterxml.jackson.annotation.JsonProperty;

import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionFieldDescription;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Option that controls whether UI debugging is enabled.
 */
@ExportToTypeScript
public class DebuggerEnabledOption implements IOption {

	/** Version ID */
	private static final long serialVersionUID = 1L;
	/**
	 * The name of the option.
	 */
	public static final String OPTION_NAME = "debugging.enabled";

	/** The description of the option. */
	public static final String OPTION_DESCRIPTION = "UI debugging enabled.";

	/**
	 * Set to <code>true</code> to enable UI debugging.
	 */
	@JsonProperty("enabled")
	@OptionFieldDescription(description = "Whether UI debugging is enabled.")
	public boolean enabled = false;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Returns null in every case: a single boolean has no invalid value, so any stored setting
		// passes validation, whether the field was set or left at its default of false.
		return null;
	}
}
