package org.solmerio.engine.index.dependencies;

/**
 * A collection of common settings that can be used for dependency extraction.
 */
public class DependencyExtractionSettings {

	/**
	 * If true, then dependencies to/from 3rd party dependencies are included.
	 */
	public final boolean includeThirdPartyDependencies;

	/**
	 * If true, then dependencies to intermediary types in a complex call chain are
	 * included.
	 */
	public final boolean includeIntermediaryTypesInCallChain;

	/**
	 * If true, then header resolution is performed in a case-sensitive way and header resolution might give different results on different operating systems.
	 */
	public final boolean performCaseSensitiveHeaderResolution;

	/**
	 * Creates a new settings object.
	 */
	public DependencyExtractionSettings(boolean includeThirdPartyDependencies,
										boolean includeIntermediaryTypesInCallChain) {
		// Defaults to case-insensitive header resolution, so results do not depend on the
		// operating system.
		this(includeThirdPartyDependencies, includeIntermediaryTypesInCallChain, false);
	}

	/**
	 * Creates a new settings object.
	 */
	public DependencyExtractionSettings(boolean includeThirdPartyDependencies,
										boolean includeIntermediaryTypesInCallChain,
										boolean performCaseSensitiveHeaderResolution) {
		this.includeThirdPartyDependencies = includeThirdPartyDependencies;
		this.includeIntermediaryTypesInCallChain = includeIntermediaryTypesInCallChain;
		this.performCaseSensitiveHeaderResolution = performCaseSensitiveHeaderResolution;
	}
}
