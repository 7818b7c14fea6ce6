// Stand-in for the IDE host's API (the IntelliJ platform's Subversion plug-in, which no registry serves):
// called members only; the work is handed on to SVNKit.
package org.jetbrains.idea.svn.history;

import org.jetbrains.idea.svn.api.NodeKind;

/** Stand-in: a path changed by a commit, with the kind of change ('A', 'D', 'M' or 'R'). */
public record LogEntryPath(String path, char type, NodeKind nodeKind) {

	/** Returns the path in the repository. */
	public String getPath() {
		return path;
	}

	/** Returns the kind of change. */
	public char getType() {
		return type;
	}

	/** Returns the kind of node. */
	public NodeKind getNodeKind() {
		return nodeKind;
	}
}
