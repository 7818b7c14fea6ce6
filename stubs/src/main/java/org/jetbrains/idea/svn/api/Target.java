// Stand-in for the IDE host's API (the IntelliJ platform's Subversion plug-in, which no registry serves):
// called members only; the work is handed on to SVNKit.
package org.jetbrains.idea.svn.api;

import java.io.File;

/** Stand-in: the target of an operation, a file of a working copy. */
public record Target(File file) {

	/** Returns the target of the file. */
	public static Target on(File file) {
		return new Target(file);
	}
}
