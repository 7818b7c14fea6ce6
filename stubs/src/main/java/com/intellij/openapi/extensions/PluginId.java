// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.extensions;

/** Stand-in: the ID of a plug-in. */
public record PluginId(String idString) {

	/** Returns the ID. */
	public String getIdString() {
		return idString;
	}
}
