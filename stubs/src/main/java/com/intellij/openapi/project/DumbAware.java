// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.project;

/** Stand-in: marks what may run while the IDE indexes. */
public interface DumbAware {
	// marker interface
}
