// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi;

/** Stand-in: something that releases its resources when disposed. */
public interface Disposable {

	/** Releases the resources. */
	void dispose();
}
