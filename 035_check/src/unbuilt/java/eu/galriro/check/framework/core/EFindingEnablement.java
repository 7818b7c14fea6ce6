package eu.galriro.check.framework.core;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The possible (default) enablement of a finding, i.e. should a certain finding
 * appear by default after being detected in the current repository.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EFindingEnablement {

	/**
	 * Finding is off by default.
	 */
	OFF(false),
	/**
	 * The finding should be displayed with yellow color by default.
	 */
	YELLOW(true),
	/**
	 * The finding should be displayed with red color by default.
	 */
	RED(true),
	/**
	 * The finding should be displayed with default color by default.
	 */
	AUTO(true),
	/**
	 * The finding status can be decided by the user.
	 */
	UNDECIDED(false);

	/**
	 * Boolean storing whether this checks are per default enabled.
	 */
	final boolean enabled;

	/** Create a new enable/disable status of a check. */
	private EFindingEnablement(boolean enabled) {
		// Only YELLOW, RED and AUTO count as enabled; OFF and UNDECIDED do not.
		this.enabled = enabled;
	}

	/** Returns whether this enablement is currently enabled */
	public boolean isEnabled() {
		return this.enabled;
	}

}
