// Stand-in for the IDE host's API (the IntelliJ platform's Subversion plug-in, which no registry serves):
// called members only; the work is handed on to SVNKit.
package org.jetbrains.idea.svn.api;

import org.tmatesoft.svn.core.SVNDepth;

/** Stand-in: how deep an operation goes. */
public record Depth(SVNDepth depth) {

	/** Everything below. */
	public static final Depth INFINITY = new Depth(SVNDepth.INFINITY);
}
