// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.vfs;

import java.io.File;

/** Stand-in: utilities for virtual files. */
public class VfsUtilCore {

	/** Returns the file of the local file system. */
	public static File virtualToIoFile(VirtualFile file) {
		return file.toNioPath().toFile();
	}
}
