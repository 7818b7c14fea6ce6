package eu.galriro.check.framework.core;

import java.util.Comparator;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Context with finding enablement relevant information */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EFindingEnablement {
	/**
	 * Indicates a disabled configuration
	 */
	OFF(false),
	/**
	 * Indicates an enabled configuration for yellow findings
	 */
	YELLOW(true),
	/**
	 * Indicates an enabled configuration for red findings
	 */
	RED(true),
	/**
	 * Indicates an enabled configuration for auto findings
	 */
	AUTO(true),
	/**
	 * Indicates if it was not defined with the configurations if a check should be enabled
	 */
	UNDECIDED(false);

	/**
	 * OFF and UNDECIDED are the only constants with enabled false.
	 */
	final boolean enabled;

	/**
	 * Defines how enablements are prioritised when there are several options.
	 */
	public static final Comparator<EFindingEnablement> PRIORITY_COMPARATOR = Comparator.comparingInt(enablement -> {
		// Ascending rank, so the maximum is the strongest choice. RED beats YELLOW, YELLOW beats
		// AUTO and OFF, and any explicit choice beats UNDECIDED. The switch has no default, so a
		// new constant will not compile until it is ranked here.
		return switch (enablement) {
			case UNDECIDED -> 0;
			case OFF -> 1;
			case AUTO -> 2;
			case YELLOW -> 3;
			case RED -> 4;
		};
	});

	EFindingEnablement(boolean enabled) {
		this.enabled = enabled;
	}

	/** Checks if the EFindingEnablement indicates, that the check should be enabled */
	public boolean isEnabled() {
		return this.enabled;
	}
}
