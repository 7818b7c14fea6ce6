// Stand-in for the IDE host's API (the IntelliJ platform's Subversion plug-in, which no registry serves):
// called members only; the work is handed on to SVNKit.
package org.jetbrains.idea.svn.api;

import org.tmatesoft.svn.core.SVNNodeKind;

/** Stand-in: the kind of a node of a repository. */
public record NodeKind(SVNNodeKind kind) {

	/** Returns whether the node is a directory. */
	public boolean isDirectory() {
		return kind == SVNNodeKind.DIR;
	}
}
