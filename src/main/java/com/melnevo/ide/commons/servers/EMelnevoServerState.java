package com.melnevo.ide.commons.servers;

/** The possible conditions of a Melnevo server. */
public enum EMelnevoServerState {

	/** The server is reachable. */
	REACHABLE("Melnevo server is reachable"),
	/** The server is not reachable e.g. no internet connection available. */
	UNREACHABLE("Melnevo server is not reachable"),
	/** The credentials are not accepted. */
	NOT_AUTHENTICATED("Authentication failed"),
	/** The plugin has been disabled manually for this project. */
	DISABLED_FOR_PROJECT("Plugin is disabled for this project"),
	/** The plugin API version mismatches the Melnevo server API version. */
	API_VERSION_MISMATCH("Plugin API mismatches Melnevo server API"),
	/**
	 * This repository does not seem to be configured for use with Melnevo by the plugin.
	 */
	NOT_CONFIGURED("Melnevo is not configured correctly for this project"),
	/** Plugin functionality is not available because Melnevo is running, but with a invalid license. */
	LICENSE_INVALID("Melnevo server is reachable but the license is invalid");

	/** The description of the state. */
	private final String description;

	/** Constructor. */
	EMelnevoServerState(String description) {
		// Each constant supplies its own fixed text, so every server in the same state gets the
		// same description.
		this.description = description;
	}

	/** Returns the description for this state. */
	public String getDescription() {
		return description;
	}
}
