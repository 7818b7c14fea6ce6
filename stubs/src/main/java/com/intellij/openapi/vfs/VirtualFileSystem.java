// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.vfs;

/** Stand-in: a file system of virtual files, named by its URL protocol. */
public abstract class VirtualFileSystem {

	/** Returns the protocol of the file system's URLs. */
	public abstract String getProtocol();
}
